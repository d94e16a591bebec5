package com.obnomex.p4p.pdfmedia;

import android.webkit.WebView;

import com.obnomex.pdf.PdfArticleViewActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Renders JSON articles (PdfMedia.PdfArticleJson) into the article view's HTML template and loads them into a WebView.
 *
 * <p>
 * The template is "index.html" of the template dir. Every "{{key}}" in it is replaced with the article's content
 * value of that key, or with the custom tag of that key (see {@link #setCustomTagHashMap(HashMap)}); placeholders
 * without a value are removed. Without a template a plain page with title, subtitle and body is built.
 * The font size goes into a style block before "&lt;/html&gt;".
 */
public class PdfArticleJsonHtmlLoader {

    public static final String TEMPLATE_FILE_NAME = "index.html";

    /**
     * Matches {{key}} with optional inner spaces, where the key is letters, digits, underscore,
     * dot or dash; for example "{{ title }}" captures title.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{\\s*([A-Za-z0-9_.-]+)\\s*\\}\\}");

    /**
     * Anything that can be rendered as a JSON article.
     */
    public interface PdfArticleJsonHtmlContentProvider {

        /**
         * @return the key the rendered article is cached under
         */
        String getUniqueKey();

        /**
         * @return the article's content values by key
         */
        JSONObject getContentJSON();
    }

    /**
     * One rendered article: the HTML from the template, and that HTML with the font size applied.
     */
    public class Article {

        public PdfArticleJsonHtmlContentProvider mItem;
        public String mHtml;
        public String mHtmlWithFontSize;
        /**
         * -1 means no font size applied yet, so the first setFontSize always renders.
         */
        public int mFontSizeUsed = -1;

        public Article(PdfArticleJsonHtmlContentProvider item) {
            mItem = item;
            mHtml = buildHtml(item);
        }

        /**
         * @param fontSize an index into the loader's font sizes if it has them, else a size in px
         */
        public void setFontSize(int fontSize) {
            // The same size is already applied, so the stored HTML is reused.
            if (mFontSizeUsed == fontSize && mHtmlWithFontSize != null) {
                return;
            }
            String style = "<style type='text/css'>body { font-size: " + getFontSizeString(fontSize) + " !important; }</style></html>";
            // Every </html> is replaced by the style block followed by </html>; buildHtml makes
            // sure there is at least one.
            mHtmlWithFontSize = mHtml.replace("</html>", style);
            mFontSizeUsed = fontSize;
            // Also records the size on the loader, since Article is an inner class sharing the
            // loader's state.
            mCurrFontSize = fontSize;
        }
    }

    /**
     * Articles stay cached for the loader's lifetime, keyed by getUniqueKey, so repeat loads skip
     * buildHtml.
     */
    protected Map<String, Article> mArticlesCache = new HashMap<>();
    protected int mCurrFontSize;
    protected String mPathToTemplate;
    protected String mPathToPdfMediaDir;

    protected File mTemplateDir;
    protected File mPdfMediaDir;
    protected String[] mFontSizes;
    protected HashMap<String, String> mCustomTags = new HashMap<>();
    protected String mTemplate;

    /**
     * @param templateDir the article view HTML template dir
     * @param pdfMediaDir the media dir of the issue (base URL of the article's files)
     * @param fontSizes   CSS font sizes selected by the font size index, or null if font sizes are given in px
     * @param fontSize    the initial font size (index or px)
     */
    public PdfArticleJsonHtmlLoader(File templateDir, File pdfMediaDir, String[] fontSizes, int fontSize) {
        mTemplateDir = templateDir;
        mPdfMediaDir = pdfMediaDir;
        mFontSizes = fontSizes;
        mCurrFontSize = fontSize;
        mPathToTemplate = toBaseUrl(templateDir);
        mPathToPdfMediaDir = toBaseUrl(pdfMediaDir);
    }

    private static String toBaseUrl(File dir) {
        if (dir == null) {
            return null;
        }
        String path = dir.getAbsolutePath();
        return "file://" + path + (path.endsWith("/") ? "" : "/");
    }

    public File getPdfMediaDir() {
        return mPdfMediaDir;
    }

    /**
     * Tags filled into the template's placeholders in addition to the article content (they win over it).
     */
    public void setCustomTagHashMap(HashMap<String, String> tags) {
        // Null is stored as an empty map, so buildHtml can always call putAll with it.
        mCustomTags = tags != null ? tags : new HashMap<String, String>();
    }

    protected String getFontSizeString(int fontSize) {
        // Example: with sizes {small, medium}, index 1 gives medium and 5 gives 5px; without
        // sizes, 16 gives 16px.
        if (mFontSizes != null && fontSize >= 0 && fontSize < mFontSizes.length) {
            return mFontSizes[fontSize];
        }
        return fontSize + "px";
    }

    /**
     * Renders the article (cached per unique key) with the font size and loads it into the WebView.
     *
     * @param webView may be null: then the article is only rendered
     * @return the rendered article, or null on failure
     */
    public Article loadToWebView(PdfArticleJsonHtmlContentProvider item, WebView webView, int fontSize) {
        try {
            // A null item or any failure while rendering is caught below and returns null.
            Article article = mArticlesCache.get(item.getUniqueKey());
            if (article == null) {
                article = new Article(item);
                mArticlesCache.put(item.getUniqueKey(), article);
            }

            article.setFontSize(fontSize);

            // A static switch in PdfArticleViewActivity picks whether relative links resolve
            // against the template dir or the issue's media dir.
            String baseUrl = PdfArticleViewActivity.USE_HTML_TEMPLATE_DIR_AS_BASE_URL ? mPathToTemplate : mPathToPdfMediaDir;
            if (webView != null) {
                // With the base URL, relative references in the HTML load files from that
                // directory.
                webView.loadDataWithBaseURL(baseUrl, article.mHtmlWithFontSize, "text/html", "utf-8", null);
            }
            return article;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    protected String buildHtml(PdfArticleJsonHtmlContentProvider item) {
        JSONObject content = item.getContentJSON();
        if (content == null) {
            content = new JSONObject();
        }

        String template = getTemplate();
        if (template == null) {
            template = "<html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1'></head><body>"
                    + "<h1>{{title}}</h1><h2>{{subtitle}}</h2><div>{{body}}</div></body></html>";
        }

        Map<String, String> values = new HashMap<>();
        Iterator<String> keys = content.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // JSON null values are left out, so their placeholders become empty.
            if (!content.isNull(key)) {
                values.put(key, content.optString(key, ""));
            }
        }
        // Custom tags go in last and override content keys of the same name.
        values.putAll(mCustomTags);

        Matcher m = PLACEHOLDER.matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = values.get(m.group(1));
            // quoteReplacement keeps $ and backslashes in values literal instead of treating them
            // as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : ""));
        }
        m.appendTail(sb);

        String html = sb.toString();
        // This gives setFontSize a </html> to attach its style to.
        if (!html.contains("</html>")) {
            html = html + "</html>";
        }
        return html;
    }

    /**
     * @return the template's text (read once), or null if there is none
     */
    protected String getTemplate() {
        // A failed read leaves mTemplate null, so the next call tries again; with no file the
        // built-in page is used.
        if (mTemplate == null && mTemplateDir != null) {
            File f = new File(mTemplateDir, TEMPLATE_FILE_NAME);
            if (f.isFile()) {
                try (InputStream in = new FileInputStream(f)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    // The bytes are held until the end so the UTF-8 decoding happens once.
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                    mTemplate = out.toString("UTF-8");
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
        return mTemplate;
    }
}
