/*
 * Models a publication group: a node in a tree of groups that holds issues, a product catalogue
 * and display properties, and answers lookups over them. Groups are built from a streaming Gson
 * reader (fromGSON, fromGSONSub) or from org.json objects (the two fromJSON overloads). They
 * round-trip through a binary cache via p4pCacheSerialize and p4pCacheDeserialize, which must
 * handle fields in the same order. A child group shares its parent's properties object and product
 * list by reference, so only a top-level group (parent id below zero) reads and caches them.
 * Several derived values, such as the template date, next release date, subscription lists and
 * consumable single purchase, are computed on first use and then kept.
 */
package com.obnomex.p4p.model;

import static com.obnomex.p4p.model.Issue.SINGLE_PURCHASE_DATE_PATTERN;

import com.google.gson.stream.JsonReader;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.AboProduct.TYPE;
import com.obnomex.p4p.model.AvTemplateModel.AvTemplateFileResource;
import com.obnomex.util.SimpleGMTDateFormat;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the cache interface so a whole group tree can be written to and rebuilt from a
 * DataOutput/DataInput stream; the static helpers at the top work on lists of groups.
 */
public class Group implements P4PCache.P4PCacheable {

    /**
     * Written first by p4pCacheSerialize and checked first on read; a mismatch makes
     * deserialization throw. A layout change in the serialize/deserialize pair needs a new value
     * here, or older cache data would be misread.
     */
    private static final int P4P_CACHE_VERSION = 0x0002;
    public static final String TAG = "P4PLib2";

    protected String mName;
    protected String mShortName;
    protected String mFullName;
    protected int mGroupId;
    /**
     * Filled from the parentId key by the Gson parsers. It is separate from mParentGroupId, which
     * comes from the actual parent object and decides the cache layout.
     */
    protected int mParenId;
    /**
     * -1 marks a top-level group. getParentGroupIdOrSelfId and both cache methods test for a
     * negative value, and only such groups write and read properties, products and subgroups.
     */
    protected int mParentGroupId = -1;
    /**
     * Default sort position when no order key is given; the fromJSON parsers use the same
     * Integer.MAX_VALUE / 4 default.
     */
    protected int mOrder = Integer.MAX_VALUE / 4;
    protected String mLanguageCode;
    /**
     * isEOL treats exactly 1 as end of life; any other value keeps the group.
     */
    protected int mEol = 0;
    protected Group mParentGroup = null;
    protected Date mGroupPicUpdate;
    protected String mGroupPicUpdateStr;
    protected Date mNextReleaseDate;
    /**
     * Raw next-release string, parsed with rsdf by getNextReleaseDate on first use and cached in
     * mNextReleaseDate.
     */
    protected String mNextReleaseDateStr;
    protected Date mLastModified;

    protected int mDailyFateEntry;
    protected String mSlug;
    protected String mWebreader;

    protected Date mAvTemplateUpdate;
    /**
     * Raw template stamp; getAvTemplateModified parses it into mAvTemplateUpdate on demand, and
     * getGroupSpecificAvTemplate requires it to be non-null.
     */
    protected String mAvTemplateUpdateStr;
    protected String mAvTemplateUrl;
    protected String mAvTemplateUrlAndroid;
    protected String mAvTemplateUrlKindle;

    protected int mCoverFromIssue;

    /**
     * For a child group this is the parent's object, assigned by reference in every parser and in
     * the cache reader.
     */
    protected PdfGroupProperties mProperties;

    /**
     * A child group's list is the parent's list instance, so products added through either group
     * are seen by both; copy() ends that sharing by copying the list.
     */
    protected List<AboProduct> mProducts = new ArrayList<AboProduct>();
    /**
     * Built by getAboProducts on its first call and never rebuilt, so later changes to mProducts
     * don't reach these two lists.
     */
    protected List<AboProduct> mAboProducts = null;
    protected List<AboProduct> mAboProductsAvailable = null;
    /**
     * Collects the non-empty SAP ids of products as they are parsed; entries are only ever added.
     */
    protected Set<String> mSapIds = new HashSet<String>();

    /**
     * Maps a lowercased product id to its product. Top-level groups also register single-purchase
     * products that come with individual documents, so the map can hold ids that are not in
     * mProducts.
     */
    protected HashMap<String, AboProduct> mProductsById = new HashMap<String, AboProduct>();

    protected List<Issue> mDocuments = new ArrayList<Issue>();
    protected List<Group> mSubGroups = new ArrayList<Group>();

    /**
     * Chosen while parsing: the first document in fromGSON, the one with the latest release date
     * in fromGSONSub and fromJSON, and the document whose id was cached on deserialization.
     */
    protected Issue mLatestDoc;
    /**
     * Set from the hide flag of the group properties, or by hide(), and read by isHidden.
     * mGroupHidden below is the separate numeric hidden key, which isGroupHidden reads.
     */
    protected boolean mHide = false;

    protected int mGroupHidden = 0;
    protected int mLocalEdition;
    /**
     * Guards the lookup in getSinglePurchaseProduct(); once true, the cached product is returned
     * even when it is null.
     */
    protected boolean mConsumableSinglePurchaseChecked = false;
    protected AboProduct mConsumableSinglePurchase;
    /**
     * Maps a language code to an object of text keys; getLocalizedText reads it.
     */
    protected JSONObject mLocalizedTexts;

    private static final String K_HIDE = "hide";
    private static final String K_HIDDEN = "hidden";
    private static final String K_GROUP_NAME = "groupName";
    private static final String K_SHORTNAME = "shortname";
    private static final String K_FULLNAME = "fullname";
    private static final String K_GROUP_ID = "groupId";
    private static final String K_PARENT_ID = "parentId";
    private static final String K_WEBREADER = "webreader";
    private static final String K_LANG_CODE = "languageCode";
    private static final String K_ORDER = "order";
    private static final String K_GROUP_PIC_UPDATE = "groupPicUpdate";
    private static final String K_LAST_MODIFIED = "lastModified";
    private static final String K_GROUP_PROPERTIES = "groupProperties";
    private static final String K_NEXT_RELEASE = "nextReleaseDate";
    private static final String K_PRODUCTS = "products";
    private static final String K_LANGUAGES = "languages";
    private static final String K_DAILY_FAKE_ENTRY = "dailyFakeEntry";
    private static final String K_COVER_FROM_ISSUE = "coverFromIssue";
    private static final String K_SLUG = "slug";
    private static final String K_DOCUMENTS = "documents";
    private static final String K_EOL = "eol";
    private static final String K_LOCAL_EDITION = "localEdition";
    private static final String K_AV_TEMPLATE_ZIP_MODIFIED = "avTemplateZipModified";
    private static final String K_AV_TEMPLATE_URL = "avTemplateZipUrl";
    private static final String K_AV_TEMPLATE_URL_ANDROID = "avTemplateZipAndroidUrl";
    private static final String K_AV_TEMPLATE_URL_KINDLE = "avTemplateZipKindleUrl";
    private static final String K_GROUPS = "groups";
    /**
     * Shared formats: sdf for yyyy-MM-dd HH:mm:ss stamps and rsdf for dd/MM/yy next-release dates.
     * SimpleDateFormat keeps state while parsing, and getNextReleaseDate locks rsdf around its
     * parse.
     */
    protected static SimpleDateFormat sdf;
    protected static SimpleDateFormat rsdf;

