/*
 * Holds a catalogue of groups, their sub-groups, products and documents, and builds lookup indexes
 * over it: by group id, by top-level group id, by end-of-life group id, by document id, by release
 * date and by lower-cased product id. State comes from one of three loaders: a JSON array text, a
 * zipped JSON stream read with Gson's streaming reader, or a binary cache stream that starts with
 * a version int. Every loader replaces the containers before filling them, so the find and get
 * methods need a loader to have run first. The cache writers produce the layout the cache readers
 * expect, and the readers rebuild every index from the groups rather than reading them back.
 */
package com.obnomex.p4p.model;

import android.util.SparseArray;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.obnomex.p4p.core.P4PDataSource;
import com.obnomex.util.FF;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;

public class PdfPlaces extends P4PDataSource.DataSourceObject implements P4PCache.P4PCacheable {

    protected static final String TAG = "P4PLib2";
    /**
     * Written first by both cache writers; both cache readers compare it and throw
     * P4PCache.CACHED_OLD_STRUCTURE_EX on any other value.
     */
    private static final int P4P_CACHE_VERSION = 1;
    public static final boolean DBG = false;


    /**
     * Creates an empty instance and lets fillFromJSON build all containers; malformed text or a
     * non-object array entry surfaces as JSONException.
     */
    public static PdfPlaces fromJSON(String text) throws JSONException {

        PdfPlaces places = new PdfPlaces();
        fillFromJSON(places, text);
        return places;
    }

    /**
     * Replaces the containers of places with the groups of a JSON array text.
     */
    protected static void fillFromJSON(PdfPlaces places, String text) throws JSONException {

        JSONArray jGroups;
        // Throws JSONException before any container is touched when the text is not a JSON array.
        jGroups = new JSONArray(text);

        //allocate containers

        places.mGroups = new ArrayList<Group>(2000);

        // The numbers are only initial capacities; the containers grow past them as needed.
        places.mGroupsById = new SparseArray<Group>(2000);
        places.mMainGroupsById = new SparseArray<Group>(2000);
        places.mEolGroupsById = new SparseArray<Group>(1000);
        places.mDocumentsById = new SparseArray<Issue>(20000);
        places.mDocumentsByDate = new HashMap<String, List<Issue>>();
        places.mGroupsWithProduct = new HashMap<String, List<Group>>();
        places.mAllDocs = new ArrayList<Issue>(20000);
        // Starts as an empty list so the first document registered through addDocumentForLookup
        // takes the newest-date branch.
        places.mLatestDocs = new ArrayList<Issue>();


        for (int i = 0; i < jGroups.length(); i++) {

            Group g = Group.fromJSON(jGroups.getJSONObject(i), places);

            for (AboProduct product : g.getProducts()) {
                // Product ids are lower-cased inside addGroupForProductLookup, so
                // findGroupsWithProduct matches them without regard to case.
                places.addGroupForProductLookup(g, product.getProductId());
            }


            places.mGroups.add(g);
            places.mGroupsById.put(g.getGroupId(), g);
            // Only top-level groups go into mGroups and mMainGroupsById; sub-groups are indexed in
            // mGroupsById and, when end-of-life, in mEolGroupsById, but never in mGroups.
            places.mMainGroupsById.put(g.getGroupId(), g);
            if (g.isEOL())
                places.mEolGroupsById.put(g.getGroupId(), g);


            List<Group> subGroups = g.getSubGroups();
            if (subGroups != null)
                for (Group sg : subGroups) {
                    // SparseArray.put replaces any earlier group with the same id, so a sub-group
                    // sharing an id with another group hides it in this index.
                    places.mGroupsById.put(sg.getGroupId(), sg);
                    if (sg.isEOL())
                        places.mEolGroupsById.put(sg.getGroupId(), sg);
                }
        }
    }


    //LOOKUP CONTAINERS

