/*
 * Keeps reading and reading-progress bookmarks in cloud storage, either as key-value entries or as
 * cloud files, and answers queries about them. Keys are built from the format constants below, so
 * writers and readers must agree on each layout. Read paths ask CloudManager for every value and
 * file and turn each into a CloudBookmark through the factory. They keep only bookmarks whose
 * issue and group resolve, and sort them newest first. Every call except synchronize returns an
 * empty or default result while CloudManager is not initialized. Cloud manager events are
 * forwarded to listeners as EV_CLOUD_BOOKMARKS_UPDATED.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.cloud.CloudFile;
import com.obnomex.p4p.cloud.CloudKV;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.cloud.CloudSync;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.bookmarks.Bookmark;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Management class for Cloud-based Bookmarks
 */
@SuppressWarnings({"unused", "WeakerAccess", "DanglingJavadoc"})
public class CloudBookmarksManager implements EvReceiver {

    // Event name posted by fireBookmarksUpdatedEvent, with this manager as the argument.
    public static final String EV_CLOUD_BOOKMARKS_UPDATED = "evCloudBookmarksUpdated";

    // Prefix of page-bookmark keys; getBookmarksForPdf matches on it followed by the issue id and
    // an underscore.
    public static final String BOOKMARK_KEY_PREFFIX = "bmp_";
    /**
     * Format: "bmp_%1$s_%2$s"
     * 1) issueId
     * 2) rawpageNo
     */
    public static final String BOOKMARK_KEY_FORMAT = BOOKMARK_KEY_PREFFIX + "%1$s_%2$s";

    // Prefix of last-read-page keys, one per issue, whose value is a 1-based page number.
    public static final String LAST_READ_PAGE_KEY_PREFFIX = "lrp_";
    /**
     * Format: "lrp_%1$s"
     * 1) issueId
     */
    public static final String LAST_READ_PAGE_KEY_FORMAT = LAST_READ_PAGE_KEY_PREFFIX + "%1$s";
    /**
     * Special key for storing "last read pdfId"
     */
    public static final String LAST_READ_PDF_KEY = "lrpdf";

    // Prefix of audio/video bookmark keys; getBookmarksForPdf finds them by this prefix plus an
    // "_issueId_" infix.
    public static final String AV_BOOKMARK_KEY_PREFFIX = "av_";
    /**
     * Format: "av_%1$s_%2$s_%3$s"
     * 1) groupId
     * 2) issueId
     * 3) articleId
     */
    public static final String AV_BOOKMARK_KEY_FORMAT = AV_BOOKMARK_KEY_PREFFIX + "%1$s_%2$s_%3$s";

    public static final String TAG = "P4PLib2";

    public static final String KEY_GROUP_ID = "cbPdfGroupId";
    public static final String KEY_ISSUE_ID = "cbPdfId";
    public static final String KEY_RAW_PAGE_NUMBER = "cbRawPageNo";
    public static final String KEY_ARTICLE_ID = "cbArticleId";
    public static final String KEY_TIMESTAMP = "cbTimestamp";
    public static final String KEY_CLOUDKV = "cbCloudKV";
    public static final String KEY_CLOUD_FILE = "cbCloudFile";
    public static final String KEY_PLATFORM = "cbPlatform";
    public static final String KEY_RELEASE_DATE = "cbReleaseDate";
    public static final String KEY_TYPE = "cbType";
    public static final String KEY_REQUIRE_PDF = "cbRequirePdf";

    // Metadata names read from cloud files: Issueid matches files to an issue in
    // getBookmarksForPdf, and Type filters file-ready events in uiEvent.
    public static final String META_KEY_GROUP_ID = "Groupid";
    public static final String META_KEY_ISSUE_ID = "Issueid";
    public static final String META_KEY_PAGE_ID = "Pageid";
    public static final String META_KEY_ARTICLE_ID = "Articleid";
    public static final String META_KEY_TIMESTAMP = "Timestamp";
    public static final String META_KEY_PLATFORM = "Platform";
    public static final String META_KEY_TYPE = "Type";
    public static final String META_KEY_REQUIRE_PDF = "Requireissue";