    static {
        App.get().getP4PLibConsts();
        sdf = new SimpleGMTDateFormat("yyyy-MM-dd HH:mm:ss");
        rsdf = new SimpleGMTDateFormat("dd/MM/yy");
    }

    /**
     * Resolves ids to groups through the app state's PdfPlaces and keeps the input order. An id
     * with no match, a missing app state, or any throwable during lookup leaves that id out, so
     * the result can be shorter than the input. Null input gives an empty list.
     */
    public static ArrayList<Group> convertFromIdsArrayList(List<Integer> groups) {

        ArrayList<Group> grps = new ArrayList<Group>();

        if (groups == null) return grps;

        for (Integer intg : groups) {
            try {
                if (App.get().getState() == null) continue;
                if (App.get().getState().getPdfPlaces().findGroupById(intg) != null) {
                    grps.add(App.get().getState().getPdfPlaces().findGroupById(intg));
                }
            } catch (Throwable ignored) {}
        }
        return grps;
    }

    /**
     * Inverse of convertFromIdsArrayList; a null list gives an empty result, and a null element
     * would throw NullPointerException.
     */
    public static ArrayList<Integer> convertToIdsArrayList(List<Group> groups) {
        ArrayList<Integer> ret = new ArrayList<Integer>();

        if (groups == null) return ret;

        for (Group group : groups) {
            ret.add(group.getGroupId());
        }
        return ret;
    }

    /**
     * Works on a copy, so the caller's list is left unchanged; the filterOut variants further down
     * remove from the passed list itself.
     */
    public static List<Group> copyAndFilterOutEOLGroups(List<Group> grps) {
        List<Group> ret = new ArrayList<Group>(grps);

        Iterator<Group> it = ret.iterator();

        while (it.hasNext()) {
            if (it.next().isEOL()) {
                it.remove();
            }
        }
        return ret;
    }

    /**
     * A group counts as empty when it has no latest document; the parsers set one whenever at
     * least one document was read.
     */
    public static List<Group> copyAndFilterOutEmptyGroups(List<Group> grps) {
        List<Group> ret = new ArrayList<Group>(grps);
        Iterator<Group> it = ret.iterator();

        while (it.hasNext()) {
            if (it.next().getLatestDoc() == null) {
                it.remove();
            }
        }
        return ret;
    }

    /**
     * Uses isHidden (the hide property or hide() flag), not isGroupHidden.
     */
    public static List<Group> copyAndFilterOutHiddenGroups(List<Group> grps) {
        List<Group> ret = new ArrayList<Group>(grps);
        Iterator<Group> it = ret.iterator();

        while (it.hasNext()) {
            if (it.next().isHidden()) {
                it.remove();
            }
        }
        return ret;
    }

    /**
     * Builds a bare group with only a name and an id. Everything else keeps the field defaults, so
     * the group has no properties and parent id -1.
     */
    public static Group createWithData(int groupId, String name) {
        Group ret = new Group();
        ret.mName = name;
        ret.mGroupId = groupId;
        return ret;
    }

    /**
     * Removes in place through the iterator and returns the same list, so the argument must
     * support Iterator.remove; an unmodifiable list throws UnsupportedOperationException.
     */
    public static List<Group> filterOutEOLGroups(List<Group> grps) {
        Iterator<Group> it = grps.iterator();
        while (it.hasNext()) {
            if (it.next().isEOL()) {
                it.remove();
            }
        }
        return grps;
    }

    public static List<Group> filterOutEmptyGroups(List<Group> grps) {
        Iterator<Group> it = grps.iterator();
        while (it.hasNext()) {
            if (it.next().getLatestDoc() == null) {
                it.remove();
            }
        }
        return grps;
    }

    public static List<Group> filterOutHiddenGroups(List<Group> grps) {
        Iterator<Group> it = grps.iterator();
        while (it.hasNext()) {
            if (it.next().isHidden()) {
                it.remove();
            }
        }
        return grps;
    }

