/*
 * Represents one playable audio entry built from a JSON object and tied to a PDF document (an
 * Issue) and to a list of article ids. All three constructors read the same core keys (id, uuid,
 * url, display texts, duration). They differ in where the document data comes from and in how an
 * empty title is filled, either from the document's own PDF media or from a resolver passed in,
 * both through loadContent. toJSONObject writes the fields back under keys the first constructor
 * reads, so an item can be stored and rebuilt. getGuid picks the item's identity, and
 * equalsContent, getItemId and hasArticleId build on it; getParent lazily finds and caches the
 * Issue that hasAccess checks.
 */
package com.obnomex.audio.content;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.audio.media.PlayableItem;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.util.CryptoUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class P4PAudioItem implements PlayableItem {

    /**
     * Shared by every item and used only by getDateModified; the single H and m letters let hours
     * and minutes parse with one or two digits.
     */
    public static final SimpleDateFormat dateModifiedFormat = new SimpleDateFormat("yyyy-MM-dd'T'H:m:ss", Locale.getDefault());

    /**
     * Stays -1 when the JSON has no "id"; getItemId then falls back to the guid's hash, and
     * toJSONObject leaves the key out.
     */
    protected int mItemId;
    protected String mGuid;
    protected String mUrl;
    /**
     * Parsed from mUrl, which is an empty string when "url" is missing, because optString without
     * a fallback returns "".
     */
    protected Uri mUri;

    /**
     * Order matters: getGuid returns the first non-empty entry, so that entry becomes the item's
     * identity.
     */
    protected List<String> mArticleIds;
    protected String mTitle;
    protected String mSubtitle;
    protected String mTeaser;
    protected String mRessort;
    protected String mArtworkUrl;
    protected long mDuration;

    /**
     * Kept as the raw JSON string and parsed only on demand by getDateModified.
     */
    private String mDateModified;

    /**
     * Stays -1 when neither "docId" nor "documentId" is present; the lookups then simply find no
     * document.
     */
    protected int mPdfDocumentId;
    protected String mPdfDocumentName;
    protected Date mPdfDocumentReleaseDate;
    /**
     * Null until a constructor or getParent finds the Issue; hasAccess reads it directly.
     */
    protected Issue mPdfDocument;

    /**
     * Used for plain JSON, for example the output of toJSONObject. Display text is filled from the
     * document only when the title is empty. The article ids must be read before that step,
     * because the lookup key is getGuid(), which prefers them.
     */
    public P4PAudioItem(@NonNull JSONObject object) {
        mItemId = object.optInt("id", -1);
        mGuid = object.optString("uuid", null);
        mUrl = object.optString("url");
        mUri = Uri.parse(mUrl);

        mPdfDocument = null;
        // "docId" wins, and "documentId" is tried only when "docId" is absent or holds -1.
        mPdfDocumentId = object.optInt("docId", -1);
        if (mPdfDocumentId == -1) {
            mPdfDocumentId = object.optInt("documentId", -1);
        }
        mPdfDocumentName = object.optString("docName");

        // Milliseconds since the epoch, as written by toJSONObject; 0 or a missing key means no
        // release date.
        long docDate = object.optLong("docDate", 0);
        if (docDate != 0) {
            mPdfDocumentReleaseDate = new Date(docDate);
        } else {
            mPdfDocumentReleaseDate = null;
        }

        mArticleIds = new ArrayList<>();

        JSONArray arr = object.optJSONArray("articleIds");
        if (arr != null && arr.length() > 0) {
            for (int i = 0; i < arr.length(); i++) {
                // Empty strings are kept in the list, but getGuid skips them.
                String value = arr.optString(i);
                if (value != null) {
                    mArticleIds.add(value);
                }
            }
        }

        mTitle = object.optString("title");
        mSubtitle = object.optString("subtitle");
        mTeaser = object.optString("teaser");
        mRessort = object.optString("ressort");
        mArtworkUrl = object.optString("artworkUrl");
        mDuration = object.optLong("duration", 0);
        // The null fallback keeps a missing key null, so toJSONObject omits it; the other
        // constructors read "" instead, which getDateModified fails to parse and reports as null.
        mDateModified = object.optString("dateModified", null);

        // without a title, take the content from the media of the parent document
        if (mTitle == null || mTitle.length() == 0) {
            // Open documents are searched first and the user's issues second, the same order
            // getParent and the service use.
            if (App.get().getState() != null && App.get().getState().getPdfPlaces() != null) {
                mPdfDocument = App.get().getState().getPdfPlaces().findDocumentById(mPdfDocumentId);
            }

            if (mPdfDocument == null && App.get().getUserIssuesPolicy() != null && App.get().getUserIssuesPolicy().getUserIssuesModel() != null) {
                mPdfDocument = App.get().getUserIssuesPolicy().getUserIssuesModel().getIssueById(mPdfDocumentId);
            }

            if (mPdfDocument != null) {
                PdfMedia pdfMedia = PdfMediaManager.get().getMedia(mPdfDocument);
                // The resolver covers every article on every page of the document, and the first
                // entry whose id matches the guid overwrites the display texts.
                loadContent(new P4PAudioItemContentResolver(pdfMedia, mPdfDocument.getId()), getGuid());
            }
        }
    }

    /**
     * Takes no Issue and never sets mPdfDocument, so the parent is found only later through
     * getParent. Example: with ids ["a","b"] and a resolver holding only "b", "a" fails, "b"
     * matches and its texts are copied; no further lookups run after the first match.
     */
    public P4PAudioItem(@NonNull JSONObject object,
                        @Nullable P4PAudioItemContentResolver resolver) {
        mItemId = object.optInt("id", -1);
        mGuid = object.optString("uuid", null);
        mUrl = object.optString("url");
        mUri = Uri.parse(mUrl);

        mPdfDocument = null;
        mPdfDocumentId = object.optInt("docId", -1);
        if (mPdfDocumentId == -1) {
            mPdfDocumentId = object.optInt("documentId", -1);
        }
        mPdfDocumentName = object.optString("docName");

        long docDate = object.optLong("docDate", 0);
        if (docDate != 0) {
            mPdfDocumentReleaseDate = new Date(docDate);
        } else {
            mPdfDocumentReleaseDate = null;
        }

        mTitle = object.optString("title");
        mSubtitle = object.optString("subtitle");
        mTeaser = object.optString("teaser");
        mRessort = object.optString("ressort");
        mArtworkUrl = object.optString("artworkUrl");
        // Without a fallback a missing key gives "", unlike the first constructor.
        mDateModified = object.optString("dateModified");
        mDuration = object.optLong("duration", 0);

        mArticleIds = new ArrayList<>();

        // A non-empty title from the JSON means the resolver is never consulted.
        boolean hasContent = mTitle != null && mTitle.length() != 0;

        JSONArray arr = object.optJSONArray("articleIds");

        if (arr != null && arr.length() > 0) {
            for (int i = 0; i < arr.length(); i++) {
                String value = arr.optString(i);
                if (value != null) {
                    mArticleIds.add(value);
                    if (!hasContent && resolver != null) {
                        hasContent = loadContent(resolver, value);
                    }
                }
            }
        }
    }

    /**
     * Document id, name and release date come from the given Issue, not from the JSON. Article ids
     * come from the first source present: "identityCollection" objects, then the "articleIds"
     * array, then a single "articleId".
     */
    public P4PAudioItem(@NonNull JSONObject object,
                        @NonNull Issue pdfDocument,
                        @Nullable P4PAudioItemContentResolver resolver) {
        mItemId = object.optInt("id", -1);
        mGuid = object.optString("uuid", null);
        mUrl = object.optString("url");
        mUri = Uri.parse(mUrl);

        mPdfDocument = pdfDocument;
        mPdfDocumentId = mPdfDocument.getId();
        mPdfDocumentName = mPdfDocument.getName();
        mPdfDocumentReleaseDate = mPdfDocument.getReleaseDateFull();

        mTitle = object.optString("title");
        mSubtitle = object.optString("subtitle");
        mTeaser = object.optString("teaser");
        mRessort = object.optString("ressort");
        mArtworkUrl = object.optString("artworkUrl");
        mDateModified = object.optString("dateModified");
        mDuration = object.optLong("duration", 0);

        mArticleIds = new ArrayList<>();

        boolean hasContent = mTitle != null && mTitle.length() != 0;

        JSONArray arr2 = object.optJSONArray("identityCollection");
        JSONArray arr = object.optJSONArray("articleIds");

        // A present but empty "identityCollection" still takes this branch, so "articleIds" is
        // then ignored and no ids are added.
        if (arr2 != null) {
            for (int i = 0; i < arr2.length(); i++) {
                JSONObject value = arr2.optJSONObject(i);
                if (value != null) {
                    String searchId = value.optString("articleId", null);
                    // Empty ids are skipped here, unlike in the array branch below.
                    if (searchId != null && searchId.length() > 0) {
                        mArticleIds.add(searchId);
                        if (!hasContent && resolver != null) {
                            hasContent = loadContent(resolver, searchId);
                        }
                    }
                }
            }
        } else if (arr != null && arr.length() > 0) {
            for (int i = 0; i < arr.length(); i++) {
                String value = arr.optString(i);
                if (value != null) {
                    mArticleIds.add(value);
                    if (!hasContent && resolver != null) {
                        hasContent = loadContent(resolver,value);
                    }
                }
            }
        } else {
            // The null fallback means a missing key adds no id at all.
            String value = object.optString("articleId", null);
            if (value != null) {
                mArticleIds.add(value);
                if (!hasContent && resolver != null) {
                    hasContent = loadContent(resolver,value);
                }
            }
        }
    }

    @NonNull
    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject object = new JSONObject();

        if (mItemId != -1) {
            object.put("id", mItemId);
        }

        if (mGuid != null) {
            object.put("uuid", mGuid);
        }

        object.put("url", mUrl);

        object.put("docId", mPdfDocumentId);

        if (mPdfDocumentName != null) {
            object.put("docName", mPdfDocumentName);
        }

        if (mPdfDocumentReleaseDate != null) {
            object.put("docDate", mPdfDocumentReleaseDate.getTime());
        }

        JSONArray articleIdArray = new JSONArray();

        for (String id : mArticleIds) {
            articleIdArray.put(id);
        }

        if (articleIdArray.length() > 0) {
            object.put("articleIds", articleIdArray);
        }

        object.put("duration", mDuration);

        if (mTitle != null) {
            object.put("title", mTitle);
        }

        if (mSubtitle != null) {
            object.put("subtitle", mSubtitle);
        }

        if (mTeaser != null) {
            object.put("teaser", mTeaser);
        }

        if (mRessort != null) {
            object.put("ressort", mRessort);
        }

        if (mArtworkUrl != null) {
            object.put("artworkUrl", mArtworkUrl);
        }

        if (mDateModified != null) {
            object.put("dateModified", mDateModified);
        }

        return object;
    }

    @Override
    public boolean equalsContent(PlayableItem item) {
        if (item instanceof P4PAudioItem) {
            return ((P4PAudioItem) item).getGuid().equalsIgnoreCase(getGuid());
        }

        return false;
    }

    @Override
    public String getArtworkUrl() {
        return mArtworkUrl;
    }

    @Override
    public long getContentSize() {
        return -1;
    }

    @Override
    public Uri getContentUrl() {
        return mUri;
    }

    @Nullable
    @Override
    public Date getDateModified() {
        // Returns null both for a missing value and for one the pattern cannot parse, such as "".
        if (mDateModified == null) {
            return null;
        }

        try {
            return dateModifiedFormat.parse(mDateModified);
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    public Uri getDownloadedUrl() {
        return null;
    }

    @Override
    public String getFilename() {
        // For a url ending in "/audio/x.mp3" this gives "x.mp3"; a url without a path gives null.
        return mUri.getLastPathSegment();
    }

    @Override
    public String getGuid() {
        for (String id : mArticleIds) {
            if (id.length() > 0) {
                return id;
            }
        }

        return mGuid != null ? mGuid : CryptoUtil.calculateMD5(mUrl);
    }

    @Override
    public int getItemId() {
        // Without a JSON id the result is the guid's String hash, so two items with the same guid
        // get the same id.
        return mItemId != -1 ? mItemId : getGuid() != null ? getGuid().hashCode() : -1;
    }

    @Override
    public long getLength() {
        return mDuration;
    }

    @Override
    public Object getParent() {
        // A lookup that finds nothing leaves the field null, so the next call searches again.
        if (mPdfDocument == null) {
            if (App.get().getState() != null && App.get().getState().getPdfPlaces() != null) {
                mPdfDocument = App.get().getState().getPdfPlaces().findDocumentById(mPdfDocumentId);
            }

            if (mPdfDocument == null && App.get().getUserIssuesPolicy() != null && App.get().getUserIssuesPolicy().getUserIssuesModel() != null) {
                mPdfDocument = App.get().getUserIssuesPolicy().getUserIssuesModel().getIssueById(mPdfDocumentId);
            }
        }

        return mPdfDocument;
    }

    @Override
    public CharSequence getParentName() {
        return mPdfDocumentName;
    }

    @Override
    public Date getReleaseDate() {
        return mPdfDocumentReleaseDate;
    }

    @Override
    public CharSequence getRessort() {
        return mRessort;
    }

    @Override
    public CharSequence getSubtitle() {
        return mSubtitle;
    }

    @Override
    public CharSequence getTeaser() {
        return mTeaser;
    }

    @Override
    public CharSequence getTitle() {
        return mTitle;
    }

    @Override
    public boolean hasAccess() {
        // Does not call getParent, so it returns false until a constructor or getParent has set
        // the document.
        if(mPdfDocument != null && App.get().getAccessPolicy() != null) {
            return App.get().getAccessPolicy().hasDocAccess(mPdfDocument);
        }

        return false;
    }

    /**
     * Matches the uuid or any article id, ignoring case; the resolver uses this to place items in
     * its order.
     */
    public boolean hasArticleId(String id) {
        if(id == null) {
            return false;
        } else if(id.equalsIgnoreCase(mGuid)) {
            return true;
        } else for(String itemId : mArticleIds) {
            if(itemId.equalsIgnoreCase(id)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isDownloaded() {
        return false;
    }

    @Override
    public boolean isDownloading() {
        return false;
    }

    @Override
    public boolean isUpdated() {
        return false;
    }

    /**
     * Scans resolver entries in order and stops at the first id equal to articleId ignoring case.
     * It overwrites title, subtitle, teaser, ressort and artwork even with nulls, and leaves url
     * and duration untouched. The returned flag lets the constructors stop after the first match.
     */
    protected boolean loadContent(@NonNull P4PAudioItemContentResolver resolver, String articleId) {
        for (P4PAudioItemContentResolver.P4PAudioItemContent item : resolver.getItems()) {
            if (item.getId().equalsIgnoreCase(articleId)) {
                mTitle = item.getTitle();
                mSubtitle = item.getSubtitle();
                mTeaser = item.getTeaser();
                mRessort = item.getRessort();
                mArtworkUrl = item.getArtworkUrl();

                return true;
            }
        }

        return false;
    }
}