    protected SparseArray<Group> mGroupsById;
    /**
     * Top-level groups only, whereas mGroupsById also holds every sub-group.
     */
    protected SparseArray<Group> mMainGroupsById;
    protected SparseArray<Group> mEolGroupsById;
    protected SparseArray<Issue> mDocumentsById;

    protected ArrayList<Group> mGroups;
    /**
     * Built on the first getNonEmptyGroups call and reused after that; no loader shown here clears
     * it.
     */
    protected ArrayList<Group> mNonEmptyGroups;


    protected HashMap<String, List<Issue>> mDocumentsByDate;
    /**
     * Points at one of the lists stored in mDocumentsByDate, not at a copy, so documents added
     * later for that date also show up here.
     */
    protected List<Issue> mLatestDocs;
    protected List<Issue> mAllDocs;
    protected HashMap<String, List<Group>> mGroupsWithProduct;


    /**
     * Registers a document in the id, date and all-docs lookups and keeps
     * 'mLatestDocs' pointing to the list of the newest release date.
     *
     * @param doc
     */

    public final void addDocumentForLookup(Issue doc) {

        // A second document with the same id replaces the first here, while mAllDocs and the date
        // list still keep both.
        mDocumentsById.put(doc.getId(), doc);


        //add doc to all docs
        mAllDocs.add(doc);

        //add doc to date
        List<Issue> docsAtDate = mDocumentsByDate.get(doc.getReleaseDateFullStr());
        // The newest-date check runs only when a date key is first seen, because a known key's
        // date was compared when its list was made.
        if (docsAtDate == null) {
            docsAtDate = new ArrayList<Issue>();
            mDocumentsByDate.put(doc.getReleaseDateFullStr(), docsAtDate);

            //check if newest / add to newest
            if (mLatestDocs == null || mLatestDocs.isEmpty()) {
                mLatestDocs = docsAtDate;
            } else {
                // Strictly later dates switch the pointer; for example, with mLatestDocs on 2
                // March, a document dated 5 March moves it to the new 5 March list, while one
                // dated 1 March leaves it on 2 March.
                if (doc.getReleaseDateFull().after(mLatestDocs.get(0).getReleaseDateFull()))
                    mLatestDocs = docsAtDate;
            }
        }


        docsAtDate.add(doc);

    }

    public final void addGroupForProductLookup(Group group, String productId) {


        // Keys are lower-cased on insert, so "ABC" and "abc" share one list; a null productId
        // throws NullPointerException, and the same group is appended again if it lists a product
        // twice.
        List<Group> hasProduct = mGroupsWithProduct.get(productId.toLowerCase());
        if (hasProduct == null) {
            hasProduct = new ArrayList<Group>();
            mGroupsWithProduct.put(productId.toLowerCase(), hasProduct);
        }

        hasProduct.add(group);
    }


    /**
     * Removes each top-level group the category rejects from mGroups, mGroupsById and
     * mMainGroupsById; its sub-groups, end-of-life entry, product lists and documents keep their
     * entries in the other indexes.
     */
    public void filterByCategory(GroupCategory category) {

        Iterator<Group> groupIterator = mGroups.iterator();

        while (groupIterator.hasNext()) {
            Group g = groupIterator.next();

            if (!category.containsGroup(g)) {
                // Removing through the iterator keeps the loop valid; mGroups.remove inside a
                // for-each would throw ConcurrentModificationException.
                groupIterator.remove();
                mGroupsById.remove(g.getGroupId());
                mMainGroupsById.remove(g.getGroupId());
            }
        }

    }

    public AboProduct findAboProduct(String id) {

        // Scans top-level groups in list order and returns the first group's hit, or null when
        // none has the id.
        for (Group g : mGroups) {
            AboProduct p = g.getAboProductById(id);
            if (p != null)
                return p;
        }

        return null;
    }

    public Issue findDocumentById(int id) {
        return mDocumentsById.get(id);
    }

