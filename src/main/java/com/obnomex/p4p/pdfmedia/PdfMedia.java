package com.obnomex.p4p.pdfmedia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.obnomex.pdf.PdfReaderActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The media manifest of one PDF issue ("media.json" in the media dir): the rich media areas of every page.
 *
 * <p>
 * Layout:
 * <pre>
 * { "pages": [                                  // index = raw page index
 *     { "pageNo": 1, "width": 595, "height": 842,   // size of the page in the units of the item rects
 *       "media": [ { "type": "...", "x": 10, "y": 20, "width": 100, "height": 50, ... }, ... ] },
 *     ... ] }
 * </pre>
 * Without a page size the item rects are fractions of the page (0..1). "pageNo" defaults to raw index + 1.
 *
 * <p>
 * Item types and their own keys (paths are relative to the media dir):
 * <ul>
 * <li>"article_json": "id", "documentId" (default: the media dir name), "content": { key: string, ... }</li>
 * <li>"article_html": "small", "medium", "big" (HTML files per font size)</li>
 * <li>"blackbox": none (a covered area)</li>
 * <li>"gallery": "images": [ paths ]</li>
 * <li>"html5": "path" (an HTML file, or a dir holding index.html)</li>
 * <li>"page": "gotoPage" (page number, 1-based)</li>
 * <li>"video": "url" or "file"</li>
 * <li>"brightcove": "url", or "accountId", "videoId" and optional "playerId"</li>
 * <li>"viewable": "url" or "file"</li>
 * </ul>
 * Items of other types are kept as plain PdfMediaItem (their type still selects the icon).
 */
public class PdfMedia {

    public static final String TYPE_ARTICLE_JSON = "article_json";
    public static final String TYPE_ARTICLE_HTML = "article_html";
    public static final String TYPE_BLACK_BOX = "blackbox";
    public static final String TYPE_GALLERY = "gallery";
    public static final String TYPE_HTML5 = "html5";
    public static final String TYPE_PAGE = "page";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_VIDEO_BRIGHTCOVE = "brightcove";
    public static final String TYPE_VIEWABLE = "viewable";

    protected File mMediaDir;
    protected JSONArray mPages;
    protected List<List<PdfMediaItem>> mMediaByPage = new ArrayList<>();

    protected PdfMedia(File mediaDir) {
        mMediaDir = mediaDir;
    }

    /**
     * Parses a media manifest. An empty object gives a manifest without pages.
     *
     * @param json     the content of media.json
     * @param mediaDir the dir the manifest's paths are relative to
     */
    public static PdfMedia fromJSON(String json, File mediaDir) throws JSONException {
        PdfMedia media = new PdfMedia(mediaDir);

        JSONObject root = new JSONObject(json);
        JSONArray pages = root.optJSONArray("pages");
        media.mPages = pages != null ? pages : new JSONArray();

        for (int i = 0; i < media.mPages.length(); i++) {
            JSONObject page = media.mPages.optJSONObject(i);
            JSONArray items = page != null ? page.optJSONArray("media") : null;
            media.mMediaByPage.add(media.decodeMediaFromJson(items != null ? items : new JSONArray(), i));
        }
        return media;
    }

    public File getMediaDir() {
        return mMediaDir;
    }

    public int getPagesCount() {
        return mPages.length();
    }

    /**
     * @return the media items of the page, or null for an index outside the manifest
     */
    public List<PdfMediaItem> getMediaForPage(int rawPageIdx) {
        if (rawPageIdx < 0 || rawPageIdx >= mMediaByPage.size()) {
            return null;
        }
        return mMediaByPage.get(rawPageIdx);
    }

    /**
     * @return the "media" array of the page as in the manifest (empty for an unknown page)
     */
    public JSONArray getPageMediaJSON(int rawPageIdx) {
        JSONObject page = getPageJSON(rawPageIdx);
        JSONArray items = page != null ? page.optJSONArray("media") : null;
        return items != null ? items : new JSONArray();
    }

    /**
     * Decodes the items of one page. Each call creates new items; the index of an item is its position in the array.
     */
    public List<PdfMediaItem> decodeMediaFromJson(JSONArray items, int rawPageIdx) {
        List<PdfMediaItem> list = new ArrayList<>();
        if (items == null) {
            return list;
        }

        JSONObject page = getPageJSON(rawPageIdx);
        int pageNo = page != null ? page.optInt("pageNo", rawPageIdx + 1) : rawPageIdx + 1;
        float pageWidth = page != null ? (float) page.optDouble("width", 0) : 0;
        float pageHeight = page != null ? (float) page.optDouble("height", 0) : 0;

        for (int i = 0; i < items.length(); i++) {
            JSONObject jItem = items.optJSONObject(i);
            if (jItem == null) {
                continue;
            }
            PdfMediaItem item = createItem(jItem.optString("type", ""));
            item.init(this, jItem, rawPageIdx, i, pageNo, pageWidth, pageHeight);
            list.add(item);
        }
        return list;
    }