    // Stays null until init runs, so get() returns null before then; each init replaces it.
    private static CloudBookmarksManager mSingleton;
    // Read on every use, so a factory set through setFactory affects bookmark creation and
    // timestamps at once, and the instance type from the next init.
    private static CloudBookmarksManagerFactory mFactory = new CloudBookmarksManagerFactory();

    protected CloudBookmarksManager() {
    }

    public static CloudBookmarksManager get() {
        return mSingleton;
    }

    public static CloudBookmarksManagerFactory getFactory() {
        return mFactory;
    }

    // Shuts down any previous instance first, then builds the in-process manager in the app's main
    // process and the service-backed one in other processes.
    public static void init() {
        App a = App.get();

        if (mSingleton != null) {
            mSingleton.shutdown();
        }

        if (App.get().isInAppMainProcess()) {
            mSingleton = mFactory.createCloudBookmarksManagerInstance(a);
        } else {
            mSingleton = mFactory.createCloudBookmarksManagerViaServiceInstance(a);
        }

    }

    // Takes effect for the instance type only when init is called after it.
    public static void setFactory(CloudBookmarksManagerFactory factory) {
        CloudBookmarksManager.mFactory = factory;
    }

    protected void fireBookmarksUpdatedEvent() {
        EV.post(EV_CLOUD_BOOKMARKS_UPDATED, this);
    }

    // Returns true when at least one of the bookmark's file or key-value entry was handed to
    // CloudManager, false when both are null or CloudManager is not initialized.
    public boolean addBookmark(CloudBookmark bookmark) {
        boolean ret = false;

        if (!CloudManager.isInitialized()) return false;

        if (bookmark.getCloudFile() != null) {
            CloudManager.get().putFile(bookmark.getCloudFile());
            ret = true;
        }

        if (bookmark.getCloudKV() != null) {
            CloudManager.get().putKV(bookmark.getCloudKV());
            ret = true;
        }

        return ret;
    }