    /**
     * Reads one group object from a streaming reader and recurses for nested groups. With a
     * parent, the new group first takes over the parent's properties, id and product list. A
     * groupProperties key then replaces the inherited properties, and products read here go into
     * the shared list. Keys match case-insensitively, and unknown keys are skipped so the reader
     * stays on the next name.
     */
    public static Group fromGSON(JsonReader jr, Group parentGrp, PdfPlaces places) throws JSONException, IOException {
        Group ret = new Group();

        if (parentGrp != null) {
            ret.mParentGroup = parentGrp;
            ret.mProperties = parentGrp.mProperties;
            ret.mParentGroupId = parentGrp.mGroupId;
            ret.mProducts = parentGrp.mProducts;
        }

        jr.beginObject();
        while (jr.hasNext()) {

            String name = jr.nextName();

            if (name.equalsIgnoreCase(K_GROUP_NAME)) {
                ret.mName = jr.nextString();

            } else if (name.equalsIgnoreCase(K_GROUP_ID)) {
                ret.mGroupId = jr.nextInt();

            } else if (name.equalsIgnoreCase(K_HIDDEN)) {
                ret.mGroupHidden = jr.nextInt();

            } else if (name.equalsIgnoreCase(K_SHORTNAME)) {
                ret.mShortName = jr.nextString();

            } else if (name.equalsIgnoreCase(K_FULLNAME)) {
                ret.mFullName = jr.nextString();

            } else if (name.equalsIgnoreCase(K_LANG_CODE)) {
                ret.mLanguageCode = jr.nextString();

            } else if (name.equalsIgnoreCase(K_EOL)) {
                ret.mEol = jr.nextInt();

            } else if (name.equalsIgnoreCase(K_ORDER)) {
                ret.mOrder = jr.nextInt();

            } else if (name.equalsIgnoreCase(K_GROUP_PIC_UPDATE)) {
                // An unparsable stamp becomes the epoch instead of failing the whole group.
                try {
                    ret.mGroupPicUpdate = sdf.parse(jr.nextString());
                } catch (Throwable ignored) {
                    ret.mGroupPicUpdate = new Date(0);
                }

            } else if (name.equalsIgnoreCase(K_LAST_MODIFIED)) {
                // Here lastModified is epoch milliseconds; fromGSONSub reads the same key as a
                // formatted string.
                ret.mLastModified = new Date(jr.nextLong());

            } else if (name.equalsIgnoreCase(K_DOCUMENTS)) {
                jr.beginArray();
                while (jr.hasNext()) {
                    Issue i = Issue.fromGSON(jr, ret, places);
                    // The first document in the array becomes the latest one, with no release-date
                    // comparison, so the array order decides it.
                    if (ret.mLatestDoc == null) {
                        ret.mLatestDoc = i;
                    }
                    ret.mDocuments.add(i);
                    // Only a top-level group registers per-document single-purchase products in
                    // its id map, lowercased like regular products.
                    if (parentGrp == null) {
                        if (i.getSinglePurchaseProductAvailablePerDoc() != null) {
                            ret.mProductsById.put(i.getSinglePurchaseProductAvailablePerDoc().getProductId().toLowerCase(), i.getSinglePurchaseProductAvailablePerDoc());
                        }
                    }
                }
                jr.endArray();

            } else if (name.equalsIgnoreCase(K_GROUP_PROPERTIES)) {
                // mHide depends on these properties, so it is recomputed each time they are read.
                ret.mProperties = PdfGroupProperties.fromGSON(jr);
                ret.mHide = ret.mProperties.getBoolean(K_HIDE, false);

            } else if (name.equalsIgnoreCase(K_PRODUCTS)) {

                jr.beginArray();
                while (jr.hasNext()) {
                    AboProduct i = AboProduct.fromGSON(jr, ret);
                    // Keys are lowercased so that hasProduct and gretProductById work with any
                    // casing of the id.
                    ret.mProductsById.put(i.getProductId().toLowerCase(), i);
                    ret.mProducts.add(i);
                    if (i.mSapId.length() > 0) {
                        ret.mSapIds.add(i.mSapId);
                    }
                }
                jr.endArray();

            } else if (name.equalsIgnoreCase(K_LANGUAGES)) {

                // Copies the languages object into org.json form: each language maps to an object
                // of string values, and a repeated language key replaces the earlier one.
                ret.mLocalizedTexts = new JSONObject();

                jr.beginObject();
                while (jr.hasNext()) {

                    String lang = jr.nextName();
                    JSONObject object = new JSONObject();

                    jr.beginObject();

                    while (jr.hasNext()) {
                        String key = jr.nextName();
                        String value = jr.nextString();
                        object.put(key, value);
                    }

                    jr.endObject();

                    ret.mLocalizedTexts.put(lang, object);

                }

                jr.endObject();

            } else if (name.equalsIgnoreCase(K_GROUPS)) {
                jr.beginArray();
                while (jr.hasNext()) {
                    // Nested groups go through fromGSON again with this group as parent. They
                    // receive the properties object this group holds when the groups key is
                    // reached, and the product list by reference.
                    Group i = Group.fromGSON(jr, ret, places);
                    ret.mSubGroups.add(i);
                }
                jr.endArray();

            } else if (name.equalsIgnoreCase(K_NEXT_RELEASE)) {
                // Stored raw; getNextReleaseDate parses it with rsdf on demand.
                ret.mNextReleaseDateStr = jr.nextString();
            } else if (name.equalsIgnoreCase(K_AV_TEMPLATE_ZIP_MODIFIED)) {
                ret.mAvTemplateUpdateStr = jr.nextString();
            } else if (name.equalsIgnoreCase(K_PARENT_ID)) {
                ret.mParenId = jr.nextInt();
            } else if (name.equalsIgnoreCase(K_SLUG)) {
                ret.mSlug = jr.nextString();
            } else if (name.equalsIgnoreCase(K_WEBREADER)) {
                ret.mWebreader = jr.nextString();
            } else if (name.equalsIgnoreCase(K_DAILY_FAKE_ENTRY)) {
                ret.mDailyFateEntry = jr.nextInt();
            } else if (name.equalsIgnoreCase(K_COVER_FROM_ISSUE)) {
                ret.mCoverFromIssue = jr.nextInt();
            } else if (name.equalsIgnoreCase(K_AV_TEMPLATE_URL)) {
                ret.mAvTemplateUrl = jr.nextString();
            } else if (name.equalsIgnoreCase(K_AV_TEMPLATE_URL_ANDROID)) {
                ret.mAvTemplateUrlAndroid = jr.nextString();
            } else if (name.equalsIgnoreCase(K_AV_TEMPLATE_URL_KINDLE)) {
                ret.mAvTemplateUrlKindle = jr.nextString();
            } else if (name.equalsIgnoreCase(K_LOCAL_EDITION)) {
                ret.mLocalEdition = jr.nextInt();
            } else {
                jr.skipValue();
            }
        }

        jr.endObject();

        return ret;
    }

    /**
     * Variant for child groups that reads a smaller set of keys; parentGrp must not be null, since
     * its fields are copied first. The latest document is the one with the greatest release date:
     * for documents at days 3, 9 and 5 the day 9 one wins. On equal dates the earlier one stays,
     * because after() is strict. The products and groups keys are skipped.
     */
    public static Group fromGSONSub(JsonReader jr, Group parentGrp, PdfPlaces places) throws JSONException, IOException {
        Group ret = new Group();

        ret.mParentGroup = parentGrp;
        ret.mProperties = parentGrp.mProperties;
        ret.mParentGroupId = parentGrp.mGroupId;
        ret.mProducts = parentGrp.mProducts;

        jr.beginObject();
        while (jr.hasNext()) {
            String name = jr.nextName();

            if (name.equalsIgnoreCase(K_GROUP_NAME)) {
                ret.mName = jr.nextString();

            } else if (name.equalsIgnoreCase(K_GROUP_ID)) {
                ret.mGroupId = jr.nextInt();

            } else if (name.equalsIgnoreCase(K_PARENT_ID)) {
                ret.mParenId = jr.nextInt();

            } else if (name.equalsIgnoreCase(K_HIDDEN)) {
                ret.mGroupHidden = jr.nextInt();

            } else if (name.equalsIgnoreCase(K_DOCUMENTS)) {
                jr.beginArray();
                while (jr.hasNext()) {
                    Issue i = Issue.fromGSON(jr, ret, places);
                    if (ret.mLatestDoc == null) {
                        ret.mLatestDoc = i;
                    } else if (i.getReleaseDateFull().after(ret.mLatestDoc.getReleaseDateFull())) {
                        ret.mLatestDoc = i;
                    }
                    ret.mDocuments.add(i);
                }
                jr.endArray();

            } else if (name.equalsIgnoreCase(K_LANGUAGES)) {
                ret.mLocalizedTexts = new JSONObject();

                jr.beginObject();
                while (jr.hasNext()) {
                    String lang = jr.nextName();
                    JSONObject object = new JSONObject();

                    jr.beginObject();
                    while (jr.hasNext()) {
                        String key = jr.nextName();
                        String value = jr.nextString();
                        object.put(key, value);
                    }

                    jr.endObject();
                    ret.mLocalizedTexts.put(lang, object);

                }

                jr.endObject();

            } else if (name.equalsIgnoreCase(K_ORDER)) {
                ret.mOrder = jr.nextInt();

            } else if (name.equalsIgnoreCase(K_SHORTNAME)) {
                ret.mShortName = jr.nextString();

            } else if (name.equalsIgnoreCase(K_FULLNAME)) {
                ret.mFullName = jr.nextString();

            } else if (name.equalsIgnoreCase(K_LANG_CODE)) {
                ret.mLanguageCode = jr.nextString();

            } else if (name.equalsIgnoreCase(K_EOL)) {
                ret.mEol = jr.nextInt();

            } else if (name.equalsIgnoreCase(K_LOCAL_EDITION)) {
                ret.mLocalEdition = jr.nextInt();

            } else if (name.equalsIgnoreCase(K_LAST_MODIFIED)) {
                try {
                    ret.mLastModified = sdf.parse(jr.nextString());
                } catch (Throwable ignored) {
                    ret.mLastModified = new Date(0);
                }

            } else if (name.equalsIgnoreCase(K_GROUP_PIC_UPDATE)) {
                try {
                    ret.mGroupPicUpdate = sdf.parse(jr.nextString());
                } catch (Throwable ignored) {
                    ret.mGroupPicUpdate = new Date(0);
                }

            } else if (name.equalsIgnoreCase(K_WEBREADER)) {
                ret.mWebreader = jr.nextString();
            } else {
                jr.skipValue();
            }
        }

        jr.endObject();

        return ret;
    }

