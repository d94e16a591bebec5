/*
 * Keeps a persisted, encrypted list of archived Issue documents ordered newest first, plus sets of
 * hidden group ids and hidden document ids, and merges archived documents with caller-supplied
 * open ones into PdfDocumentArchived entries. loadData must run first: it creates mDocs and calls
 * load, which reads the sets back from numbered binary slots of the storage, while save writes
 * them into the same slots before delegating to the superclass. Adding and removing documents
 * calls destroyAllCache so that mMergedCache, keyed by group id or ALL_GROUPS_GID, does not keep
 * serving old merges. The document methods synchronize on the instance; the visibility setters and
 * the set getters do not.
 */
package com.obnomex.p4p.model;

import android.util.SparseArray;

import com.obnomex.p4p.policies.access.DocAccessFilter;
import com.obnomex.p4p.policies.migration.legacyp4p.DataMigration20160914;
import com.obnomex.util.CryptedStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ArchiveModel extends CryptedStorage implements GroupVisibilityFilter {

    /**
     * Slot ids passed to getBin and setBin; load and save must agree on each one or saved blocks
     * are read back as the wrong data. Slot 4 is only ever cleared, by save.
     */
    private static final int DOC_SET_ID = 1;
    private static final int INVISIBLE_PDFGROUPS_SET_ID = 2;
    private static final int INVISIBLE_PDFDOCUMENTS_SET_ID = 3;
    private static final int DOWNLOAD_REPORTS_SET_ID = 4;
    /**
     * Key under which the merge across all groups is stored in mMergedCache.
     */
    private static final int ALL_GROUPS_GID = -1;

    /**
     * Null until loadData runs, and most methods dereference it, so loadData must come first.
     * addDocument keeps it ordered newest release date first.
     */
    private Vector<Issue> mDocs = null;
    /**
     * Mirror of the ids in mDocs, checked before any scan of mDocs so that a missing id costs no
     * scan.
     */
    private HashSet<Integer> mDocsIdSet = new HashSet<Integer>();
    /**
     * Holds the ids of hidden groups and the negated ids of groups whose subgroups are hidden; for
     * example, hiding group 7 stores 7 and hiding its subgroups stores -7.
     */
    private HashSet<Integer> mInvisibleGroupIdsSet = new HashSet<Integer>();
    private HashSet<Integer> mInvisibleDocIdsSet = new HashSet<Integer>();
    /**
     * Merge results keyed by group id or ALL_GROUPS_GID; the same list object is handed to every
     * caller that reads the entry.
     */
    private Hashtable<Integer, List <PdfDocumentArchived>> mMergedCache = new Hashtable<Integer, List <PdfDocumentArchived>>();

    public ArchiveModel(String name, byte[] encryptKeyAttr) {
        super(name, encryptKeyAttr);
    }

    /**
     * Returns the index the document ends up at. If its id is already archived, the entry is
     * replaced only when overwrite is true and its current index is returned, so no duplicate is
     * ever added. Nothing is saved here.
     */
    public int addDocument(Issue doc, boolean overwrite) {
        synchronized (this) {
            int idx = 0;

            // The cache is cleared even when an existing document is kept unchanged.
            destroyAllCache();

            if (mDocsIdSet.contains(doc.getId()) == true) {
                for (; idx < mDocs.size(); idx++) {
                    if (mDocs.get(idx).getId() == doc.getId()) {
                        if (overwrite) {
                            mDocs.setElementAt(doc, idx);
                        }
                        return idx;
                    }
                }
            }

            // Skips past every stored document released later than the new one, which keeps the
            // list newest first. Example with dates Mar, Feb, Jan: adding mid-Feb stops at index 1
            // because mid-Feb is not before Feb, giving Mar, mid-Feb, Feb, Jan. A document with
            // the same date lands ahead of the existing ones.
            for (; idx < mDocs.size()
                    && doc.getReleaseDateFull()
                    .before(mDocs.get(idx).getReleaseDateFull()); idx++) {

            }
            mDocs.insertElementAt(doc, idx);
            mDocsIdSet.add(doc.getId());

            // A newly added id is made visible even if it was hidden before; the change lasts only
            // until the next load unless save runs.
            setDocVisibility(doc, true);

            return idx;
        }
    }

    public void destroyAllCache() {
        synchronized (this) {
            mMergedCache.clear();
        }
    }

    public HashSet<Integer> getAllInvisibleDocs() {
        return mInvisibleDocIdsSet;
    }

    public HashSet<Integer> getAllInvisibleGroups() {
        return mInvisibleGroupIdsSet;
    }

    /**
     * Groups hidden in this model are skipped, and groups whose PdfGroupArchived comes out empty
     * are left out of the result.
     */
    public List<PdfGroupArchived> getAllPdfGroupsArchived(Collection<Group> groups, DocAccessFilter docAccessFilter) {
    	List<PdfGroupArchived> ret = new ArrayList<PdfGroupArchived>();
    	for (Group g : groups) {
            if (!isGroupVisible(g)) {
                continue;
            }

            PdfGroupArchived pdfGrArch = PdfGroupArchived.makeFrom(g, this, docAccessFilter);

            if (!pdfGrArch.isEmpty()) {
                ret.add(pdfGrArch);
            }
        }

        return ret;
    }

    /**
     * Wraps the given doc alone when its id is not archived, or paired with the stored copy that
     * has the same id; a null doc gives null.
     */
    public PdfDocumentArchived getArchivedDoc(Issue doc) {
        synchronized (this) {
            if (doc != null) {
                Issue archived = getDocument(doc.getId());
                if (archived == null) {
                    return new PdfDocumentArchived(doc);
                } else {
                    return new PdfDocumentArchived(doc, archived);
                }
            }
            return null;
        }
    }
    
    /**
     * When the id is archived, doc is passed as the only open file to the merge across all groups,
     * so it pairs with its stored copy; the merged entry for that id is returned. If the id is not
     * archived, or the access filter excludes it, no entry matches and doc itself is returned.
     */
    public Issue getArchivedDocument(Issue doc, DocAccessFilter docAccessFilter) {
    	List<Issue> tmp = new ArrayList<Issue>();
    	if (hasDocument(doc))
    		tmp.add(doc);
    	for(PdfDocumentArchived i : getDocumentsMerged(tmp, false, docAccessFilter)) {
    		if(i.getId()==doc.getId())
    			return i;
    	}
    	return doc;
    }

    /**
     * The id set is checked first so that unknown ids return null without scanning the vector.
     */
    public Issue getDocument(int docId) {
        synchronized (this) {
            if (mDocsIdSet.contains(docId)) {
                for (int i = 0; i < mDocs.size(); i++) {
                    if (mDocs.get(i).getId() == docId) {
                        return mDocs.get(i);
                    }
                }
            } else {
                return null;
            }

            return null;
        }
    }

    /**
     * Returns the position in the release-date order, or -1 when the id is not archived.
     */
    public int getDocumentIdx(int docId) {
        synchronized (this) {
            if (mDocsIdSet.contains(docId)) {
                for (int i = 0; i < mDocs.size(); i++) {
                    if (mDocs.get(i).getId() == docId) {
                        return i;
                    }
                }
            } else {
                return -1;
            }

            return -1;
        }
    }

    public int getDocumentIdx(Issue doc) {
        synchronized (this) {
            return getDocumentIdx(doc.getId());
        }
    }

    /**
     * Returns the live vector itself, so changes made through it bypass mDocsIdSet and the merge
     * cache.
     */
    public List<Issue> getDocuments() {
        return mDocs;
    }

    /**
     * Collects archived documents and open files of this group, keeping only those the filter
     * allows when a filter is given, and merges them by id through mergeDocs. Visibility is not
     * checked here. forceNoCache drops any stored entry and rebuilds it; the new result is always
     * stored under the group id.
     */
    public List<PdfDocumentArchived> getDocumentsMerged(Group group, List<Issue> openFiles, boolean forceNoCache, DocAccessFilter docAccessFilter) {
        synchronized (this) {
            if (forceNoCache) {
                mMergedCache.remove(group.getGroupId());
            } else if (mMergedCache.contains(group.getGroupId())) {
                return mMergedCache.get(group.getGroupId());
            }

            List<Issue> unmergedAll = new ArrayList<Issue>();

            if(docAccessFilter == null) {
                for (Issue d : mDocs) {
                    if (d.getGroupId() == group.getGroupId()) {
                        unmergedAll.add(d);
                    }
                }

                for (Issue d : openFiles) {
                    if (d.getGroupId() == group.getGroupId()) {
                        unmergedAll.add(d);
                    }
                }
            } else {
                for (Issue d : mDocs) {
                    if (d.getGroupId() == group.getGroupId() && docAccessFilter.hasDocAccess(d))
                        unmergedAll.add(d);
                }

                for (Issue d : openFiles) {
                    if (d.getGroupId() == group.getGroupId() && docAccessFilter.hasDocAccess(d))
                        unmergedAll.add(d);
                }
            }

            List<PdfDocumentArchived> retMerged = mergeDocs(unmergedAll);

            mMergedCache.put(group.getGroupId(), retMerged);

            return retMerged;
        }
    }

    /**
     * Concatenates the merges of each group in the order the groups are iterated; each group's
     * result is cached under its own id, not under ALL_GROUPS_GID.
     */
    public List<PdfDocumentArchived> getDocumentsMerged(Collection<Group> groups, List<Issue> openFiles, boolean forceNoCache, DocAccessFilter docAccessFilter) {
        synchronized (this) {
            List<PdfDocumentArchived> collection = new ArrayList<PdfDocumentArchived>();
            for(Group i : groups) {
                List<PdfDocumentArchived> coll = getDocumentsMerged(i, openFiles, forceNoCache, docAccessFilter);
                collection.addAll(coll);
            }
            return collection;
        }
    }

    /**
     * Same as the per-group merge, but over every archived document and every open file, stored
     * under ALL_GROUPS_GID.
     */
    public List<PdfDocumentArchived> getDocumentsMerged(List<Issue> openFiles, boolean forceNoCache, DocAccessFilter docAccessFilter) {
        synchronized (this) {
            if (forceNoCache) {
                mMergedCache.remove(ALL_GROUPS_GID);
            } else if (mMergedCache.contains(ALL_GROUPS_GID)) {
                return mMergedCache.get(ALL_GROUPS_GID);
            }

            Vector<Issue> unmergedAll = new Vector<Issue>();
            if(docAccessFilter == null) {
                unmergedAll.addAll(mDocs);
                unmergedAll.addAll(openFiles);
            } else {
                for (Issue d : mDocs) {
                    if (docAccessFilter.hasDocAccess(d))
                        unmergedAll.add(d);
                }

                for (Issue d : openFiles) {
                    if (docAccessFilter.hasDocAccess(d))
                        unmergedAll.add(d);
                }
            }

            List<PdfDocumentArchived> retMerged = mergeDocs(unmergedAll);

            mMergedCache.put(ALL_GROUPS_GID, retMerged);

            return retMerged;
        }
    }

    /**
     * Like the per-group merge, but hidden documents are also left out. A null group means every
     * group, and that result is neither read from nor written to the cache.
     */
    public List<PdfDocumentArchived> getDocumentsMergedWithDocVisibility(Group group, List<Issue> openFiles, boolean forceNoCache, DocAccessFilter docAccessFilter) {
        synchronized (this) {
            if (group != null) {
                if (forceNoCache) {
                    mMergedCache.remove(group.getGroupId());
                } else if (mMergedCache.contains(group.getGroupId())) {
                    return mMergedCache.get(group.getGroupId());
                }
            }

            List<Issue> unmergedAll = new ArrayList<Issue>();

            if(docAccessFilter == null) {
                for (Issue d : mDocs) {
                    if ((group == null || d.getGroupId() == group.getGroupId()) && isDocumentVisible(d)) {
                        unmergedAll.add(d);
                    }
                }

                for (Issue d : openFiles) {
                    if ((group == null || d.getGroupId() == group.getGroupId()) && isDocumentVisible(d)) {
                        unmergedAll.add(d);
                    }
                }
            } else {
                for (Issue d : mDocs) {
                    if ((group == null || d.getGroupId() == group.getGroupId()) && isDocumentVisible(d) && docAccessFilter.hasDocAccess(d)) {
                        unmergedAll.add(d);
                    }
                }

                for (Issue d : openFiles) {
                    if ((group == null || d.getGroupId() == group.getGroupId()) && isDocumentVisible(d) && docAccessFilter.hasDocAccess(d)) {
                        unmergedAll.add(d);
                    }
                }
            }

            List<PdfDocumentArchived> retMerged = mergeDocs(unmergedAll);

            if (group != null) {
                mMergedCache.put(group.getGroupId(), retMerged);
            }

            return retMerged;
        }
    }

    /**
     * Merges visible documents, keeping the order of the given open files
     * 
     * @param group
     * @param openFiles
     * @param forceNoCache
     * @param docAccessFilter
     * @return
     */
    public List<PdfDocumentArchived> getDocumentsMergedWithDocVisibilityAndJsonOrder(Group group, List<Issue> openFiles, boolean forceNoCache, DocAccessFilter docAccessFilter) {
        synchronized (this) {
            if (group != null) {
                if (forceNoCache) {
                    mMergedCache.remove(group.getGroupId());
                } else if (mMergedCache.contains(group.getGroupId())) {
                    return mMergedCache.get(group.getGroupId());
                }
            }

            // Archived documents keyed by id, so that each open file can find its stored copy by
            // lookup; if two archived documents shared an id, the later one would overwrite the
            // earlier.
            SparseArray<Issue> unmergedAll = new SparseArray<Issue>();

            // Open files kept in the caller's order, which sets the order of the result.
            List<Issue> openFilesList = new ArrayList<Issue>();


            if(docAccessFilter == null) {
                for (Issue d : mDocs) {
                    if ((group == null || d.getGroupId() == group.getGroupId()) && isDocumentVisible(d)) {
                    	unmergedAll.put(d.getId(), d);
                    }
                }

                for (Issue d : openFiles) {
                    if ((group == null || d.getGroupId() == group.getGroupId()) && isDocumentVisible(d)) {
                    	openFilesList.add(d);
                    }
                }
            } else {
                for (Issue d : mDocs) {
                    if ((group == null || d.getGroupId() == group.getGroupId()) && isDocumentVisible(d) && docAccessFilter.hasDocAccess(d)) {
                        unmergedAll.put(d.getId(), d);
                    }
                }

                for (Issue d : openFiles) {
                    if ((group == null || d.getGroupId() == group.getGroupId()) && isDocumentVisible(d) && docAccessFilter.hasDocAccess(d)) {
                    	openFilesList.add(d);
                    }
                }
            }

            // Gives the open files in the given order, each paired with its archived copy if there
            // is one, followed by archived documents that no open file matched, sorted by issue
            // id.
            List<PdfDocumentArchived> retMerged = mergeDocs(openFilesList, unmergedAll);

            if (group != null) {
                mMergedCache.put(group.getGroupId(), retMerged);
            }

            return retMerged;
        }
    }

    public boolean hasDocument(Issue doc) {
        synchronized (this) {
            if (doc != null) {

                // Membership is by id only, so a different Issue object with the same id counts as
                // archived.
                return mDocsIdSet.contains(doc.getId());

            }
            return false;
        }
    }

    public boolean hasDocumentById(int id) {
        synchronized (this) {
            return mDocsIdSet.contains(id);
        }
    }


    /**
     * Visibility is by id, so a hidden id also hides any open file with that id.
     */
    public boolean isDocumentVisible(Issue doc) {
        return !mInvisibleDocIdsSet.contains(doc.getId());
    }

    @Override
    public boolean isGroupVisible(Group g) {
        return !mInvisibleGroupIdsSet.contains(g.getGroupId());
    }

    @Override
    public boolean isSubGroupVisible(Group g) {
        // Subgroup visibility is read from the negated group id in the same set as groups.
        return !mInvisibleGroupIdsSet.contains(-g.getGroupId());
    }


    /**
     * Reads the storage, falling back to the legacy location when the superclass load fails; if
     * the fallback fails too, false is returned and nothing else is read. Errors in the two
     * hidden-id blocks are swallowed, leaving those sets as far as they were read. A missing
     * document block still returns true; a failure while reading documents returns false.
     */
    @Override
    public boolean load() {
        synchronized (this) {
            boolean successOrNotStored = true;

            boolean superLoad = super.load();
            if (!superLoad) {
                // Load from the old storage location
                byte[] oldBin = DataMigration20160914.get().loadOldArchiveModelCryptedStorage();
                successOrNotStored = loadFrom(oldBin);
            }

            if (successOrNotStored) {
                /** [LOAD] remove all caches after loading */
                destroyAllCache();

                /** [LOAD] load stored archived data... */
                mDocs.clear();

                mInvisibleGroupIdsSet.clear();
                try {
                    byte[] invisibleGroupIdsBin = getBin(INVISIBLE_PDFGROUPS_SET_ID);
                    DataInputStream dataReader = new DataInputStream(new ByteArrayInputStream(invisibleGroupIdsBin));
                    // Block layout: an int count followed by that many int ids, the same layout
                    // save writes.
                    int invisibleGroups = dataReader.readInt();
                    for (int i = 0; i < invisibleGroups; i++) {
                        int pdfGroupId = dataReader.readInt();
                        mInvisibleGroupIdsSet.add(pdfGroupId);
                    }
                } catch (Throwable e) {
                }

                try {
                    byte[] invisibleDocsBin = getBin(INVISIBLE_PDFDOCUMENTS_SET_ID);
                    DataInputStream dataReader = new DataInputStream(new ByteArrayInputStream(invisibleDocsBin));
                    int invisibleDocumentCount = dataReader.readInt();
                    for (int i = 0; i < invisibleDocumentCount; i++) {
                        int pdfInvisibleDocId = dataReader.readInt();
                        mInvisibleDocIdsSet.add(pdfInvisibleDocId);
                    }
                } catch (Throwable e) {
                }

                byte[] docsBin = getBin(DOC_SET_ID);
                if (docsBin != null) {
                    DataInputStream dataReader = new DataInputStream(new ByteArrayInputStream(docsBin));
                    try {
                        // An int count followed by each Issue in its own serialized form, matching
                        // the loop in save; the read order restores the saved release-date order.
                        int pdfDocCount = dataReader.readInt();
                        for (int i = 0; i < pdfDocCount; i++) {
                            Issue doc = Issue.deserialize(dataReader);
                            mDocs.add(doc);
                            mDocsIdSet.add(doc.getId());
                        }
                        return true;
                    } catch (Throwable e) {
                        return false;
                    }
                }

            }
            return successOrNotStored;
        }
    }

    /**
     * load archive issues from stored data
     */
    public void loadData(){
        synchronized (this) {
            // Only the first call creates the list and loads; later calls do nothing, so a reload
            // must call load directly.
            if (mDocs == null) {
                mDocs = new Vector<Issue>();

                load();
            }
        }
    }

    /**
     * Sorts the docs by issue id and merges each pair of docs with the same id
     * into one PdfDocumentArchived
     */
    public List<PdfDocumentArchived> mergeDocs(List<Issue> unmerged) {
        // Sorts the caller's list in place, so equal ids sit next to each other, then pairs
        // neighbours with the same id. Examples: ids 3,3,5 give a pair for 3 then 5 alone; ids
        // 4,4,4 give one pair and a single 4. The archived and open copies of a document are
        // expected to form a pair.
        Collections.sort(unmerged, Sort.Issues.BY_ISSUE_ID);

        Vector<PdfDocumentArchived> retMerged = new Vector<PdfDocumentArchived>();
        Iterator<Issue> iter = unmerged.iterator();

        if(iter.hasNext()) {
            Issue prev = iter.next();
            while(iter.hasNext()) {
                Issue next = iter.next();

                if(prev.getId() == next.getId()) {
                    retMerged.add(new PdfDocumentArchived(prev, next));
                    // Both members of a pair are used up, so the next element starts a new
                    // comparison; null means the list ended right after the pair and nothing is
                    // left to add.
                    prev = iter.hasNext() ? iter.next() : null;
                } else {
                    retMerged.add(new PdfDocumentArchived(prev));
                    prev = next;
                }

            }

            if(prev != null) {
                retMerged.add(new PdfDocumentArchived(prev));
            }
        }

        return retMerged;
    }

    /**
     * Merge with json order
     * @param unmerged
     * @param unmergedAll
     * @return
     */
    public List<PdfDocumentArchived> mergeDocs(List<Issue> unmerged, SparseArray<Issue> unmergedAll) {

        // Mutates unmergedAll: each archived document that pairs with an open file is removed from
        // it, so afterwards it holds only the unmatched ones.
        List<PdfDocumentArchived> retMerged = new ArrayList<PdfDocumentArchived>(unmerged.size());

        for (int inc = 0; inc < unmerged.size(); inc++){
            Issue prev = unmerged.get(inc);

            // search for object
            Issue next = unmergedAll.get(prev.getId());

            // An open file with no archived copy of the same id is added alone.
            if (next == null) {
                retMerged.add(new PdfDocumentArchived(prev));
            } else {
                retMerged.add(new PdfDocumentArchived(prev, next));

                // remove next item from unmerged all to not handle them twice
                unmergedAll.remove(next.getId());
            }

        }

        // finish adding remaining archived or online items
        if (unmergedAll.size() > 0){
            // Leftover archived documents are wrapped and sorted by issue id; with a single
            // leftover the sort is skipped.
            if (unmergedAll.size() > 1){
                // add remaining items in issue id order
                List<PdfDocumentArchived> adding = new ArrayList<PdfDocumentArchived>(unmergedAll.size());
                for (int inc = 0; inc < unmergedAll.size(); inc++){
                    adding.add(new PdfDocumentArchived(unmergedAll.valueAt(inc)));
                }

                Collections.sort(adding, Sort.Issues.BY_ISSUE_ID);
                retMerged.addAll(adding);

            }else{
                retMerged.add(new PdfDocumentArchived(unmergedAll.valueAt(0)));
            }
        }

        return retMerged;
    }

    /**
     * Saves right away when the document is removed. Returns true only if the id was archived and
     * its entry was found in the list.
     */
    public boolean removeDocument(Issue doc) {
        synchronized (this) {
            if (hasDocument(doc)) {
                destroyAllCache();
                mDocsIdSet.remove(doc.getId());
                for (int i = 0; i < mDocs.size(); i++) {
                    if (mDocs.get(i).getId() == doc.getId()) {
                        mDocs.removeElementAt(i);
                        save();
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
    }

    /**
     * An empty collection returns false without saving. Ids that are not archived are simply
     * skipped, and the result is the result of save.
     */
    public boolean removeDocuments(Collection<Issue> docs) {
        synchronized (this) {
            if (docs.isEmpty()) {
                return false;
            }
            destroyAllCache();
            for (Issue doc : docs) {
                int docId = doc.getId();
                mDocsIdSet.remove(docId);

                for (Iterator<Issue> archiveIter = mDocs.iterator(); archiveIter.hasNext(); ) {
                    Issue archival = archiveIter.next();
                    if (archival.getId() == docId) {
                        archiveIter.remove();
                        // break. current docId can only occur once
                        break;
                    }
                }
            }

            return save();
        }
    }

    /**
     * Clears slot 4, writes the hidden group ids, the hidden document ids and the document list
     * into their slots, then persists through the superclass. Errors in the two id blocks are
     * ignored; an error in the document block returns false before the superclass save.
     */
    @Override
    public boolean save() {
        synchronized (this) {
            if (isSetBin(DOWNLOAD_REPORTS_SET_ID)) {
                unsetBin(DOWNLOAD_REPORTS_SET_ID);
            }


            /** [SAVE] save invisible PDF Groups Set */
            try {
                ByteArrayOutputStream byteWriter = new ByteArrayOutputStream();
                DataOutputStream dataWriter = new DataOutputStream(byteWriter);
                dataWriter.writeInt(mInvisibleGroupIdsSet.size());
                for (Integer pdfInvisibleGroupId : mInvisibleGroupIdsSet) {
                    dataWriter.writeInt(pdfInvisibleGroupId);
                }
                setBin(INVISIBLE_PDFGROUPS_SET_ID, byteWriter.toByteArray());
            } catch (Throwable e) {
            }


            /** [SAVE] save invisible PDF Doc Ids Set */
            try {
                ByteArrayOutputStream byteWriter = new ByteArrayOutputStream();
                DataOutputStream dataWriter = new DataOutputStream(byteWriter);
                dataWriter.writeInt(mInvisibleDocIdsSet.size());
                for (Integer pdfInvisibleDocId : mInvisibleDocIdsSet) {
                    dataWriter.writeInt(pdfInvisibleDocId);
                }
                setBin(INVISIBLE_PDFDOCUMENTS_SET_ID, byteWriter.toByteArray());
            } catch (Throwable e) {
            }


            /** [SAVE] save archived data */
            try {
                ByteArrayOutputStream byteWriter = new ByteArrayOutputStream();
                DataOutputStream dataWriter = new DataOutputStream(byteWriter);
                // An int count followed by each document serialized in list order, the layout load
                // reads back.
                dataWriter.writeInt(mDocs.size());
                for (int i = 0; i < mDocs.size(); i++) {
                    mDocs.get(i).serialize(dataWriter);
                }
                setBin(DOC_SET_ID, byteWriter.toByteArray());
            } catch (Throwable e) {
                return false;
            }

            return super.save();
        }
    }

    /**
     * Saves only when some document was hidden and save is true; otherwise the cleared set lasts
     * until the next load.
     */
    public void setAllDocsVisible(boolean save) {
        boolean requireSave = !mInvisibleDocIdsSet.isEmpty();

        mInvisibleDocIdsSet.clear();

        if (requireSave && save) {
            save();
        }
    }

    public void setAllGroupsVisible(boolean save) {
        boolean requireSave = !mInvisibleGroupIdsSet.isEmpty();

        mInvisibleGroupIdsSet.clear();

        if (requireSave && save) {
            save();
        }
    }

    /**
     * Changes only memory; the caller must call save for it to last, and no cache is cleared.
     */
    public void setDocVisibility(Issue doc, boolean visible) {
        if (visible) {
            mInvisibleDocIdsSet.remove(doc.getId());
        } else {
            mInvisibleDocIdsSet.add(doc.getId());
        }
    }

    public void setDocsVisibility(Collection<Issue> docs, boolean visible) {
        for (Issue doc : docs) {
            if (visible) {
                mInvisibleDocIdsSet.remove(doc.getId());
            } else {
                mInvisibleDocIdsSet.add(doc.getId());
            }
        }
    }

    public void setGroupVisibility(Group group, boolean visible) {
        if (visible) {
            mInvisibleGroupIdsSet.remove(group.getGroupId());
        } else {
            mInvisibleGroupIdsSet.add(group.getGroupId());
        }
    }

    /**
     * Acts only if the group itself was hidden. It then clears the group's own subgroup flag; the
     * subgroups' negated ids are cleared and state is saved only when save is true and the group
     * has a subgroup list.
     */
    public void setGroupVisible(Group g, boolean save){
        if(mInvisibleGroupIdsSet.remove(g.getGroupId())){
            mInvisibleGroupIdsSet.remove(-g.getGroupId());
            List<Group> subgroups = g.getSubGroups();
            if(subgroups != null && save){
                for(Group subgroup : subgroups){
                    mInvisibleGroupIdsSet.remove(-subgroup.getGroupId());
                }
                save();
            }
        }
    }

    /**
     * Stores the negated group id, which isSubGroupVisible reads.
     */
    public void setSubGroupVisibility(Group group, boolean visible) {
        if (visible) {
            mInvisibleGroupIdsSet.remove(-group.getGroupId());
        } else {
            mInvisibleGroupIdsSet.add(-group.getGroupId());
        }
    }


}