    @SuppressWarnings("SameParameterValue")
    public List<CloudBookmark> getAllBookmarks(boolean downloadedOnly) {
        List<CloudBookmark> ret = new ArrayList<CloudBookmark>();

        if (!CloudManager.isInitialized()) return ret;

        try {
            for (CloudKV kv : CloudManager.get().getValues()) {
                CloudBookmark cloudBookmark = mFactory.createCloudBookmark(kv);
                // Bookmarks that the factory cannot build, or whose issue or group cannot be
                // resolved, are dropped silently.
                if (cloudBookmark != null
                        && cloudBookmark.getIssue() != null
                        && cloudBookmark.getIssue().getGroup() != null) {
                    if (downloadedOnly) {
                        if (cloudBookmark.isPdfDownloaded()) {
                            ret.add(cloudBookmark);
                        }
                    } else {
                        ret.add(cloudBookmark);
                    }
                }
            }

            for (CloudFile file : CloudManager.get().getFiles()) {
                CloudBookmark cloudBookmark = mFactory.createCloudBookmark(file);
                if (cloudBookmark != null
                        && cloudBookmark.getIssue() != null
                        && cloudBookmark.getIssue().getGroup() != null) {
                    if (downloadedOnly) {
                        if (cloudBookmark.isPdfDownloaded()) {
                            ret.add(cloudBookmark);
                        }
                    } else {
                        ret.add(cloudBookmark);
                    }
                }
            }

            // Sorting uses the comparator by latest timestamp, so the newest bookmark comes first.
            if (ret.size() > 1) {
                Collections.sort(ret, CloudBookmark.getComparatorByLatestTimestamp());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }


        return ret;
    }

    // Looks the id up as a value key first and as a file name second, so a key-value entry wins
    // when both exist; the result may still be null if the factory cannot build a bookmark.
    public CloudBookmark getBookmarkById(String bookmarkId) {

        if (!CloudManager.isInitialized()) return null;

        try {
            CloudKV kv = CloudManager.get().getValue(bookmarkId);
            if (kv != null) {
                CloudBookmark cloudBookmark = mFactory.createCloudBookmark(kv);
                return cloudBookmark;
            }
            CloudFile file = CloudManager.get().getFileByName(bookmarkId);
            if (file != null) {
                CloudBookmark cloudBookmark = mFactory.createCloudBookmark(file);
                return cloudBookmark;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    // Groups getAllBookmarks by issue id; within each list the newest-first order of the full list
    // is kept.
    public SparseArray<List<CloudBookmark>> getBookmarksByPdf(boolean downloadedOnly) {
        SparseArray<List<CloudBookmark>> ret = new SparseArray<>();

        List<CloudBookmark> all = getAllBookmarks(downloadedOnly);

        for (CloudBookmark b : all) {
            List<CloudBookmark> bms = ret.get(b.getIssueId());
            if (bms == null) {
                bms = new ArrayList<CloudBookmark>();
                ret.put(b.getIssueId(), bms);
            }

            bms.add(b);
        }

        return ret;
    }

    // Gathers one issue's bookmarks directly from the raw keys and file metadata instead of
    // building every bookmark first. For issue 12, "bmp_12_3" matches, while "bmp_123_3" does not
    // because of the trailing underscore.
    public List<CloudBookmark> getBookmarksForPdf(int issueId) {
        List<CloudBookmark> ret = new ArrayList<CloudBookmark>();

        if (!CloudManager.isInitialized()) return ret;

        try {
            String strIssueId = Integer.toString(issueId);

            // A trailing underscore is added here, so this prefix is "bmp_" followed by the
            // issue id and "_", e.g. "bmp_12_".
            String bmPrivixBm = BOOKMARK_KEY_PREFFIX + strIssueId + "_";
            String bmPrefixAv = AV_BOOKMARK_KEY_PREFFIX;
            // Underscores on both sides keep issue 12 from matching a key such as "av_5_123_x";
            // "av_5_12_x" contains "_12_" and matches.
            String avInfix = "_" + strIssueId + "_";

            for (CloudKV kv : CloudManager.get().getValues()) {

                if (kv.key().startsWith(bmPrivixBm)) {
                    CloudBookmark cloudBookmark = mFactory.createCloudBookmark(kv);
                    if (cloudBookmark != null
                            && cloudBookmark.getIssue() != null
                            && cloudBookmark.getIssue().getGroup() != null) {
                        ret.add(cloudBookmark);
                    }
                } else if (kv.key().startsWith(bmPrefixAv) && kv.key().contains(avInfix)) {
                    CloudBookmark cloudBookmark = mFactory.createCloudBookmark(kv);
                    if (cloudBookmark != null
                            && cloudBookmark.getIssue() != null
                            && cloudBookmark.getIssue().getGroup() != null) {
                        ret.add(cloudBookmark);
                    }
                }

            }

            for (CloudFile file : CloudManager.get().getFiles()) {
                // Files without Issueid metadata yield "-1", which equals strIssueId only when
                // issueId is -1.
                if (strIssueId.equals(file.getMeta(META_KEY_ISSUE_ID, "-1"))) {
                    CloudBookmark cloudBookmark = mFactory.createCloudBookmark(file);
                    if (cloudBookmark != null
                            && cloudBookmark.getIssue() != null
                            && cloudBookmark.getIssue().getGroup() != null) {
                        ret.add(cloudBookmark);
                    }
                }

            }

            if (ret.size() > 1) {
                Collections.sort(ret, CloudBookmark.getComparatorByLatestTimestamp());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return ret;
    }

    // Returns the raw key-value entries whose key starts with the given prefix, without turning
    // them into CloudBookmark objects.
    public List<CloudKV> getCustomKVBookmarks(String key) {
        List<CloudKV> ret = new ArrayList<>();

        if (!CloudManager.isInitialized()) return ret;

        try {
            for (CloudKV cc : CloudManager.get().getValues()) {
                if (cc != null && cc.key().startsWith(key)) {
                    ret.add(cc);
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "getCustomKVBookmarks", e);
        }

        return ret;
    }

    // Turns the stored 1-based page number back into a 0-based raw index. It returns -1 when no
    // entry exists, and 0 when CloudManager is not initialized or the value cannot be parsed.
    public int getLastReadRawPageIdx(int issueId) {

        if (!CloudManager.isInitialized()) return 0;

        int ret;

        try {
            // For issue 12 the key is "lrp_12".
            String key = String.format(LAST_READ_PAGE_KEY_FORMAT, Integer.valueOf(issueId));
            CloudKV kv = CloudManager.get().getValue(key);

            if (kv == null) {
                return -1;
            }

            ret = Integer.parseInt(kv.val());
        } catch (Throwable e) {
            Log.e(TAG, "getLastReadPage", e);
            return 0;
        }


        // A stored "5" gives index 4 and a stored "1" gives 0; a stored "0" gives -1, the same as
        // a missing entry.
        return ret == 1 ? 0 : ret - 1;
    }

    /**
     * Bookmark Accessors
     */

    public boolean hasArticleBookmark(int issueId, String articleId) {

        // Scans every bookmark, including those whose PDF is not downloaded, for a text-article
        // bookmark with both the issue id and the article id.
        List<CloudBookmark> all = getAllBookmarks(false);

        if (all == null) return false;

        for (int i = 0; i < all.size(); i++) {
            CloudBookmark b = all.get(i);

            if (b.getType() == Bookmark.TYPE.TEXT_ARTICLE) {
                if (b.getIssueId() == issueId && b.getArticleId().equals(articleId)) return true;
            }

        }

        return false;
    }

    // Same scan as the overload above, but an article bookmark of any issue counts.
    public boolean hasArticleBookmark(String articleId) {

        List<CloudBookmark> all = getAllBookmarks(false);

        if (all == null) return false;

        for (int i = 0; i < all.size(); i++) {
            CloudBookmark b = all.get(i);

            if (b.getType() == Bookmark.TYPE.TEXT_ARTICLE) {
                if (b.getArticleId().equals(articleId)) return true;
            }

        }

        return false;
    }

    // Checks one key directly; a deleted entry counts as absent. Group 5, issue 12, article "a1"
    // gives "av_5_12_a1".
    public boolean hasAvBookmark(int groupId, int issueId, String articleId) {

        if (!CloudManager.isInitialized()) return false;

        try {
            String key = String.format(AV_BOOKMARK_KEY_FORMAT, Integer.valueOf(groupId), Integer.valueOf(issueId), articleId);
            CloudKV kv = CloudManager.get().getValue(key);

            return kv != null && !kv.isDeleted();
        } catch (Throwable e) {
            Log.e(TAG, "hasAvBookmark", e);
        }

        return false;
    }

    // The 0-based raw index is stored as a 1-based page number, so issue 12, raw index 0 looks up
    // "bmp_12_1"; a deleted entry counts as absent.
    public boolean hasBookmark(int issueId, int rawPageIdx) {

        if (!CloudManager.isInitialized()) return false;

        int pageNumber = rawPageIdx + 1;

        try {
            String key = String.format(BOOKMARK_KEY_FORMAT, Integer.valueOf(issueId), Integer.valueOf(pageNumber));
            CloudKV kv = CloudManager.get().getValue(key);

            return kv != null && !kv.isDeleted();
        } catch (Throwable e) {
            Log.e(TAG, "hasBookmark", e);
        }

        return false;
    }

    // Checks an arbitrary key; a deleted entry counts as absent.
    public boolean hasCustomKVBookmark(String key) {

        if (!CloudManager.isInitialized()) return false;

        try {
            CloudKV kv = CloudManager.get().getValue(key);

            return kv != null && !kv.isDeleted();
        } catch (Throwable e) {
            Log.e(TAG, "hasCustomKV", e);
        }

        return false;
    }

    // Deletes every bookmark of the issue, both key-value and file based; any failure is ignored
    // without logging.
    public void removeAllForPdf(int pdfId) {
        if (!CloudManager.isInitialized()) return;

        try {
            List<CloudBookmark> all = getAllBookmarks(false);
            for (int i = 0; i < all.size(); i++) {
                CloudBookmark b = all.get(i);

                if (b.getIssueId() == pdfId) {
                    removeBookmark(b);
                }

            }
        } catch (Throwable e) {
        }

    }

    // Deletes both backing entries when present, so a bookmark held as a file and a value is fully
    // removed.
    public void removeBookmark(CloudBookmark bookmark) {

        if (!CloudManager.isInitialized()) return;

        if (bookmark.mCloudKV != null) {
            bookmark.mCloudKV.delete();
        }
        if (bookmark.mCloudFile != null) {
            bookmark.mCloudFile.delete();
        }

    }

    // Writes the bookmark data to its cloud file's local path before addBookmark hands the file to
    // CloudManager, so the content exists when it is put. The factory must return a bookmark with
    // a cloud file. The write happens even when CloudManager is not initialized, in which case
    // false is returned.
    public boolean setArticleBookmark(int groupId, int issueId, Date releaseDate, int pageNr, String articleId,
                                      String platform) {
        CloudBookmark bookmark = getFactory().createCloudBookmarkArticle(platform, groupId, issueId, releaseDate, pageNr, articleId);

        String path = bookmark.getCloudFile().getFile().getAbsolutePath();

        bookmark.saveDataToPath(path);
        return addBookmark(bookmark);
    }

    // Stores the factory timestamp as a decimal string under the audio/video key built like in
    // hasAvBookmark.
    public void setAvBookmark(int groupId, int issueId, String articleId) {

        if (!CloudManager.isInitialized()) return;

        try {
            String key = String.format(AV_BOOKMARK_KEY_FORMAT, Integer.valueOf(groupId), Integer.valueOf(issueId), articleId);
            CloudManager.get().putKV(key, Long.toString(mFactory.getTimestamp()));
        } catch (Throwable e) {
            Log.e(TAG, "setAvBookmark", e);
        }

    }

    // Stores the factory timestamp under the page-bookmark key; the 0-based raw index is shifted
    // to a 1-based page number, as in hasBookmark.
    public void setBookmark(int issueId, int groupId, Date releaseDate, int rawPageIdx) {

        if (!CloudManager.isInitialized()) return;

        int pageNumber = rawPageIdx + 1;

        try {
            String key = String.format(BOOKMARK_KEY_FORMAT, Integer.valueOf(issueId), Integer.valueOf(pageNumber));
            CloudManager.get().putKV(key, Long.toString(mFactory.getTimestamp()));
        } catch (Throwable e) {
            Log.e(TAG, "setBookmark", e);
        }

    }

    // A null value is replaced by the factory timestamp, so the key always carries a value.
    public void setCustomKVBookmark(String key, @Nullable String value) {

        if (!CloudManager.isInitialized()) return;

        try {
            if (value == null) {
                value = Long.toString(getFactory().getTimestamp());
            }
            CloudManager.get().putKV(key, value);
        } catch (Throwable e) {
            Log.e(TAG, "setCustomKVBookmark", e);
        }

    }

    // Raw index 4 of issue 12 is stored as "5" under "lrp_12"; getLastReadRawPageIdx reverses the
    // shift.
    public void setLastReadPage(int issueId, int rawPageIdx) {

        if (!CloudManager.isInitialized()) return;

        int pageNumber = rawPageIdx + 1;

        try {
            String key = String.format(LAST_READ_PAGE_KEY_FORMAT, Integer.valueOf(issueId));
            CloudManager.get().putKV(key, Integer.toString(pageNumber));
        } catch (Throwable e) {
            Log.e(TAG, "setLastReadPage", e);
        }

    }

    // Checks the static singleton rather than this instance and unbinds its service connection
    // when it is the service-backed kind; unbind failures are ignored. init calls it before
    // replacing the singleton.
    public void shutdown() {

        if (mSingleton instanceof CloudBookmarksManagerViaService) {
            try {
                App.get().unbindService(((CloudBookmarksManagerViaService) mSingleton).mServiceConn);
            } catch (Throwable e) {

            }

        }

    }

    // Only checks that CloudManager.get() is non-null, not isInitialized, before asking it to save
    // and update.
    public void synchronize() {
        if (CloudManager.get() != null) {
            CloudManager.get().syncSaveAndUpdate();
        }
    }

    @Override
    public boolean uiEvent(String key, Object args) {
        if (key.equals("evCloudManagerInitialized")) {
            fireBookmarksUpdatedEvent();

        } else if (key.equals("evCloudManagerSync")) {
            CloudSync sync = (CloudSync) args;
            // The listeners are refreshed on sync state STATE_CREATED or after values or the file index
            // were downloaded. Other sync updates are ignored.
            if (sync.getState() == CloudSync.STATE_CREATED || sync.valuesDownloaded()
                    || sync.fileIndexDownloaded()) {
                fireBookmarksUpdatedEvent();
            }

        } else if (key.equals("evCloudManagerFileReady")) {
            // Missing Type metadata defaults to "bookmark", so only files tagged "cut_out" or
            // "text_cut" trigger a refresh.
            CloudFile file = (CloudFile) args;
            // filter for bookmarks:
            String type = file.getMeta(CloudBookmarksManager.META_KEY_TYPE, "bookmark");
            if (type.equals("cut_out") || type.equals("text_cut")) {
                fireBookmarksUpdatedEvent();
            }
        }

        return true;
    }

    // Deletes only the first text-article bookmark matching both ids and reports true; later
    // duplicates stay.
    public boolean unsetArticleBookmark(int issueId, String articleId) {

        List<CloudBookmark> all = getAllBookmarks(false);

        if (all == null) return false;

        for (int i = 0; i < all.size(); i++) {
            CloudBookmark b = all.get(i);

            if (b.getType() == Bookmark.TYPE.TEXT_ARTICLE) {
                if (b.getIssueId() == issueId && b.getArticleId().equals(articleId)) {
                    b.delete();
                    return true;
                }
            }

        }

        return false;
    }

    // Like the overload above, but the first matching article in any issue is deleted.
    public boolean unsetArticleBookmark(String articleId) {

        List<CloudBookmark> all = getAllBookmarks(false);

        if (all == null) return false;

        for (int i = 0; i < all.size(); i++) {
            CloudBookmark b = all.get(i);

            if (b.getType() == Bookmark.TYPE.TEXT_ARTICLE) {
                if (b.getArticleId().equals(articleId)) {
                    b.delete();
                    return true;
                }
            }

        }

        return false;
    }

    // A missing key is a no-op; otherwise the entry is marked deleted, which hasAvBookmark then
    // reports as absent.
    public void unsetAvBookmark(int groupId, int issueId, String articleId) {

        if (!CloudManager.isInitialized()) return;

        try {
            String key = String.format(AV_BOOKMARK_KEY_FORMAT, Integer.valueOf(groupId), Integer.valueOf(issueId), articleId);
            CloudKV kv = CloudManager.get().getValue(key);
            if (kv != null) {
                kv.delete();
            }
        } catch (Throwable e) {
            Log.e(TAG, "unsetAvBookmark", e);
        }

    }

    // Uses the same raw-index to 1-based page conversion as setBookmark, so the same arguments
    // address the same key.
    public void unsetBookmark(int issueId, int rawPageIdx) {

        if (!CloudManager.isInitialized()) return;

        int pageNumber = rawPageIdx + 1;

        try {
            String key = String.format(BOOKMARK_KEY_FORMAT, Integer.valueOf(issueId), Integer.valueOf(pageNumber));
            CloudKV kv = CloudManager.get().getValue(key);
            if (kv != null) {
                kv.delete();
            }
        } catch (Throwable e) {
            Log.e(TAG, "unsetBookmark", e);
        }

    }

    // Deletes the entry stored under the exact key, if present; hasCustomKVBookmark then reports
    // it as absent.
    public void unsetCustomKVBookmark(String key) {

        if (!CloudManager.isInitialized()) return;

        try {
            CloudKV kv = CloudManager.get().getValue(key);
            if (kv != null) {
                kv.delete();
            }
        } catch (Throwable e) {
            Log.e(TAG, "unsetCustomKVBookmark", e);
        }

    }

}