    /**
     * Builds a child group from an org.json object. groupName and groupId are required and throw
     * JSONException when absent, and parentGrp must be non-null. Properties and products come from
     * the parent by reference and are not read from o. A document that throws JSONException is
     * dropped, and the remaining documents are still read.
     */
    public static Group fromJSON(JSONObject o, Group parentGrp, PdfPlaces places) throws JSONException {
        Group ret = new Group();

        ret.mParentGroup = parentGrp;

        ret.mName = o.getString(K_GROUP_NAME);
        ret.mGroupId = o.getInt(K_GROUP_ID);
        ret.mGroupHidden = o.optInt(K_HIDDEN, 0);

        ret.mProperties = parentGrp.mProperties;

        ret.mParentGroupId = parentGrp.mGroupId;
        ret.mProducts = parentGrp.mProducts;

        JSONArray jdoc = o.optJSONArray(K_DOCUMENTS);

        ret.mDocuments = new ArrayList<Issue>();
        if (jdoc != null) {
            for (int i = 0; i < jdoc.length(); i++) {
                try {
                    Issue d = Issue.fromJSON(jdoc.getJSONObject(i), ret, places);
                    if (ret.mLatestDoc == null) {
                        ret.mLatestDoc = d;
                    } else {
                        if (d.getReleaseDateFull().after(ret.mLatestDoc.getReleaseDateFull())) {
                            ret.mLatestDoc = d;
                        }
                    }
                    ret.mDocuments.add(d);
                } catch (JSONException ignored) {}
            }
        }
        // Optional keys fall back to the field defaults.
        ret.mOrder = o.optInt(K_ORDER, Integer.MAX_VALUE / 4);
        ret.mShortName = o.optString(K_SHORTNAME, null);
        ret.mFullName = o.optString(K_FULLNAME, null);
        ret.mEol = o.optInt(K_EOL, 0);

        String date;
        try {
            // A missing or unparsable picture stamp leaves the epoch.
            date = o.has(K_GROUP_PIC_UPDATE) ? o.getString(K_GROUP_PIC_UPDATE) : "";
            App.get().getP4PLibConsts();
            ret.mGroupPicUpdate = new SimpleGMTDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
        } catch (Exception e) {
            ret.mGroupPicUpdate = new Date(0);
        }

        ret.mLocalEdition = o.optInt(K_LOCAL_EDITION, 0);

        return ret;
    }

    /**
     * Builds a top-level group with its whole subtree. Unlike the child overload, groupProperties
     * and products are required, so a missing one throws JSONException out of this method. A
     * single malformed product is skipped instead. Parsing uses a local format rather than the
     * shared static one.
     */
    public static Group fromJSON(JSONObject o, PdfPlaces places) throws JSONException {

        App.get().getP4PLibConsts();
        DateFormat sdf = new SimpleGMTDateFormat("yyyy-MM-dd HH:mm:ss");

        Group ret = new Group();

        ret.mName = o.getString(K_GROUP_NAME);
        ret.mGroupId = o.getInt(K_GROUP_ID);
        ret.mGroupHidden = o.optInt(K_HIDDEN, 0);
        ret.mProperties = PdfGroupProperties.fromJSON(o.getJSONObject(K_GROUP_PROPERTIES));
        ret.mHide = ret.mProperties.getBoolean(K_HIDE, false);
        JSONArray jprodu = o.getJSONArray(K_PRODUCTS);
        ret.mProducts = new ArrayList<AboProduct>();
        // Presized at twice the product count; per-document single-purchase products are added to
        // the same map below.
        ret.mProductsById = new HashMap<String, AboProduct>(jprodu.length() * 2);
        for (int i = 0; i < jprodu.length(); i++) {
            try {
                AboProduct p = AboProduct.fromJSON(jprodu.getJSONObject(i), ret);
                ret.mProductsById.put(p.getProductId().toLowerCase(), p);
                ret.mProducts.add(p);
                if (p.mSapId.length() > 0) {
                    ret.mSapIds.add(p.mSapId);
                }
            } catch (JSONException ignored) {}
        }
        JSONArray jdoc = o.optJSONArray(K_DOCUMENTS);
        ret.mDocuments = new ArrayList<Issue>();
        if (jdoc != null) {
            for (int i = 0; i < jdoc.length(); i++) {
                try {
                    // The latest document is the one with the greatest release date; on equal
                    // dates the earlier one stays.
                    Issue d = Issue.fromJSON(jdoc.getJSONObject(i), ret, places);
                    if (ret.mLatestDoc == null) {
                        ret.mLatestDoc = d;
                    } else {
                        if (d.getReleaseDateFull().after(ret.mLatestDoc.getReleaseDateFull())) {
                            ret.mLatestDoc = d;
                        }
                    }
                    ret.mDocuments.add(d);
                    // Per-document single-purchase products become reachable by id even though
                    // they are not in mProducts.
                    if (d.getSinglePurchaseProductAvailablePerDoc() != null) {
                        ret.mProductsById.put(d.getSinglePurchaseProductAvailablePerDoc().getProductId().toLowerCase(), d.getSinglePurchaseProductAvailablePerDoc());
                    }
                } catch (JSONException ignored) {}
            }
        }
        ret.mOrder = o.optInt(K_ORDER, Integer.MAX_VALUE / 4);

        try {
            // A missing or non-object languages value leaves an empty object, so getLocalizedText
            // finds no language keys.
            ret.mLocalizedTexts = o.getJSONObject(K_LANGUAGES);
        } catch (Throwable e) {
            ret.mLocalizedTexts = new JSONObject();
        }

        ret.mShortName = o.optString(K_SHORTNAME, null);
        ret.mFullName = o.optString(K_FULLNAME, null);
        ret.mEol = o.optInt(K_EOL, 0);

        String date;
        try {
            date = o.has(K_GROUP_PIC_UPDATE) ? o.getString(K_GROUP_PIC_UPDATE) : "";
            ret.mGroupPicUpdate = sdf.parse(date);
        } catch (Exception e) {
            ret.mGroupPicUpdate = new Date(0);
        }
        try {
            // When the value is missing or unparsable, the epoch is stored and
            // mAvTemplateUpdateStr stays null. getGroupSpecificAvTemplate then yields null, and
            // getAvTemplate falls back to the default.
            date = o.optString(K_AV_TEMPLATE_ZIP_MODIFIED);
            ret.mAvTemplateUpdate = sdf.parse(date);
            ret.mAvTemplateUpdateStr = date;
        } catch (Exception e) {
            ret.mAvTemplateUpdate = new Date(0);
        }

        // The Android-specific URL wins; the generic URL is used only when that key is absent.
        ret.mAvTemplateUrl = o.optString(K_AV_TEMPLATE_URL_ANDROID, null);
        if (ret.mAvTemplateUrl == null) {
            ret.mAvTemplateUrl = o.optString(K_AV_TEMPLATE_URL, null);
        }

        // Children use the child fromJSON overload and inherit this group's properties and
        // products. A missing groups key keeps the initial empty list. A child that throws
        // JSONException ends the loop and keeps the children read so far.
        try {
            JSONArray subGroups = o.getJSONArray(K_GROUPS);
            ret.mSubGroups = new ArrayList<Group>();
            for (int i = 0; i < subGroups.length(); i++) {
                Group g = Group.fromJSON(subGroups.getJSONObject(i), ret, places);
                ret.mSubGroups.add(g);
            }
        } catch (JSONException ignored) {}

        ret.mLocalEdition = o.optInt(K_LOCAL_EDITION, 0);

        return ret;
    }