    /**
     * The key is whatever getReleaseDateFullStr returned when the document was registered; null
     * means no document has that exact string.
     */
    public List<Issue> findDocumentsByDate(String yyyMMdd) {
        return mDocumentsByDate.get(yyyMMdd);
    }

    public Group findEolGroupById(int id) {

        return mEolGroupsById.get(id);
    }

    /**
     * Checks each top-level group and then its direct sub-groups before moving on, so the first
     * hit in that order wins; a null aboId never matches because equals(null) is false.
     */
    public Group findGroupByExternalAboId(String aboId) {

        Group match;

        for (int i = 0; i < mGroups.size(); i++) {

            match = mGroups.get(i);

            String matchId = match.getProperties().getExternalAboId();
            if (matchId != null && matchId.equals(aboId)) {
                return match;
            }


            List<Group> subSet = match.getSubGroups();

            for (int j = 0; subSet != null && j < subSet.size(); j++) {

                match = subSet.get(j);

                matchId = match.getProperties().getExternalAboId();
                if (matchId != null && matchId.equals(aboId)) {
                    return match;
                }
            }
        }
        return null;

    }

    /**
     * The argument is compared, exactly and with case, against getFullName() of top-level groups
     * and their direct sub-groups, in the same order as findGroupByExternalAboId.
     */
    public Group findGroupByFullname(String aboId) {


        Group match;

        for (int i = 0; i < mGroups.size(); i++) {

            match = mGroups.get(i);

            String matchId = match.getFullName();
            if (matchId != null && matchId.equals(aboId)) {
                return match;
            }


            List<Group> subSet = match.getSubGroups();

            for (int j = 0; subSet != null && j < subSet.size(); j++) {

                Group subGroup = subSet.get(j);
                String subGroupName = subGroup.getFullName();

                if (subGroupName != null && subGroupName.equals(aboId)) {
                    return subGroup;
                }

            }
        }
        return null;

    }

    public Group findGroupById(int groupId) {
        return mGroupsById.get(groupId);
    }

    /**
     * Same order and exact comparison as findGroupByFullname, but against getShortName().
     */
    public Group findGroupByShortname(String aboId) {

        Group match;

        for (int i = 0; i < mGroups.size(); i++) {

            match = mGroups.get(i);

            String matchId = match.getShortName();
            if (matchId != null && matchId.equals(aboId)) {
                return match;
            }


            List<Group> subSet = match.getSubGroups();

            for (int j = 0; subSet != null && j < subSet.size(); j++) {

                Group subGroup = subSet.get(j);
                String subGroupName = subGroup.getShortName();

                if (subGroupName != null && subGroupName.equals(aboId)) {
                    return subGroup;
                }

            }
        }
        return null;

    }

    /**
     * Case-insensitive substring search over top-level group names; the continue keeps a group
     * from being added twice when the direct test already matched.
     */
    public List<Group> findGroupsByName(String name, String ignoreRegExp) {

        name = name.toLowerCase();

        List<Group> match = new ArrayList<Group>();

        for (Group g : mGroups) {


            String gName = g.getName().toLowerCase();
            if (gName.contains(name)) {
                match.add(g);
                continue;
            }

            if (ignoreRegExp != null) {
                // Fallback: removes every regex match from the lower-cased name and tests again,
                // e.g. name "thetimes" with ignoreRegExp "\\s" matches the group "The Times" as
                // "thetimes"; patterns that rely on upper-case letters never match here.
                if (gName.replaceAll(ignoreRegExp, "").contains(name)) {
                    match.add(g);
                }
            }

        }

        return match;

    }

    /**
     * Lower-cases both sides and keeps top-level groups whose name starts with the prefix; an
     * empty prefix returns every top-level group.
     */
    public List<Group> findGroupsByNamePreffix(String namePreffix) {

        //match preffix

        namePreffix = namePreffix.toLowerCase();

        List<Group> match = new ArrayList<Group>();

        for (Group g : mGroups) {

            if (g.getName().toLowerCase().startsWith(namePreffix)) {
                match.add(g);
            }
        }

        return match;

    }

