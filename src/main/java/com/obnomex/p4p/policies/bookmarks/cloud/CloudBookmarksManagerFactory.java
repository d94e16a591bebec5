/*
 * Builds CloudBookmark objects from four sources: cloud key-value entries whose key encodes the
 * bookmark, cloud files whose metadata holds it, a JSON form of a bookmark, and fresh user content
 * (a bitmap cut-out, article text or an epub position) that also gets a new cloud file with
 * matching metadata. Parsing methods share one pattern: reject deleted entries, fill ids, resolve
 * the Issue from the PDF places and then the user issues model, and split its release date into
 * calendar fields. Every method that catches returns null on any Throwable after printing the
 * stack trace. It also creates the two manager variants, either registered for cloud manager
 * events or bound to a service.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.obnomex.events.EV;
import com.obnomex.p4p.cloud.CloudFile;
import com.obnomex.p4p.cloud.CloudKV;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.bookmarks.Bookmark;
import com.obnomex.util.DateUtils;
import com.obnomex.util.Parse;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class CloudBookmarksManagerFactory {

    /**
     * Parses an article bookmark from a key-value entry, whose value is read as the timestamp;
     * returns null for deleted entries, keys without the av_ prefix, or malformed keys.
     */
    public CloudBookmark createCloudAvBookmark(CloudKV cl) {
        // kv key is av_GroupId_IssueId_ArticleId

        try {

            if (cl.isDeleted()) return null;

            if (!cl.key().startsWith("av_")) return null;

            CloudBookmark result = new CloudBookmark();

            result.mPlatform = "";
            result.mCloudKV = cl;
            result.mTimestamp = cl.valAsLong(0);

            // Limit 4 keeps underscores inside the article id: av_3_120_a_7 splits into av, 3, 120
            // and a_7.
            String[] items = cl.key().split("_", 4);
            // A key with fewer than four parts can never parse, so the entry is deleted from the
            // cloud store rather than skipped on every pass.
            if (items.length != 4) {
                cl.delete();
                return null;
            }

            // A non-numeric id throws NumberFormatException, caught below, so the entry yields
            // null but is not deleted.
            int groupId = Integer.parseInt(items[1]);
            int issueId = Integer.parseInt(items[2]);
            String articleId = items[3];

            result.mGroupId = groupId;
            result.mIssueId = issueId;
            result.mArticleId = articleId;
            result.mRawPageNo = -1;
            result.mTypeStr = "av_bookmark";
            result.mType = Bookmark.TYPE.AV_BOOKMARK;

            result.mRequirePdfToShow = true;

            // Issue lookup tries the PDF places first and falls back to the user issues model;
            // both may miss, leaving mIssue and the release date unset.
            Issue issue = App.get().getState().getPdfPlaces().findDocumentById(issueId);
            if (issue == null) issue = App.get().getUserIssuesPolicy().getUserIssuesModel().getIssueById(issueId);
            if (issue != null) {
                result.mIssue = issue;
                // When the issue is known, its group id replaces the one parsed from the key.
                result.mGroupId = issue.getGroupId();
                result.mPdfReleaseDate = issue.getReleaseDateFull();
            }

            Calendar c = DateUtils.getCalendar();
            // Without a release date the calendar is set to the epoch, so the year, month and day
            // fields come from the epoch in the calendar's time zone; Calendar.MONTH is
            // zero-based.
            c.setTime(result.mPdfReleaseDate == null ? new Date(0) : result.mPdfReleaseDate);
            result.mYear = c.get(Calendar.YEAR);
            result.mMonth = c.get(Calendar.MONTH);
            result.mDayOfWeek = c.get(Calendar.DAY_OF_WEEK);
            result.mDayOfMonth = c.get(Calendar.DAY_OF_MONTH);

            return result;

        } catch (Throwable t) {

            t.printStackTrace();

        }

        return null;

    }

    /**
     * Parses a file-backed bookmark from its metadata; only the types cut_out, text_cut,
     * text_article and epub_bookmark are handled here, and any other Type goes to
     * createCustomCloudBookmark.
     */
    public CloudBookmark createCloudBookmark(CloudFile cf) {

        try {
            CloudBookmark result = null;


            if (cf.isDeleted()) return null;

            // getMeta falls back to bookmark when Type is absent, which is not in the list below,
            // so such a file takes the custom path.
            String typeValue = cf.getMeta("Type", "bookmark");

            if (typeValue.equals("cut_out")
                    || typeValue.equals("text_cut")
                    || typeValue.equals("text_article")
                    || typeValue.equals("epub_bookmark"))
                result = new CloudBookmark();
            else
                return createCustomCloudBookmark(cf);

            result.parseType(typeValue);
            result.mCloudFile = cf;
            // Missing or unparsable values fall back to timestamp 0, issue id -1 and article id
            // null.
            result.mTimestamp = Parse.longInteger(cf.getMeta("Timestamp", null), 0);
            result.mIssueId = Parse.integer(cf.getMeta("Issueid", null), -1);
            result.mArticleId = cf.getMeta("Articleid", null);

            Issue issue = App.get().getState().getPdfPlaces().findDocumentById(result.mIssueId);
            if (issue == null) {
                issue = App.get().getUserIssuesPolicy().getUserIssuesModel().getIssueById(result.mIssueId);
            }

            if (issue != null) {
                result.mIssue = issue;
                result.mPdfReleaseDate = issue.getReleaseDateFull();
            }

            Calendar c = DateUtils.getCalendar();
            c.setTime(result.mPdfReleaseDate == null ? new Date(0) : result.mPdfReleaseDate);
            result.mYear = c.get(Calendar.YEAR);
            result.mMonth = c.get(Calendar.MONTH);
            result.mDayOfWeek = c.get(Calendar.DAY_OF_WEEK);
            result.mDayOfMonth = c.get(Calendar.DAY_OF_MONTH);

            // Pageid defaults to 1, the value the create methods write for raw page index 0;
            // Requireissue defaults to true and Platform to this device's OS type.
            result.mRawPageNo = Parse.integer(cf.getMeta("Pageid", null), 1);
            result.mGroupId = Parse.integer(cf.getMeta("Groupid", "-1"), -1);
            result.mRequirePdfToShow = Parse.bool(cf.getMeta("Requireissue", "1"), true);
            result.mPlatform = cf.getMeta("Platform", getPlatform());

            return result;

        } catch (Throwable t) {

            t.printStackTrace();

        }

        return null;
    }


    /**
     * Dispatches on key prefix: bmp_ to page bookmarks, av_ to article bookmarks, anything else to
     * the custom hook, which returns null here.
     */
    public CloudBookmark createCloudBookmark(CloudKV cl) {

        try {

            if (cl.isDeleted()) return null;

            if (cl.key().startsWith("bmp_")) return createCloudPageBookmark(cl);
            if (cl.key().startsWith("av_")) return createCloudAvBookmark(cl);

            return createCustomCloudBookmark(cl);

        } catch (Throwable t) {

            t.printStackTrace();

        }

        return null;

    }

    /**
     * Parses a page bookmark whose key is bmp_IssueId_PageId; the group id is only set when the
     * issue is found.
     */
    public CloudBookmark createCloudPageBookmark(CloudKV cl) {
        // kv key is bmp_IssueId_PateId

        try {

            if (cl.isDeleted()) return null;

            if (!cl.key().startsWith("bmp_")) return null;

            CloudBookmark result = new CloudBookmark();

            result.mPlatform = "";
            result.mCloudKV = cl;
            result.mTimestamp = cl.valAsLong(0);

            // No split limit, so a key must have exactly three parts: bmp_120_5 gives issue 120
            // and raw page 5, while bmp_120_5_x has four parts and is deleted.
            String[] items = cl.key().split("_");
            if (items.length != 3) {
                cl.delete();
                return null;
            }

            int issueId = Integer.parseInt(items[1]);
            int pageNo = Integer.parseInt(items[2]);

            result.mIssueId = issueId;
            result.mRawPageNo = pageNo;
            result.mTypeStr = "bookmark";
            result.mType = Bookmark.TYPE.BOOKMARK;

            result.mRequirePdfToShow = true;

            Issue issue = App.get().getState().getPdfPlaces().findDocumentById(issueId);
            if (issue == null) issue = App.get().getUserIssuesPolicy().getUserIssuesModel().getIssueById(issueId);
            if (issue != null) {
                result.mIssue = issue;
                result.mGroupId = issue.getGroupId();
                result.mPdfReleaseDate = issue.getReleaseDateFull();
            }

            Calendar c = DateUtils.getCalendar();
            c.setTime(result.mPdfReleaseDate == null ? new Date(0) : result.mPdfReleaseDate);
            result.mYear = c.get(Calendar.YEAR);
            result.mMonth = c.get(Calendar.MONTH);
            result.mDayOfWeek = c.get(Calendar.DAY_OF_WEEK);
            result.mDayOfMonth = c.get(Calendar.DAY_OF_MONTH);

            return result;

        } catch (Throwable t) {

            t.printStackTrace();

        }

        return null;

    }

    /**
     * Names are the current epoch milliseconds in decimal, so two calls within the same
     * millisecond return the same name.
     */
    public String genUniqueFileName() {

        return Long.toString(System.currentTimeMillis());

    }

    /**
     * Timestamps come from the app clock in Unix form and are written as the Timestamp meta.
     */
    public long getTimestamp() {

        return App.get().getUnixTimestamp();

    }

    /**
     * OS type of this app instance; written as Platform on new bookmarks and used as the default
     * when a file lacks it.
     */
    public String getPlatform() {

        return App.get().p4pInstanceParams().getOsType();

    }


    /**
     * Invalid JSON text makes the JSONObject constructor throw, which yields null.
     */
    public CloudBookmark createCloudBookmarkFromJSON(String json) {

        try {

            return createCloudBookmarkFromJSON(new JSONObject(json));

        } catch (Throwable t) {

            t.printStackTrace();

        }

        return null;

    }

    /**
     * Rebuilds a bookmark from its JSON form; cbType, cbPdfId, cbPdfGroupId, cbRawPageNo,
     * cbRequirePdf, cbTimestamp, cbReleaseDate and cbPlatform are required, and a missing one
     * throws, giving null.
     */
    public CloudBookmark createCloudBookmarkFromJSON(JSONObject json) {

        try {

            CloudBookmark result = new CloudBookmark();

            result.parseType(json.getString("cbType"));
            result.mIssueId = json.getInt("cbPdfId");
            // Article id, cloud entry and cloud file are optional keys.
            result.mArticleId = json.optString("cbArticleId", null);
            result.mGroupId = json.getInt("cbPdfGroupId");
            result.mRawPageNo = json.getInt("cbRawPageNo");
            result.mRequirePdfToShow = json.getBoolean("cbRequirePdf");
            result.mTimestamp = json.getLong("cbTimestamp");
            result.mPdfReleaseDate = new Date(json
                    .getLong("cbReleaseDate"));
            result.mPlatform = json.getString("cbPlatform");

            result.mCloudKV = CloudKV.fromJSON(json
                    .optJSONObject("cbCloudKV"));

            result.mCloudFile = CloudFile.fromJSON(json
                    .optJSONObject("cbCloudFile"));

            // Here the issue is only looked up in the PDF places, and only when app state exists.
            if (App.get().getState() != null)
                result.mIssue = App.get().getState()
                        .getPdfPlaces().findDocumentById(result.mIssueId);

            return result;

        } catch (Throwable t) {

            t.printStackTrace();

        }

        return null;

    }

    /**
     * Registers the new manager for the cloud manager's initialized, sync and file-ready events,
     * so it is driven by those events rather than by a service.
     */
    public CloudBookmarksManager createCloudBookmarksManagerInstance(Context ctx) {

        CloudBookmarksManager result = new CloudBookmarksManager();

        EV.register("evCloudManagerInitialized", result);
        EV.register("evCloudManagerSync", result);
        EV.register("evCloudManagerFileReady", result);

        return result;

    }

    /**
     * bindService is asynchronous: the manager is returned before its connection exists, so its
     * calls return defaults until the service connects. Returns null if binding throws.
     */
    public CloudBookmarksManager createCloudBookmarksManagerViaServiceInstance(Context ctx) {

        try {

            CloudBookmarksManagerViaService result = new CloudBookmarksManagerViaService();

            ctx.bindService(new Intent(ctx, CloudBookmarksService.class), result.mServiceConn, Context.BIND_AUTO_CREATE);

            return result;

        } catch (Throwable t) {

            t.printStackTrace();

        }

        return null;
    }

    /**
     * Hook for file types this class does not parse; returns null here, so such files produce no
     * bookmark.
     */
    public CloudBookmark createCustomCloudBookmark(CloudFile cf) {

        return null;

    }

    /**
     * Hook for keys without the bmp_ or av_ prefix; returns null here.
     */
    public CloudBookmark createCustomCloudBookmark(CloudKV cl) {

        return null;

    }

    /**
     * Builds a new cut-out bookmark with a fresh cloud file whose metadata uses the keys that
     * createCloudBookmark(CloudFile) reads back, then stores the bitmap as its data.
     */
    public CloudBookmark createCloudBookmarkCutOut(Bitmap b, int pdfId, int groupId, Date pdfReleaseDate, int rawPageId) {

        try {

            CloudBookmark mCloudBookmark = new CloudBookmark();

            mCloudBookmark.mTypeStr = "cut_out";
            mCloudBookmark.mType = Bookmark.TYPE.CUTOUT;

            mCloudBookmark.mGroupId = groupId;
            mCloudBookmark.mIssueId = pdfId;
            mCloudBookmark.mPdfReleaseDate = pdfReleaseDate;

            // The stored page number is one more than the raw page index: index 0 is written as
            // Pageid 1.
            mCloudBookmark.mRawPageNo = rawPageId + 1;
            mCloudBookmark.mPlatform = getPlatform();
            mCloudBookmark.mTimestamp = getTimestamp();

            // generate file meta data
            JSONObject meta = new JSONObject();

            // Metadata values are stored as strings; the parser converts them back with Parse.
            meta.put("Type", mCloudBookmark.mTypeStr);
            meta.put("Groupid", Integer.toString(mCloudBookmark.mGroupId));
            meta.put("Issueid", Integer.toString(mCloudBookmark.mIssueId));
            meta.put("Pageid", Integer.toString(mCloudBookmark.mRawPageNo));
            meta.put("Platform", mCloudBookmark.mPlatform);
            meta.put("Timestamp", Long.toString(mCloudBookmark.mTimestamp));

            // create cloud file
            mCloudBookmark.mCloudFile = new CloudFile(null, genUniqueFileName(), new Date(), meta, false);

            if (App.get().getState() != null)
                mCloudBookmark.mIssue = App.get().getState()
                        .getPdfPlaces().findDocumentById(mCloudBookmark.mIssueId);

            mCloudBookmark.setFileData(b);

            return mCloudBookmark;

        } catch (Throwable t) {

            t.printStackTrace();

        }

        return null;

    }

    /**
     * Works like the cut-out builder but for article text, with Articleid added to the metadata so
     * the parser can restore it.
     */
    public CloudBookmark createCloudBookmarkArticle(String articleText, int pdfId, int groupId, Date pdfReleaseDate, int rawPageId, String articleId) {

        try {

            CloudBookmark mCloudBookmark = new CloudBookmark();

            mCloudBookmark.mTypeStr = "text_article";
            mCloudBookmark.mType = Bookmark.TYPE.TEXT_ARTICLE;

            mCloudBookmark.mGroupId = groupId;
            mCloudBookmark.mIssueId = pdfId;
            mCloudBookmark.mArticleId = articleId;
            mCloudBookmark.mPdfReleaseDate = pdfReleaseDate;

            mCloudBookmark.mRawPageNo = rawPageId + 1;
            mCloudBookmark.mPlatform = getPlatform();
            mCloudBookmark.mTimestamp = getTimestamp();

            // generate file meta data
            JSONObject meta = new JSONObject();

            meta.put("Type", mCloudBookmark.mTypeStr);
            meta.put("Groupid", Integer.toString(mCloudBookmark.mGroupId));
            meta.put("Issueid", Integer.toString(mCloudBookmark.mIssueId));
            meta.put("Articleid", mCloudBookmark.mArticleId);
            meta.put("Pageid", Integer.toString(mCloudBookmark.mRawPageNo));
            meta.put("Platform", mCloudBookmark.mPlatform);
            meta.put("Timestamp", Long.toString(mCloudBookmark.mTimestamp));

            // create cloud file
            mCloudBookmark.mCloudFile = new CloudFile(CloudManager.get(), genUniqueFileName(), new Date(), meta, false);

            if (App.get().getState() != null)
                mCloudBookmark.mIssue = App.get().getState()
                        .getPdfPlaces().findDocumentById(mCloudBookmark.mIssueId);

            mCloudBookmark.setFileData(articleText);

            return mCloudBookmark;

        } catch (Throwable t) {

            t.printStackTrace();

        }

        return null;

    }

    /**
     * Epub bookmarks carry no page number, release date or article id; the metadata omits Pageid,
     * so parsing the file back gives page 1.
     */
    public CloudBookmark createCloudBookmarkEpub(String epubBookmark, int pdfId, int groupId) {

        try {

            CloudBookmark mCloudBookmark = new CloudBookmark();

            mCloudBookmark.mTypeStr = "epub_bookmark";
            mCloudBookmark.mType = Bookmark.TYPE.EPUB_BOOKMARK;

            mCloudBookmark.mGroupId = groupId;
            mCloudBookmark.mIssueId = pdfId;

            mCloudBookmark.mPlatform = getPlatform();
            mCloudBookmark.mTimestamp = getTimestamp();

            // generate file meta data
            JSONObject meta = new JSONObject();

            meta.put("Type", mCloudBookmark.mTypeStr);
            meta.put("Groupid", Integer.toString(mCloudBookmark.mGroupId));
            meta.put("Issueid", Integer.toString(mCloudBookmark.mIssueId));
            meta.put("Platform", mCloudBookmark.mPlatform);
            meta.put("Timestamp", Long.toString(mCloudBookmark.mTimestamp));

            // create cloud file
            mCloudBookmark.mCloudFile = new CloudFile(CloudManager.get(), genUniqueFileName(), new Date(), meta, false);

            if (App.get().getState() != null)
                mCloudBookmark.mIssue = App.get().getState()
                        .getPdfPlaces().findDocumentById(mCloudBookmark.mIssueId);

            // The epub position string becomes the file's data.
            mCloudBookmark.setFileData(epubBookmark);

            return mCloudBookmark;

        } catch (Throwable t) {

            t.printStackTrace();

        }

        return null;

    }
}