    /**
     * Shallow copy of identity, ordering and content fields. List fields get new ArrayLists that
     * hold the same elements, so adding or removing on one side doesn't affect the other, but the
     * issues, products and subgroups themselves are shared. The product id map, SAP ids, localized
     * texts, hide flags and cached subscription lists, among others, keep this object's own
     * values.
     */
    public void copy(Group other) {
        mName = other.mName;
        mShortName = other.mShortName;
        mFullName = other.mFullName;
        mGroupId = other.mGroupId;
        mParentGroupId = other.mParentGroupId;
        mParentGroup = other.mParentGroup;
        mOrder = other.mOrder;
        mParentGroup = other.mParentGroup;
        mGroupPicUpdate = other.mGroupPicUpdate;
        mProperties = other.mProperties;
        mProducts = other.mProducts == null ? null : new ArrayList<AboProduct>(other.mProducts);
        mDocuments = other.mDocuments == null ? null : new ArrayList<Issue>(other.mDocuments);
        mLatestDoc = other.mLatestDoc;
        mSubGroups = other.mSubGroups == null ? null : new ArrayList<Group>(other.mSubGroups);
    }

    /**
     * Linear, case-insensitive search of mProducts only; gretProductById uses the lowercased map,
     * which also covers per-document single-purchase products.
     */
    public AboProduct getAboProductById(String productId) {

        AboProduct ap;

        for (int i = 0; i < mProducts.size(); i++) {
            ap = mProducts.get(i);
            if (ap.getProductId().equalsIgnoreCase(productId)) {
                return ap;
            }
        }
        return null;
    }

    /**
     * @param availableOnly
     *            - Only list products, which are not yet expired or which could be purchased in the future
     */
    public List<AboProduct> getAboProducts(boolean availableOnly) {

        // Built once, on the first call. A product qualifies when its subscription period is above
        // 1, or when the period is 0 and its id is a probe-subscription id; a period of exactly 1
        // is excluded. Returns null while getProducts() is null.
        if (mAboProducts == null) {
            if (getProducts() != null) {
                mAboProducts = new ArrayList<AboProduct>();
                mAboProductsAvailable = new ArrayList<AboProduct>();

                for (AboProduct ap : getProducts()) {
                    if (ap.getSubscribtionPeriod() > 1 || (ap.getSubscribtionPeriod() == 0 && AboProduct.productIdIsProbeAbo(ap.getProductId()))) {
                        mAboProducts.add(ap);
                        if (ap.isAvailable()) {
                            mAboProductsAvailable.add(ap);
                        }
                    }
                }
            }
        }

        return availableOnly ? mAboProductsAvailable : mAboProducts;
    }

    /**
     * Returns null, not an empty list, when no document's release date equals d exactly
     * (millisecond Date equality).
     */
    public List<Issue> getAllDocumentsByDate(Date d) {
        List<Issue> groupedDocuments = null;
        for (int i = 0; i < mDocuments.size(); i++) {
            if (mDocuments.get(i).getReleaseDateFull().equals(d)) {
                if (groupedDocuments == null) groupedDocuments = new ArrayList<Issue>();
                groupedDocuments.add(mDocuments.get(i));
            }
        }
        return groupedDocuments;
    }

    /**
     * Uses the group-specific template when one can be built, otherwise the default from
     * AvTemplateModel.
     */
    public AvTemplateFileResource getAvTemplate() {

        AvTemplateFileResource avTemplate;

        avTemplate = getGroupSpecificAvTemplate();

        if (avTemplate != null) {
            return avTemplate;
        } else {
            return AvTemplateModel.getDefaultAvTemplate();
        }

    }

    /**
     * Parses mAvTemplateUpdateStr on the first call and caches the result. A null or unparsable
     * string yields the epoch, so this never returns null.
     */
    public Date getAvTemplateModified() {
        if (mAvTemplateUpdate == null) {
            try {
                mAvTemplateUpdate = sdf.parse(mAvTemplateUpdateStr);
            } catch (Throwable ignored) {
                mAvTemplateUpdate = new Date(0);
            }
        }
        return mAvTemplateUpdate;
    }

    public String getAvTemplateModifiedString() {
        return mAvTemplateUpdateStr;
    }

    public String getAvTemplateUrl() {
        return mAvTemplateUrl;
    }

    /**
     * Delegates to the latest document, or returns an empty string when the group has none;
     * getCoverVersion below does the same.
     */
    public String getCoverUrl(boolean large) {
        if (mLatestDoc != null) {
            return mLatestDoc.getCoverUrl(large);
        } else {
            return "";
        }
    }

    public String getCoverVersion() {
        if (mLatestDoc != null) {
            return mLatestDoc.getCoverVersion();
        } else {
            return "";
        }
    }

    public String getDescriptionText() {
        return getLocalizedText("descriptionText");
    }

    public Issue getDocumentByDate(Date d) {
        for (int i = 0; i < mDocuments.size(); i++) {
            if (mDocuments.get(i).getReleaseDateFull().equals(d)) {
                return mDocuments.get(i);
            }
        }
        return null;
    }