    public List<Group> findGroupsByNamePreffix(String namePreffix, String ignoreRegExp) {

        //match preffix

        namePreffix = namePreffix.toLowerCase();

        List<Group> match = new ArrayList<Group>();

        for (Group g : mGroups) {


            String gName = g.getName().toLowerCase();
            if (gName.startsWith(namePreffix)) {
                match.add(g);
                continue;
            }

            if (ignoreRegExp != null) {
                // Fallback on the stripped name, e.g. prefix "daily" with ignoreRegExp "^the\\s+"
                // matches "The Daily" as "daily".
                if (gName.replaceAll(ignoreRegExp, "").startsWith(namePreffix)) {
                    match.add(g);
                }
            }

        }

        return match;

    }

    /**
     * Linear scan of top-level groups only; returns a new list, empty when no group matches.
     */
    public List<Group> findGroupsByWithProductsSapId(String sapId) {


        List<Group> match = new ArrayList<Group>();


        for (Group g : mGroups) {

            if (g.hasProductWithSapId(sapId)) {
                match.add(g);
            }

        }

        return match;
    }

    public List<Group> findGroupsWithProduct(String productId) {

        // Returns the stored index list itself, or null when no group has the product, so changing
        // the result changes the index.
        return mGroupsWithProduct.get(productId.toLowerCase());
    }

    public Group findMainGroupById(int groupId) {
        return mMainGroupsById.get(groupId);
    }

    public List<Issue> getAllDocs() {
        return mAllDocs;
    }

    public List<Group> getGroups() {
        return mGroups;
    }

    public List<Issue> getLatestDocs() {
        return mLatestDocs;
    }

    /**
     * Keeps top-level groups with at least one document; later changes to mGroups or to group
     * documents do not reach the cached result.
     */
    public List<Group> getNonEmptyGroups() {
        if (mNonEmptyGroups == null) {

            mNonEmptyGroups = new ArrayList<Group>();
            for (int i = 0; i < mGroups.size(); i++) {
                Group g = mGroups.get(i);
                if (g.getDocuments().size() > 0)
                    mNonEmptyGroups.add(g);
            }
        }

        return mNonEmptyGroups;
    }


    /**
     * Loads state from a zipped JSON stream
     *
     * @param originalSize
     * @param originalStream
     * @throws IOException
     */
    @Override
    public void loadStateFromOriginalStream(long originalSize, InputStream originalStream) throws IOException, JSONException {

        System.currentTimeMillis();
        // originalSize is the caller's figure; the stream itself is not measured here.
        FF.assertFalse(originalSize > 20 * 1024 * 1024);//don't bother trying to load 20Mb


        ZipInputStream zis = null;


        try {

            InputStream buffOrignialStream = new BufferedInputStream(originalStream);
            ZipInputStream zin = zis = new ZipInputStream(buffOrignialStream);

            // Only the first zip entry is read and its name is ignored, so the JSON array has to
            // be that entry.
            zin.getNextEntry();
            InputStreamReader streamReader = new InputStreamReader(zin, "utf-8");
            JsonReader reader = new JsonReader(streamReader);

            //allocate containers

            mGroups = new ArrayList<Group>(2000);

            mGroupsById = new SparseArray<Group>(2000);
            mMainGroupsById = new SparseArray<Group>(2000);
            mEolGroupsById = new SparseArray<Group>(1000);
            mDocumentsById = new SparseArray<Issue>(20000);
            mDocumentsByDate = new HashMap<String, List<Issue>>(10000);
            mGroupsWithProduct = new HashMap<String, List<Group>>(10000);
            mAllDocs = new ArrayList<Issue>(20000);
            mLatestDocs = new ArrayList<Issue>();


            // The top-level value has to be an array; otherwise IllegalArgumentException is thrown
            // after the containers were already replaced with empty ones.
            if (reader.peek() == JsonToken.BEGIN_ARRAY) {

                reader.beginArray();

                while (reader.hasNext()) {

                    // Each call has to consume exactly one array element, or hasNext and endArray
                    // below lose track of the array.
                    Group g = Group.fromGSON(reader, null, this);


                    for (AboProduct product : g.getProducts()) {
                        addGroupForProductLookup(g, product.getProductId());
                    }


                    mGroups.add(g);
                    mGroupsById.put(g.getGroupId(), g);
                    mMainGroupsById.put(g.getGroupId(), g);
                    if (g.isEOL())
                        mEolGroupsById.put(g.getGroupId(), g);


                    List<Group> subGroups = g.getSubGroups();
                    if (subGroups != null)
                        for (Group sg : subGroups) {

                            mGroupsById.put(sg.getGroupId(), sg);
                            if (sg.isEOL())
                                mEolGroupsById.put(sg.getGroupId(), sg);

                        }
                }

                reader.endArray();

            } else {
                throw new IllegalArgumentException();
            }


            // Closing the reader closes the zip stream beneath it; the finally block closes it
            // again and swallows any error, including the NullPointerException from a null zis
            // when a constructor above threw.
            reader.close();
        } finally {
            try {
                zis.close();
            } catch (Throwable t) {

            }
        }


    }