    protected JSONObject getPageJSON(int rawPageIdx) {
        if (mPages == null || rawPageIdx < 0 || rawPageIdx >= mPages.length()) {
            return null;
        }
        return mPages.optJSONObject(rawPageIdx);
    }

    protected PdfMediaItem createItem(String type) {
        switch (type) {
            case TYPE_ARTICLE_JSON:
                return new PdfArticleJson();
            case TYPE_ARTICLE_HTML:
                return new PdfArticleHtml();
            case TYPE_BLACK_BOX:
                return new PdfBlackBox();
            case TYPE_GALLERY:
                return new PdfGalleryEmbedded();
            case TYPE_HTML5:
                return new PdfHtml5();
            case TYPE_PAGE:
                return new PdfPage();
            case TYPE_VIDEO:
                return new PdfVideo();
            case TYPE_VIDEO_BRIGHTCOVE:
                return new PdfVideoBrightcove();
            case TYPE_VIEWABLE:
                return new PdfViewable();
            default:
                return new PdfMediaItem();
        }
    }

    /**
     * The document id of the media: the media dir is named after the issue id.
     */
    protected int getDocumentIdFromDir() {
        try {
            return Integer.parseInt(mMediaDir.getName());
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Opens a file or URL with another app. Local files go through the app's FileProvider.
     */
    static boolean openWithOtherApp(Activity activity, String url, File file, String defaultMimeType, CharSequence chooserTitle) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (url != null && url.length() > 0) {
                Uri uri = Uri.parse(url);
                if (defaultMimeType != null) {
                    intent.setDataAndType(uri, defaultMimeType);
                } else {
                    intent.setData(uri);
                }
            } else if (file != null && file.exists()) {
                Uri uri = FileProvider.getUriForFile(activity.getApplicationContext(), activity.getPackageName() + ".fileprovider", file);
                String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
                String mimeType = ext != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase()) : null;
                intent.setDataAndType(uri, mimeType != null ? mimeType : defaultMimeType);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                return false;
            }
            activity.startActivity(chooserTitle != null ? Intent.createChooser(intent, chooserTitle) : intent);
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    /**
     * One rich media area on a page.
     */
    public static class PdfMediaItem {

        protected PdfMedia mMedia;
        protected JSONObject mJson;
        protected String mType;
        protected int mRawPageIdx;
        protected int mIdx;
        protected int mPageNo;

        protected float mX, mY, mWidth, mHeight;
        protected float mPageWidth, mPageHeight;

        /**
         * The last rect drawn for the item (canvas coordinates) and the visible area it was drawn in.
         */
        protected RectF mOnScreenRect = new RectF();
        protected Rect mVisibleBounds = new Rect();

        protected void init(PdfMedia media, JSONObject json, int rawPageIdx, int idx, int pageNo, float pageWidth, float pageHeight) {
            mMedia = media;
            mJson = json;
            mType = json.optString("type", "");
            mRawPageIdx = rawPageIdx;
            mIdx = idx;
            mPageNo = pageNo;
            mPageWidth = pageWidth;
            mPageHeight = pageHeight;
            mX = (float) json.optDouble("x", 0);
            mY = (float) json.optDouble("y", 0);
            mWidth = (float) json.optDouble("width", 0);
            mHeight = (float) json.optDouble("height", 0);
        }

        public String getType() {
            return mType;
        }

        public int getRawPageIdx() {
            return mRawPageIdx;
        }

        /**
         * @return the position of the item in its page's media list
         */
        public int getIdx() {
            return mIdx;
        }

        public int getPageNo() {
            return mPageNo;
        }

        public int getWidth() {
            return (int) mWidth;
        }

        public int getHeight() {
            return (int) mHeight;
        }

        /**
         * @return the item's rect on a page drawn with the given size
         */
        public RectF getOnPageRect(float pageWidth, float pageHeight) {
            float sx = mPageWidth > 0 ? pageWidth / mPageWidth : pageWidth;
            float sy = mPageHeight > 0 ? pageHeight / mPageHeight : pageHeight;
            return new RectF(mX * sx, mY * sy, (mX + mWidth) * sx, (mY + mHeight) * sy);
        }

        /**
         * Records where the item was drawn last.
         *
         * @param onCanvasRect  the item's rect as drawn
         * @param visibleBounds the visible (clipped) area it was drawn in
         */
        public void getOnScreenRect(RectF onCanvasRect, Rect visibleBounds) {
            mOnScreenRect.set(onCanvasRect);
            mVisibleBounds.set(visibleBounds);
        }

        protected File getMediaFile(String key) {
            String path = mJson.optString(key, null);
            if (path == null || path.length() == 0 || mMedia == null) {
                return null;
            }
            return new File(mMedia.getMediaDir(), path);
        }
    }

    /**
     * An article given as JSON content, shown through the article view's HTML template.
     */
    public static class PdfArticleJson extends PdfMediaItem implements PdfArticleJsonHtmlLoader.PdfArticleJsonHtmlContentProvider {

        protected String mArticleId;
        protected int mDocumentId;
        protected JSONObject mContent;

        @Override
        protected void init(PdfMedia media, JSONObject json, int rawPageIdx, int idx, int pageNo, float pageWidth, float pageHeight) {
            super.init(media, json, rawPageIdx, idx, pageNo, pageWidth, pageHeight);
            mArticleId = json.optString("id", null);
            mDocumentId = json.optInt("documentId", media.getDocumentIdFromDir());
            mContent = json.optJSONObject("content");
            if (mContent == null) {
                mContent = new JSONObject();
            }
        }

        public String getArticleStringId() {
            return mArticleId;
        }

        public int getDocumentId() {
            return mDocumentId;
        }

        /**
         * @return the content value of the key, or null if it is missing
         */
        public String getContent(String key) {
            if (key == null || !mContent.has(key) || mContent.isNull(key)) {
                return null;
            }
            return mContent.optString(key, null);
        }

        @Override
        public JSONObject getContentJSON() {
            return mContent;
        }

        /**
         * Document and article id; without an article id, the item's place in the manifest.
         */
        @Override
        public String getUniqueKey() {
            if (mArticleId != null && mArticleId.length() > 0) {
                return mDocumentId + "_" + mArticleId;
            }
            return mDocumentId + "_" + mRawPageIdx + "_" + mIdx;
        }
    }

    /**
     * An article given as HTML files, one per font size.
     */
    public static class PdfArticleHtml extends PdfMediaItem {

        protected String getFileUri(String... keys) {
            for (String key : keys) {
                File f = getMediaFile(key);
                if (f != null) {
                    return Uri.fromFile(f).toString();
                }
            }
            return null;
        }

        public String getFileUriSmall() {
            return getFileUri("small", "medium", "big");
        }

        public String getFileUriMedium() {
            return getFileUri("medium", "small", "big");
        }

        public String getFileUriBig() {
            return getFileUri("big", "medium", "small");
        }
    }

    /**
     * An area of the page that is covered.
     */
    public static class PdfBlackBox extends PdfMediaItem {
    }

    /**
     * An image gallery shown inside the page.
     */
    public static class PdfGalleryEmbedded extends PdfMediaItem {

        public List<File> getImageFiles() {
            JSONArray images = mJson.optJSONArray("images");
            if (images == null || mMedia == null) {
                return Collections.emptyList();
            }
            List<File> files = new ArrayList<>();
            for (int i = 0; i < images.length(); i++) {
                String path = images.optString(i, null);
                if (path != null && path.length() > 0) {
                    files.add(new File(mMedia.getMediaDir(), path));
                }
            }
            return files;
        }
    }

    /**
     * HTML5 content shown in a box.
     */
    public static class PdfHtml5 extends PdfMediaItem {

        /**
         * @return the HTML file; for a dir, its index.html
         */
        public File getIndexHtmlFile() {
            File f = getMediaFile("path");
            if (f != null && f.isDirectory()) {
                return new File(f, "index.html");
            }
            return f;
        }
    }

    /**
     * A link to another page of the issue.
     */
    public static class PdfPage extends PdfMediaItem {

        /**
         * @return the 0-based logical index of the target page
         */
        public int getGotoPageLogicalIdx() {
            return Math.max(0, mJson.optInt("gotoPage", 1) - 1);
        }
    }

    /**
     * A video played by another app.
     */
    public static class PdfVideo extends PdfMediaItem {

        /**
         * @return true if a player was started
         */
        public boolean launchVideo(PdfReaderActivity activity, CharSequence chooserTitle) {
            return openWithOtherApp(activity, mJson.optString("url", null), getMediaFile("file"), "video/*", chooserTitle);
        }
    }

    /**
     * A Brightcove video, opened in the browser.
     */
    public static class PdfVideoBrightcove extends PdfMediaItem {

        public String getVideoUrl() {
            String url = mJson.optString("url", null);
            if (url != null && url.length() > 0) {
                return url;
            }
            // Brightcove's web player page
            return "https://players.brightcove.net/" + mJson.optString("accountId") + "/"
                    + mJson.optString("playerId", "default") + "_default/index.html?videoId=" + mJson.optString("videoId");
        }
    }

    /**
     * A file or page shown by another app (browser, image or PDF viewer).
     */
    public static class PdfViewable extends PdfMediaItem {

        /**
         * @return true if it is shown
         */
        public boolean view(PdfReaderActivity activity) {
            return openWithOtherApp(activity, mJson.optString("url", null), getMediaFile("file"), null, null);
        }
    }
}