    /**
     * Starts from the first document. A candidate replaces the best so far when the best lies
     * before d and the candidate is later, or when the candidate lies after d and is nearer. For d
     * at day 10 and documents at days 5, 12, 11: start at 5 (diff -5), 12 replaces it (diff 2),
     * then 11 beats 12 (diff 1), so day 11 is returned. If every document lies before d, the
     * latest one is returned. An exact match returns at once, and an empty list gives null.
     */
    public Issue getDocumentByDateOrClosestAfter(Date d) {

        if (mDocuments.isEmpty()) {
            return null;
        }

        Issue pi = mDocuments.get(0);
        long diff = pi.getReleaseDateFull().getTime() - d.getTime();
        long cdiff;

        for (int j = 0; j < mDocuments.size(); j++) {
            Issue current = mDocuments.get(j);
            cdiff = current.getReleaseDateFull().getTime() - d.getTime();
            if ((diff < 0 && cdiff > diff) || (cdiff > 0 && cdiff < diff)) {
                diff = cdiff;
                pi = current;
            }
            if ((current.getReleaseDateFull().equals(d))) {
                return current;
            }
        }
        return pi;
    }

    /**
     * Keeps the document with the largest negative offset from d, which is the latest one strictly
     * before it. For d at day 10 and documents at days 5, 8, 12: day 5 (offset -5) is taken first,
     * day 8 (-3) replaces it, and day 12 is ignored, so day 8 is returned. The result is null when
     * the list is empty or nothing lies before d, unless a document matches d exactly, which
     * returns at once.
     */
    public Issue getDocumentByDateOrClosestBefore(Date d) {

        if (mDocuments.isEmpty()) {
            return null;
        }

        Issue pi = null;
        long cdiff = 0;
        long diff = 0;

        for (int j = 0; j < mDocuments.size(); j++) {
            Issue current = mDocuments.get(j);
            cdiff = current.getReleaseDateFull().getTime() - d.getTime();

            if ((cdiff < 0 && pi == null) || (cdiff < 0 && cdiff > diff)) {
                diff = cdiff;
                pi = current;
            }
            if (current.getReleaseDateFull().equals(d)) {
                return current;
            }
        }
        return pi;
    }

    /**
     * Returns the first document with the given id, or null.
     */
    public Issue getDocumentById(int id) {
        for (int i = 0; i < mDocuments.size(); i++) {
            if (mDocuments.get(i).getId() == id) {
                return mDocuments.get(i);
            }
        }
        return null;
    }

    /**
     * Resolves the issue a product belongs to. Its owner document wins when set. Otherwise the id
     * must be known in the lowercased map, and a yyyy_MM_dd-shaped digit run in the id is parsed
     * and matched against release dates exactly. Returns null when the id is unknown, has no such
     * run, or no document has that date.
     */
    public Issue getDocumentForProduct(AboProduct p) {
        if (p.mOwnerDocument != null) {
            return p.mOwnerDocument;
        }

        String id = p.getProductId();

        if (!mProductsById.containsKey(id.toLowerCase())) {
            return null;
        }

        // The y, M and d placeholders are turned into digit classes, giving
        // [0-9]{4}_[0-9]{2}_[0-9]{2}.
        String date_regex = "y{4}_M{2}_d{2}";

        date_regex = date_regex.replace("y", "[0-9]");
        date_regex = date_regex.replace("M", "[0-9]");
        date_regex = date_regex.replace("d", "[0-9]");

        // The greedy leading group makes group 2 the last date-shaped run in the id. Because the
        // surrounding .* reaches the end of the line, find() normally matches only once.
        String regEx = "(.*)(" + date_regex + ")(.*)";

        Matcher m = Pattern.compile(regEx).matcher(id);

        while (m.find()) {
            try {
                String date = m.group(2);
                // Parse failures are swallowed, and the loop moves on to the next match.
                SimpleGMTDateFormat sdf = new SimpleGMTDateFormat("yyyy_MM_dd");
                Date d = sdf.parse(date);

                Issue doc = getDocumentByDate(d);
                if (doc != null) {
                    return doc;
                }

            } catch (Throwable ignored) {}
        }

        return null;
    }

    /**
     * Checks the owner document first, otherwise searches the documents by product id.
     */
    public Issue getDocumentWithSinglePurchaseProduct(AboProduct p) {

        if (p.mOwnerDocument != null) {
            return p.mOwnerDocument;
        }

        return getDocumentWithSinglePurchaseProduct(p.getProductId());
    }

    /**
     * Requires the id to be in the map, then scans the documents from the end. The document latest
     * in list order whose own single-purchase product id matches, ignoring case, wins.
     */
    public Issue getDocumentWithSinglePurchaseProduct(String productId) {

        if (!mProductsById.containsKey(productId.toLowerCase())) {
            return null;
        }

        for (int i = mDocuments.size() - 1; i >= 0; i--) {

            Issue pi = mDocuments.get(i);

            AboProduct p = pi.getSinglePurchaseProduct();

            if (p != null) {
                if (p.getProductId().equalsIgnoreCase(productId)) {
                    return pi;
                }
            }
        }

        return null;

    }

    public List<Issue> getDocuments() {
        return mDocuments;
    }

    public String getFullName() {
        return mFullName;
    }

    public int getGroupId() {
        return mGroupId;
    }

    public Date getGroupPicUpdate() {
        return mGroupPicUpdate;
    }

    /**
     * Built only when both a URL and a raw modified string are present. A constructor failure
     * yields null, which makes getAvTemplate use the default.
     */
    public AvTemplateFileResource getGroupSpecificAvTemplate() {
        try {
            if (getAvTemplateUrl() != null && getAvTemplateModifiedString() != null) {
                return new AvTemplateFileResource(this);
            }
        } catch (Throwable ignored) {}
        return null;
    }

    public String getInfoText() {
        return getLocalizedText("infoText");
    }

    public String getLanguageCode() {
        return mLanguageCode;
    }

    public Issue getLatestDoc() {
        return mLatestDoc;
    }

    /**
     * The localization policy picks one of the available language keys, and the text comes from
     * that language's object. If that text is missing or empty, the localized string from the
     * parent group's properties is used, or this group's own when there is no parent; that value
     * may be null. Any throwable, for example when no languages were read, gives an empty string.
     */
    public String getLocalizedText(String typeKey) {
        try {
            String chosenLanguage = App.get().getLocalizationPolicy().chooseLanguageFrom(mLocalizedTexts.keys());
            String ret = mLocalizedTexts.getJSONObject(chosenLanguage).optString(typeKey);
            if (ret == null || ret.length() == 0) {
                ret = getParentGroupOrSelf().getProperties().getLocalizedString(typeKey, null);
            }
            return ret;
        } catch (Throwable ignored) {
            return "";
        }
    }

    public String getName() {
        return mName;
    }

    /**
     * Parsed on the first call with the shared rsdf, which is locked because every group uses that
     * instance. A missing or bad string gives the epoch, and the result is cached.
     */
    public Date getNextReleaseDate() {
        if (mNextReleaseDate == null) {
            synchronized (rsdf) {
                try {
                    mNextReleaseDate = rsdf.parse(mNextReleaseDateStr);
                } catch (Throwable ignored) {
                    mNextReleaseDate = new Date(0);
                }
            }
        }
        return mNextReleaseDate;
    }

