/*
 * Holds one article record read from a JSON stream. Known keys fill ids and the release date, keys
 * listed by the app callback's valid-key list go into a JSON object read through getProperty, and
 * all other keys are skipped. Two more constructors build placeholder entries from a date alone.
 * getIssue resolves the issue id against the app's places, then the user's issues.
 */
package com.obnomex.p4p.tmgs;

import com.google.gson.stream.JsonReader;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class TMGSArticle {

    private static final boolean DBG = false;// for debugging

    public static final String K_GS_ID = "id";
    public static final String K_ISSUE_ID = "document_id";
    public static final String K_GROUP_ID = "pdf_place_id";
    public static final String K_RELEASE_DATE = "release_date";
    public static final String K_ARTICLE_ID = "article_id";
    public static final String K_BOOKMARK_ID = "bookmarkId";
    public static final String K_SECTION_ID = "section_id";
    public static final String K_ARTICLE_HERMES_ID = "hermesId";

    protected String mGsId;
    protected int mIssueId;
    protected int mGroupId;
    protected String mReleaseDateStr;
    protected String mArticleId;
    protected Date mDate;
    protected JSONObject mContent;
    protected String mBookmarkId;
    protected String mSectionId;

    /**
     * Placeholder: gs id and article id both become "dummyId-" plus the date's millis, so 1000 ms
     * gives dummyId-1000. Issue and group ids stay 0.
     */
    public TMGSArticle(Date date) {
        mDate = date;
        mGsId = "dummyId-" + mDate.getTime();
        mArticleId = mGsId;
        mContent = new JSONObject();
    }

    /**
     * extraInfoOnId sits between the prefix and the millis with no separator, so "x" with 1000 ms
     * gives dummyId-x1000.
     */
    public TMGSArticle(Date date, String extraInfoOnId) {
        mDate = date;
        mGsId = "dummyId-" + extraInfoOnId + mDate.getTime();
        mArticleId = mGsId;
        mContent = new JSONObject();
    }

    /**
     * Consumes exactly one object, so the reader must be positioned at its start. A value of the
     * wrong kind for a known key makes JsonReader throw.
     */
    public TMGSArticle(JsonReader reader, DateFormat df) throws IOException {

        mContent = new JSONObject();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equals(K_GS_ID)) {
                mGsId = reader.nextString();
            } else if (name.equals(K_ISSUE_ID)) {
                mIssueId = reader.nextInt();
            } else if (name.equals(K_GROUP_ID)) {
                mGroupId = reader.nextInt();
            } else if (name.equals(K_RELEASE_DATE)) {

                // A date that fails to parse leaves mDate null while the raw string is kept.
                mReleaseDateStr = reader.nextString();
                try {
                    mDate = df.parse(mReleaseDateStr);
                } catch (Throwable t) {
                }
            } else if (name.equals(K_ARTICLE_ID)) {
                mArticleId = reader.nextString();
            } else if (name.equals(K_BOOKMARK_ID)) {
                mBookmarkId = reader.nextString();
            } else if (name.equals(K_SECTION_ID)) {
                mSectionId = reader.nextString();
            } else if (name.equals(K_ARTICLE_HERMES_ID)) {
                // hermesId fills the article id only if article_id came earlier in the object. An
                // article_id that comes later still overwrites it.
                if (mArticleId == null) {
                    mArticleId = reader.nextString();
                } else {
                    reader.skipValue();
                }
            } else if (isValidKey(name)) {

                try {
                    mContent.put(name, reader.nextString());
                } catch (JSONException e) {
                }

            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Matches the key case-insensitively against the callback's list. A null list, the base
     * default, matches nothing, so extra keys are skipped.
     */
    private boolean isValidKey(String key) {
        if (key == null) {
            return false;
        }

        String[] validKeys = TMGSManager.get().getAppCallback().getValidKeysForTMGSContent();
        if (validKeys != null) {
            for (String k : validKeys) {
                if (k.equalsIgnoreCase(key)) {
                    return true;
                }
            }
        }

        return false;
    }

    public int getGroupId() {
        return mGroupId;
    }

    public String getReleaseDateStr() {
        return mReleaseDateStr;
    }

    public Date getDate() {
        return mDate;
    }

    public int getIssueId() {
        return mIssueId;
    }

    public String getArticleId() {
        return mArticleId;
    }

    public String getGsId() {
        return mGsId;
    }

    /**
     * Looks in the app state's places first, then the user issues model. Any exception, such as a
     * missing state, gives null.
     */
    public Issue getIssue() {
        try {

            Issue issue = App.get().getState().getPdfPlaces().findDocumentById(getIssueId());
            if (issue != null) {
                return issue;
            }
            if ((issue = App.get().getUserIssuesPolicy().getUserIssuesModel().getIssueById(getIssueId())) != null) {
                return issue;
            }

        } catch (Throwable t) {

        }
        return null;
    }

    /**
     * Returns null when the key was not stored from the JSON.
     */
    public String getProperty(String key) {
        return mContent.optString(key, null);
    }

    public String getBookmarkId() {
        return mBookmarkId;
    }


    public String getSectionId() {
        return mSectionId;
    }
}