    /**
     * Reads an int version, an int group count, then that many groups in their own cached form,
     * rebuilding all indexes from them.
     */
    @Override
    public void p4pCacheDeserialize(DataInput in) throws Exception {


        //init containers

        mGroups = new ArrayList<Group>();
        mGroupsById = new SparseArray<Group>();
        mMainGroupsById = new SparseArray<Group>();
        mEolGroupsById = new SparseArray<Group>();
        mDocumentsById = new SparseArray<Issue>();
        mDocumentsByDate = new HashMap<String, List<Issue>>();
        mGroupsWithProduct = new HashMap<String, List<Group>>();
        mAllDocs = new ArrayList<Issue>();

        /**
         * always 1 in this version
         */
        int servVers = in.readInt();

        // Checked before any group is read, but after the containers were reset, so a mismatch
        // leaves the object empty.
        if (servVers != P4P_CACHE_VERSION)
            throw P4PCache.CACHED_OLD_STRUCTURE_EX;


        /**
         * serialized object
         */

        int groupsCnt = in.readInt();


        // A count of zero or less skips the loop and leaves every container empty.
        for (int i = 0; i < groupsCnt; i++) {

            Group g = new Group();
            g.p4pCacheDeserialize(in);

            for (AboProduct product : g.getProducts()) {
                addGroupForProductLookup(g, product.getProductId());
            }


            mGroups.add(g);
            mGroupsById.put(g.getGroupId(), g);
            mMainGroupsById.put(g.getGroupId(), g);
            if (g.isEOL())
                mEolGroupsById.put(g.getGroupId(), g);

            // Documents of the top-level group and of each sub-group are registered through
            // addDocumentForLookup, which also picks mLatestDocs by date.
            for (Issue doc : g.getDocuments()) {

                addDocumentForLookup(doc);
            }


            List<Group> subGroups = g.getSubGroups();

            if (subGroups != null) {
                for (Group sg : subGroups) {
                    mGroupsById.put(sg.getGroupId(), sg);
                    if (sg.isEOL())
                        mEolGroupsById.put(sg.getGroupId(), sg);

                    for (Issue doc : sg.getDocuments()) {

                        addDocumentForLookup(doc);
                    }

                }
            }

        }


    }

    /**
     * Writes only the version, the top-level group count and each group's own data; the indexes
     * are not written because the readers rebuild them.
     */
    @Override
    public void p4pCacheSerialize(DataOutput out) throws IOException {


        out.writeInt(P4P_CACHE_VERSION);


        int groupCnt = mGroups.size();

        out.writeInt(groupCnt);

        for (int i = 0; i < groupCnt; i++) {

            mGroups.get(i).p4pCacheSerialize(out);
        }


    }