    public int getOrder() {
        return mOrder;
    }

    public Group getParentGroup() {
        return mParentGroup;
    }

    public int getParentGroupId() {
        return mParentGroupId;
    }

    /**
     * A negative parent id marks a top-level group, which reports its own id.
     */
    public int getParentGroupIdOrSelfId() {
        return mParentGroupId < 0 ? mGroupId : mParentGroupId;
    }

    public Group getParentGroupOrSelf() {
        return mParentGroup == null ? this : mParentGroup;
    }

    /**
     * Returns the first probe-subscription product in list order; with onlyAvilables true it must
     * also be available.
     */
    public AboProduct getProbeAboProduct(boolean onlyAvilables) {
        if (mProducts == null || mProducts.isEmpty()) {
            return null;
        }
        for (AboProduct p : mProducts) {
            if (p.getType() == AboProduct.TYPE.PROBE_ABO) {
                if (!onlyAvilables || p.isAvailable()) {
                    return p;
                }
            }
        }
        return null;
    }

    public List<AboProduct> getProducts() {
        return mProducts;
    }

    /**
     * Filtered copy that drops unavailable products and those the app data marks as ignored on
     * purchase; it needs a non-null app state.
     */
    public List<AboProduct> getProductsAvailable() {

        List<AboProduct> res = new ArrayList<AboProduct>(mProducts);

        Iterator<AboProduct> it = res.iterator();

        while (it.hasNext()) {
            AboProduct next = it.next();
            if (!next.isAvailable()
                || App.get().getState().getP4PAppData().isProductIgnoredOnPurchase(next.getProductId()))
                it.remove();
        }

        return res;
    }

    /**
     * The dots and stars in the pattern are not date letters, so the format keeps them literally.
     * The result is a regex: .* then the document's date as yyyy_MM_dd, then .*. It is passed to
     * getSinglePurchaseProduct(String) to find that issue's dated single-purchase product.
     */
    public List<AboProduct> getProductsForPdfDocument(Issue doc) {
        String pat = ".*yyyy_MM_dd.*";

        String date = new SimpleGMTDateFormat(pat).format(doc.getReleaseDateFull());

        List<AboProduct> ret = new ArrayList<AboProduct>();

        // Only the latest document, by Issue.equals, also gets every available product that is not
        // a single purchase.
        if (doc.equals(getLatestDoc())) {

            AboProduct soldPdf = getSinglePurchaseProduct(date);
            if (soldPdf != null) {
                ret.add(soldPdf);
            }
            AboProduct p;

            for (int i = 0; i < mProducts.size(); i++) {
                p = mProducts.get(i);
                if (p.getType() != TYPE.SINGLE_PURCHASE && p.isAvailable()) {
                    ret.add(p);
                }
            }
        } else {
            AboProduct soldPdf = getSinglePurchaseProduct(date);
            if (soldPdf != null) {
                ret.add(soldPdf);
            }
        }
        return ret;
    }

    public Set<String> getProductsSapIds() {
        return mSapIds;
    }

    public PdfGroupProperties getProperties() {
        return mProperties;
    }

    public String getShortName() {
        return mShortName;
    }

    public AboProduct getSinglePurchaseProduct() {

        // The lookup for an undated consumable product runs only once
        if (mConsumableSinglePurchaseChecked) {
            return mConsumableSinglePurchase;
        }

        AboProduct mProd;

        for (int i = 0; i < mProducts.size(); i++) {
            mProd = mProducts.get(i);

            if (mProd.getType() == TYPE.SINGLE_PURCHASE) {
                if (mProd.isAvailable()) {
                    // Undated products are those whose id does not match Issue's dated
                    // single-purchase pattern; the first available one is kept.
                    if (!mProd.getProductId().matches(SINGLE_PURCHASE_DATE_PATTERN)) {
                        mConsumableSinglePurchase = mProd;
                        break;
                    }
                }
            }
        }
        mConsumableSinglePurchaseChecked = true;

        return mConsumableSinglePurchase;
    }

    /**
     * datePattern is a regular expression that must match the whole product id (String.matches).
     * Returns the first available single-purchase product that matches, else null.
     */
    public AboProduct getSinglePurchaseProduct(String datePattern) {

        AboProduct mProd;

        for (int i = 0; i < mProducts.size(); i++) {
            mProd = mProducts.get(i);

            if (mProd.getType() == TYPE.SINGLE_PURCHASE) {
                if (mProd.isAvailable()) {
                    if (mProd.getProductId().matches(datePattern)) {
                        return mProd;
                    }
                }
            }
        }
        return null;
    }

    public String getSlug() {
        return mSlug;
    }

    public List<Group> getSubGroups() {
        return mSubGroups;
    }

    /**
     * Case-insensitive map lookup; a null id throws NullPointerException.
     */
    public AboProduct gretProductById(String productId) {
        return mProductsById.get(productId.toLowerCase());
    }

