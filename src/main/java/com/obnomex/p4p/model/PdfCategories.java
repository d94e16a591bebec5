/*
 * Holds PDF categories, each an id, a name and a list of issue ids, read from a JSON array or from
 * the binary cache format. It answers which issues in a PdfPlaces belong to one or more
 * categories. Every category goes into three indexes filled together: a list in source order, a
 * map by id and a map by name. If an id or name repeats, the maps keep the later entry while the
 * list keeps both. Issues are found by looking up each id in the given places, or in the app
 * state's places when none are given, and ids not found there are skipped.
 */
package com.obnomex.p4p.model;

import android.util.SparseArray;

import com.obnomex.p4p.core.App;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfCategories implements P4PCache.P4PCacheable {
    private static final boolean DBG = false;
    private static final String DBG_TAG = "PdfCategories";

    public static class PdfCategory implements P4PCache.P4PCacheable {

        private int mId;
        private String mName;
        private int[] mPdfs;

        static int getCategoryId(PdfCategory category) {
            return category.mId;
        }

        static String getCategoryName(PdfCategory category) {
            return category.mName;
        }

        static int[] getCategoryIssueIds(PdfCategory category) {
            return category.mPdfs;
        }

        public int getId() {
            return mId;
        }

        public int[] getIssueIds() {
            return mPdfs;
        }

        public String getName() {
            return mName;
        }

        protected PdfCategory() {

        }

        protected PdfCategory(JSONObject jso) throws JSONException {
            mId = jso.getInt("id");
            mName = jso.getString("name");
            // pdfDocuments is optional. Without it the category gets an empty id array, so
            // serialization and lookups never see null.
            JSONArray pdfs = jso.optJSONArray("pdfDocuments");
            if (pdfs != null) {
                mPdfs = new int[pdfs.length()];
                for (int i = 0; i < pdfs.length(); i++) {
                    mPdfs[i] = pdfs.getInt(i);
                }
            } else {
                mPdfs = new int[0];
            }
        }

        @Override
        public void p4pCacheDeserialize(DataInput in) throws IOException {
            mId = in.readInt();
            mName = in.readUTF();
            int count = in.readInt();
            mPdfs = new int[count];
            for (int i = 0; i < count; i++) {
                mPdfs[i] = in.readInt();
            }
        }

        @Override
        public void p4pCacheSerialize(DataOutput out) throws IOException {
            out.writeInt(mId);
            out.writeUTF(mName);
            out.writeInt(mPdfs.length);
            for (int i = 0; i < mPdfs.length; i++) {
                out.writeInt(mPdfs[i]);
            }
        }

    }

    /**
     * Written first by p4pCacheSerialize. Changing it makes previously cached bytes fail to load,
     * and P4PCache then drops them and resets the PDF categories date.
     */
    private static final int P4P_CACHE_VERSION = 1;
    private SparseArray<PdfCategory> mCategoriesById = new SparseArray<PdfCategory>();
    private HashMap<String, PdfCategory> mCategoriesByName = new HashMap<String, PdfCategory>();
    private List<PdfCategory> mCategories = new ArrayList<PdfCategory>();

    public static PdfCategories fromJSON(String jsonData) throws JSONException {
        PdfCategories res = new PdfCategories();
        // Throws JSONException when the text is not an array or a category lacks an id or a name,
        // so no partial result is returned.
        JSONArray ja = new JSONArray(jsonData);
        for (int idx = 0; idx < ja.length(); idx++) {
            PdfCategory category = new PdfCategory(ja.getJSONObject(idx));
            res.mCategories.add(category);
            res.mCategoriesById.put(PdfCategory.getCategoryId(category), category);
            res.mCategoriesByName.put(PdfCategory.getCategoryName(category), category);
        }
        return res;
    }

    public List<PdfCategory> getAll() {
        return mCategories;
    }

    /**
     * Returns the live map, so changes made by callers affect lookups here.
     */
    public HashMap<String, PdfCategory> getCategoriesByName() {
        return mCategoriesByName;
    }

    public PdfCategory getCategory(int id) {
        return mCategoriesById.get(id);
    }

    public PdfCategory getCategory(String name) {
        try {
            return mCategoriesByName.get(name);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the union of the given categories. Issues are added in category order, each only
     * once, using a scan of the result list. Every id must name a loaded category.
     */
    public List<Issue> getPdfsByCategories(PdfPlaces places, int[] categories) {
        List<Issue> res = new ArrayList<Issue>();
        for (int a = 0; a < categories.length; a++) {
            PdfCategory category = mCategoriesById.get(categories[a]);
            for (int ai = 0; ai < PdfCategory.getCategoryIssueIds(category).length; ai++) {
                Issue placesDoc = places.findDocumentById(PdfCategory.getCategoryIssueIds(category)[ai]);
                if (placesDoc != null && !res.contains(placesDoc)) {
                    res.add(placesDoc);
                }
            }
        }
        return res;
    }

    public List<Issue> getPdfsByCategories(int[] categories) {
        // Without app state there are no places to search, so an empty list is returned.
        if (App.get().getState() == null) {
            return new ArrayList<Issue>();
        }
        return getPdfsByCategories(App.get().getState().getPdfPlaces(), categories);
    }

    public List<Issue> getPdfsByCategory(int categoryId) {
        if (App.get().getState() == null) {
            return new ArrayList<Issue>();
        }
        return getPdfsByCategory(App.get().getState().getPdfPlaces(), categoryId);
    }

    /**
     * Returns every issue of one category that exists in places, in the category's order. The id
     * must name a loaded category.
     */
    public List<Issue> getPdfsByCategory(PdfPlaces places, int categoryId) {
        List<Issue> res = new ArrayList<Issue>();
        PdfCategory category = mCategoriesById.get(categoryId);
        for (int a = 0; a < category.getIssueIds().length; a++) {
            Issue placesDoc = places.findDocumentById(PdfCategory.getCategoryIssueIds(category)[a]);
            if (placesDoc != null) {
                res.add(placesDoc);
            }
        }
        return res;
    }

    /**
     * Needs at least one id, and every id must name a loaded category.
     */
    public List<Issue> getPdfsByCategory(PdfPlaces places, int[] showInCategories) {
        List<Issue> res = new ArrayList<Issue>();

        // start from the smallest category and check the others per document
        PdfCategory baseCategory = null;
        for (int category : showInCategories) {
            PdfCategory currentCategory = mCategoriesById.get(category);
            if (baseCategory == null || currentCategory.mPdfs.length < baseCategory.mPdfs.length) {
                baseCategory = currentCategory;
            }
        }

        for (int a = 0; a < baseCategory.getIssueIds().length; a++) {
            Issue placesDoc = places.findDocumentById(PdfCategory.getCategoryIssueIds(baseCategory)[a]);
            if (placesDoc != null && placesDoc.hasCategories(showInCategories)) {
                res.add(placesDoc);
            }
        }
        return res;
    }

    public List<Issue> getPdfsByCategory(int[] showInCategories) {
        if (App.get().getState() == null) {
            return new ArrayList<Issue>();
        }
        return getPdfsByCategory(App.get().getState().getPdfPlaces(), showInCategories);
    }

    @Override
    public void p4pCacheDeserialize(DataInput in) throws Exception {
        // The version check runs before any category is read, so an old format throws without
        // adding partial data.
        int cacheVersion = in.readInt();
        if (cacheVersion != P4P_CACHE_VERSION) {
            throw P4PCache.CACHED_OLD_STRUCTURE_EX;
        }
        int ic = in.readInt();
        // Categories are added to whatever the indexes already hold. P4PCache calls this on a
        // newly constructed instance.
        for (int i = 0; i < ic; i++) {
            PdfCategory category = new PdfCategory();
            category.p4pCacheDeserialize(in);
            mCategories.add(category);
            mCategoriesById.put(category.getId(), category);
            mCategoriesByName.put(PdfCategory.getCategoryName(category), category);
        }
    }

    @Override
    public void p4pCacheSerialize(DataOutput out) throws IOException {
        // Layout: version, category count, then each category as PdfCategory writes it. List order
        // is kept, so reading the bytes back rebuilds the same order.
        out.writeInt(P4P_CACHE_VERSION);
        out.writeInt(mCategories.size());
        for (int i = 0; i < mCategories.size(); i++) {
            mCategories.get(i).p4pCacheSerialize(out);
        }
    }

}