    /**
     * Same layout and steps as p4pCacheDeserialize, reading through a DataInputStream on the given
     * stream; originalSize is not used and the stream is not closed here.
     */
    @Override
    public void readStateFromCacheStream(long originalSize, InputStream originalStream) throws Exception {


        DataInputStream input = new DataInputStream(originalStream);


        //init containers

        mGroups = new ArrayList<Group>();
        mGroupsById = new SparseArray<Group>();
        mMainGroupsById = new SparseArray<Group>();
        mEolGroupsById = new SparseArray<Group>();
        mDocumentsById = new SparseArray<Issue>();
        mDocumentsByDate = new HashMap<String, List<Issue>>();
        mGroupsWithProduct = new HashMap<String, List<Group>>();
        mAllDocs = new ArrayList<Issue>();

        /**
         * always 1 in this version
         */
        int servVers = input.readInt();

        // A mismatch throws the shared exception after the containers were reset, leaving this
        // object empty.
        if (servVers != P4P_CACHE_VERSION)
            throw P4PCache.CACHED_OLD_STRUCTURE_EX;


        /**
         * serialized object
         */

        int groupsCnt = input.readInt();


        for (int i = 0; i < groupsCnt; i++) {

            Group g = new Group();
            g.p4pCacheDeserialize(input);

            for (AboProduct product : g.getProducts()) {
                addGroupForProductLookup(g, product.getProductId());
            }


            mGroups.add(g);
            mGroupsById.put(g.getGroupId(), g);
            mMainGroupsById.put(g.getGroupId(), g);
            if (g.isEOL())
                mEolGroupsById.put(g.getGroupId(), g);

            for (Issue doc : g.getDocuments()) {

                addDocumentForLookup(doc);
            }


            List<Group> subGroups = g.getSubGroups();

            if (subGroups != null) {
                for (Group sg : subGroups) {
                    mGroupsById.put(sg.getGroupId(), sg);
                    if (sg.isEOL())
                        mEolGroupsById.put(sg.getGroupId(), sg);

                    for (Issue doc : sg.getDocuments()) {

                        addDocumentForLookup(doc);
                    }

                }
            }

        }


    }

    @Override
    public String toString() {
        // mNonEmptyGroups prints as "null" until getNonEmptyGroups has built it; the other
        // containers have to exist already, so call this only after a loader has run.
        return "PdfPlaces{" +
                "mGroups=" + mGroups.size() +
                ", mNonEmptyGroups=" + ((mNonEmptyGroups == null) ? "null" : mNonEmptyGroups.size()) +
                ", mGroupsById=" + mGroupsById.size() +
                ", mMainGroupsById=" + mMainGroupsById.size() +
                ", mDocumentsById=" + mDocumentsById.size() +
                ", mDocumentsByDate=" + mDocumentsByDate.size() +
                ", mLatestDocs=" + mLatestDocs.size() +
                ", mAllDocs=" + mAllDocs.size() +
                ", mEolGroupsById=" + mEolGroupsById.size() +
                '}';
    }

    /**
     * Writes the layout readStateFromCacheStream expects; DataOutputStream adds no buffer, and
     * flushing or closing the given stream stays with the caller.
     */
    @Override
    public void writeStateToCacheStream(OutputStream outputStream) throws IOException {

        DataOutputStream output = new DataOutputStream(outputStream);

        /**
         * always 1 in this version
         */

        output.writeInt(P4P_CACHE_VERSION);


        /**
         * serialized object
         */

        int groupCnt = mGroups.size();
        // The count has to match the number of groups written below, because the readers loop
        // exactly that many times.
        output.writeInt(groupCnt);
        for (int i = 0; i < groupCnt; i++) {
            mGroups.get(i).p4pCacheSerialize(output);
        }


    }
}