    /**
     * True when at least one subgroup has a latest document.
     */
    public boolean hasNonEmptySubGroups() {
        if (mSubGroups != null && !mSubGroups.isEmpty()) {
            for (Group g : mSubGroups) {
                if (g.getLatestDoc() != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only if this group has a latest document and some subgroup's latest document has
     * exactly the same release date.
     */
    public boolean hasNonEmptySubGroupsWithLatestDocMatchingParent() {
        if (mSubGroups != null && !mSubGroups.isEmpty()) {
            if (getLatestDoc() != null) {
                Date parentDate = getLatestDoc().getReleaseDateFull();
                for (Group g : mSubGroups) {
                    if (g.getLatestDoc() != null && g.getLatestDoc().getReleaseDateFull().equals(parentDate)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean hasProduct(String productId) {
        return mProductsById.containsKey(productId.toLowerCase());
    }

    public boolean hasProductWithSapId(String Id) {
        return mSapIds.contains(Id);
    }

    /**
     * Overrides the hide flag read from the properties until the next parse or cache read
     * recomputes it.
     */
    public void hide(boolean hide) {
        mHide = hide;
    }

    public boolean isEOL() {
        return mEol == 1;
    }

    public boolean isGroupHidden() {
        // Only the numeric hidden value 1 counts.
        if (mGroupHidden == 1) return true;
        else return false;
    }

    public boolean isHidden() {
        return mHide;
    }

    /**
     * Any positive localEdition value counts.
     */
    public boolean isLocalEdition() {
        return mLocalEdition > 0;
    }

    /**
     * Rebuilds a group from the cache stream, reading fields in exactly the order
     * p4pCacheSerialize writes them. For a child, the caller must set mParentGroup, mProperties
     * and mProducts first, as the subgroup loop below does. The child reads no properties or
     * products of its own, and the final hide lookup uses the inherited properties.
     */
    @Override
    public void p4pCacheDeserialize(DataInput s) throws Exception {

        // A version mismatch aborts before any field is set.
        int version = s.readInt();
        if (version != P4P_CACHE_VERSION) {
            throw P4PCache.CACHED_OLD_STRUCTURE_EX; // Versionscheck
        }

        mName = s.readUTF();
        mShortName = s.readUTF();
        // "nUlL" is the marker the writer uses for null strings, since writeUTF cannot write null.
        if (mShortName.equals("nUlL")) {
            mShortName = null;
        }
        mFullName = s.readUTF();
        if (mFullName.equals("nUlL")) {
            mFullName = null;
        }

        mGroupId = s.readInt();
        mParentGroupId = s.readInt();
        mOrder = s.readInt();
        long l = s.readLong();
        // Long.MIN_VALUE is the writer's marker for a null date.
        mGroupPicUpdate = l == Long.MIN_VALUE ? null : new Date(l);
        // The latest document's id is read here but resolved only while the documents below are
        // loaded, by comparing it with each document's id.
        int latestDocId = s.readInt();
        mEol = s.readInt();
        mGroupHidden = s.readInt();

        mLanguageCode = s.readUTF();

        if (mLanguageCode.equals("nUlL")) {
            mLanguageCode = null;
        }

        // A child without its own language code takes the parent's.
        if (mLanguageCode == null && mParentGroup != null) {
            mLanguageCode = mParentGroup.mLanguageCode;
        }

        l = s.readLong();
        if (l == Long.MIN_VALUE) {
            mAvTemplateUpdate = null;
            mAvTemplateUpdateStr = null;
        } else {
            mAvTemplateUpdate = new Date(l);
            // The raw string is rebuilt from the date with sdf, so getGroupSpecificAvTemplate sees
            // a non-null value.
            mAvTemplateUpdateStr = sdf.format(mAvTemplateUpdate);
        }
        mAvTemplateUrl = s.readUTF();
        if (mAvTemplateUrl.equals("nUlL")) {
            mAvTemplateUrl = null;
        }

        int docSize = s.readInt();
        mDocuments = new ArrayList<Issue>();
        Issue i;
        for (int j = 0; j < docSize; j++) {
            i = new Issue(this);
            i.p4pCacheDeserialize(s);
            mDocuments.add(i);
            if (i.getId() == latestDocId) {
                mLatestDoc = i;
            }
        }

        {
            // Only top-level groups store properties, products and subgroups; children rely on
            // what the parent assigns before calling this.
            if (mParentGroupId < 0) {
                String propertiesStr = s.readUTF();
                mProperties = PdfGroupProperties.fromJSON(new JSONObject(propertiesStr));
                int productsSize = s.readInt();
                mProducts = new ArrayList<AboProduct>();
                mProductsById = new HashMap<String, AboProduct>(productsSize * 2);
                AboProduct p;
                for (int j = 0; j < productsSize; j++) {
                    p = new AboProduct(this, null);
                    p.p4pCacheDeserialize(s);
                    // Products are registered lowercased in the map, and their SAP ids are added
                    // to the set, as in the JSON parsers.
                    mProductsById.put(p.getProductId().toLowerCase(), p);
                    mProducts.add(p);
                    if (p.mSapId.length() > 0) {
                        mSapIds.add(p.mSapId);
                    }
                }

                int subGrpSize = s.readInt();
                // The writer's -1 restores a null subgroup list.
                if (subGrpSize < 0) {
                    mSubGroups = null;
                } else {
                    mSubGroups = new ArrayList<Group>();
                    Group g;
                    for (int j = 0; j < subGrpSize; j++) {
                        g = new Group();
                        // The child's parent, properties and product list are set before it reads,
                        // so its language fallback and hide lookup work.
                        g.mParentGroup = this;
                        g.mProperties = mProperties;
                        g.mProducts = mProducts;
                        g.p4pCacheDeserialize(s);
                        mSubGroups.add(g);
                    }
                }

            }
        }

        mLocalEdition = s.readInt();

        String locJsonStr = s.readUTF();

        if (locJsonStr.equals("nUlL")) {
            mLocalizedTexts = null;
        } else {
            mLocalizedTexts = new JSONObject(locJsonStr);
        }

        // Recomputed last from the properties in effect, which a child inherits from its parent.
        mHide = getProperties().getBoolean(K_HIDE, false);
    }

    /**
     * Writes the mirror image of p4pCacheDeserialize, so a field added to one must be added to the
     * other at the same position. mName is written as is and must not be null. Other nullable
     * strings use the "nUlL" marker, and nullable dates use Long.MIN_VALUE.
     */
    @Override
    public void p4pCacheSerialize(DataOutput s) throws IOException {
        s.writeInt(P4P_CACHE_VERSION);
        s.writeUTF(mName);
        s.writeUTF(mShortName == null ? "nUlL" : mShortName);
        s.writeUTF(mFullName == null ? "nUlL" : mFullName);
        s.writeInt(mGroupId);
        s.writeInt(mParentGroupId);
        s.writeInt(mOrder);
        s.writeLong(getGroupPicUpdate() == null ? Long.MIN_VALUE : getGroupPicUpdate().getTime());
        // -1 is written when there is no latest document.
        s.writeInt(mLatestDoc == null ? -1 : mLatestDoc.getId());
        s.writeInt(mEol);
        s.writeInt(mGroupHidden);
        s.writeUTF(mLanguageCode == null ? "nUlL" : mLanguageCode);
        // getAvTemplateModified falls back to the epoch, so a time is written even when no
        // template date was parsed.
        s.writeLong(getAvTemplateModified() != null ? getAvTemplateModified().getTime() : Long.MIN_VALUE);
        s.writeUTF(mAvTemplateUrl == null ? "nUlL" : mAvTemplateUrl);

        int docSize = mDocuments.size();
        s.writeInt(docSize);
        Issue i;
        for (int j = 0; j < docSize; j++) {
            i = mDocuments.get(j);
            i.p4pCacheSerialize(s);
        }

        // Only a top-level group writes properties, products and subgroups. Each subgroup still
        // writes its own header, documents, local edition and texts.
        if (mParentGroupId < 0) {
            s.writeUTF(mProperties.asJson());
            int productsSize = mProducts.size();
            s.writeInt(productsSize);
            AboProduct p;
            for (int j = 0; j < productsSize; j++) {
                p = mProducts.get(j);
                p.p4pCacheSerialize(s);
            }
            // -1 records a null list.
            int subGrpSize = mSubGroups == null ? -1 : mSubGroups.size();
            s.writeInt(subGrpSize);
            Group g;
            for (int j = 0; j < subGrpSize; j++) {
                g = mSubGroups.get(j);
                g.p4pCacheSerialize(s);
            }

        }

        s.writeInt(mLocalEdition);

        s.writeUTF(mLocalizedTexts != null ? mLocalizedTexts.toString() : "nUlL");
    }

    /**
     * Stores the list reference itself, so later changes by the caller show up in this group.
     */
    public void setSubGroups(List<Group> subGroups) {
        mSubGroups = subGroups;
    }

    /**
     * Returns Object's default identity string.
     */
    @Override
    public String toString() {
        return super.toString();
    }
}
