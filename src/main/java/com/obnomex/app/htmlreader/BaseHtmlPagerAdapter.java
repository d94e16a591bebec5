/*
 * Shared base for the HTML reader's pager adapter: it mixes web pages with advert pages, keeps a
 * small cache of loaded adverts, and pushes app state into the pages' JavaScript. Events
 * registered in the constructor arrive in uiEvent, which wraps each change (network, external
 * content, authors, text size, audio) in a ViewOp applied to the visible web views. The inner web
 * view client appends a font-size rule to the app stylesheet and routes links to deeplink
 * handling. The chrome client unlocks external content once a page is mostly loaded. Subclasses
 * supply the item list, its replacement and the web view lookup.
 */
package com.obnomex.app.htmlreader;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.obnomex.app.FAZApp;
import com.obnomex.app.audio.FAZAudioItem;
import com.obnomex.app.htmlreader.model.FAZHtmlInhaltItem;
import com.obnomex.app.model.AdManager;
import com.obnomex.app.tracking.ConsentManager;
import com.obnomex.audio.media.AudioPlayer;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.html.HtmlInterface;
import com.obnomex.html.WebViewBasePagerAdapter;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.network.NetworkPolicy;
import com.obnomex.p4p.ui.P4PWebChromeClient;
import com.sourcepoint.cmplibrary.util.AuthIdUtils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public abstract class BaseHtmlPagerAdapter extends WebViewBasePagerAdapter implements EvReceiver, AdManager.GAdvertCallback {

    protected BaseWebViewClient mWebViewClient;

    protected int mFontSizeLvl = 0; //0 - default

    //keep only ~ 6 ads in memory
    protected LruCache<String, AdManager.GAdvert> mLoadedAdsCache = new LruCache<String, AdManager.GAdvert>(6) {

        // Called for evictions, explicit remove() and evictAll() alike, so every advert leaving
        // the cache has its resources released.
        @Override
        protected void entryRemoved(boolean evicted, String key, AdManager.GAdvert oldValue, AdManager.GAdvert newValue) {
            //drop oldValue from memory => release it
            oldValue.releaseAdResources();
        }

        // Each entry counts as 1, so the capacity of 6 is a count of adverts keyed by ad unit id,
        // not bytes.
        @Override
        protected int sizeOf(String key, AdManager.GAdvert value) {
            return 1;
        }
    };

    /**
     * Last active network read from the network policy; NetworkStateOp reads it when it runs.
     */
    protected NetworkPolicy.NETWORK mNetwork;
    /**
     * Last audio script queued for the pages, used to skip resending an identical script; null
     * after a call that produced no script.
     */
    protected String mLastAudioAction;
    /**
     * Audio item the pages last heard about; updateAudioStateJS compares a new item against it to
     * decide whether to send a close event.
     */
    protected FAZAudioItem mCurrentAudioItem;

    public BaseHtmlPagerAdapter(HtmlInterface mHtmlInterface, boolean addToCache) {
        super(mHtmlInterface, addToCache);

        // Reads the text size before any page loads, so the stylesheet interception uses the
        // current value.
        setFontSizeLvl();

        EV.register("evNetworkMonitorStatusUpdate", this);
        EV.register("evTextSizeChanged", this);

        mNetwork = App.get().getNetworkPolicy().getActiveNetwork();

        EV.register("evAudioPlayerItemChanged", this);
        EV.register("evAudioPlayerStateChanged", this);

        EV.register("ExternalContentChanged", this);

        EV.register("EV_TOPIC_FOLDERS_UPDATED", this);

        // Picks up an item that is already playing, so a later change of item can send a close
        // event for it.
        AudioPlayer player = BaseMediaBrowserService.getPlayer();
        if (player != null && player.getCurrentItem() instanceof FAZAudioItem) {
            mCurrentAudioItem = (FAZAudioItem) player.getCurrentItem();
        }
    }

    @Override
    public void destroyCache() {
        super.destroyCache();
        // evictAll runs entryRemoved for every cached advert, releasing them all.
        mLoadedAdsCache.evictAll();
    }

    @Override
    public void destroyCustomItem(ViewGroup container, int position, Object item) {
        View v = (View) item;
        if (v == null)
            return;

        //detach ad from the current view
        if (v != null && v.getTag() instanceof AdManager.GAdvert) {
            AdManager.GAdvert advert = (AdManager.GAdvert) v.getTag();
            advert.detach(container);
        }

        // Resets the layout and the transforms the pager may have applied, so the view can be
        // reused as a blank item.
        v.setLayoutParams(createBlankLayoutParams());
        v.setTranslationX(0.0f);
        v.setTranslationY(0.0f);
        v.setTranslationZ(0.0f);
        //disable animation if any was on it
        v.setAlpha(1.0f);
    }

    @Override
    public Object instantiateCustomItem(ViewGroup container, int position) {
        FAZHtmlInhaltItem page = getItems().get(position);

        AdManager.GAdvert advert = page.getAdvert();

        // Starts loading the page's advert with this adapter as callback; the outcome arrives in
        // onAdvertLoaded or onAdvertNotAvailable.
        advert.load(container, this);

        return advert.getAdView();
    }

    @Override
    public boolean isCustomItem(View v, int position) {
        // With no view yet, the page's item decides whether this position is an advert page.
        if (v == null) {
            FAZHtmlInhaltItem page = getItems().get(position);
            return page.isAdvertPage();
        } else {
            //rely on the view itself to represent ad page - if it contains advert instance in tag - it's advert page
            return (v.getTag() instanceof AdManager.GAdvert);
        }
    }

    @Override
    public void onAdvertNotAvailable(final AdManager.GAdvert advert) {
        // Runs on the UI thread because it replaces the adapter's data and notifies the pager.
        getHtmlInterface().getHtmlReaderActivity().runOnUiThread(new Runnable() {
            public void run() {

                mLoadedAdsCache.remove(advert.getAdUnitId());

                //remove the advert from the pagination
                final List<FAZHtmlInhaltItem> items = new ArrayList<>(getItems());
                int currentIdx = getCurrPageIdx();
                int removedCnt = 0;
                // Renumbers pages while removing: removedCnt drops by one per removed page and
                // shifts every later index. Example: with pages 0 to 5 and the advert at 3, pages
                // 4 and 5 become 3 and 4.
                for (Iterator<FAZHtmlInhaltItem> itemIt = items.iterator(); itemIt.hasNext(); ) {
                    FAZHtmlInhaltItem page = itemIt.next();
                    if (page.getAdvert() == advert) {
                        itemIt.remove();
                        --removedCnt;
                    } else {
                        page.updateIdx(page.getIdx() + removedCnt);
                    }
                }
                // Clamps the old current index to the shorter list, e.g. 5 with five pages left
                // becomes 4; an empty list stays at 0.
                int idx = currentIdx;
                while (idx >= items.size() && idx > 0)
                    --idx;
                // The new list is installed before notifyDataSetChanged so the pager rebuilds from
                // it.
                updateItems(items);
                notifyDataSetChanged();

                EV.post("eventUnavailableAdvertRemoved", advert);

                // Decrements the activity's stored last selected index and then selects the
                // clamped index; any exception is ignored.
                try {
                    //select the page again after the removal
                    --getHtmlActivity().mLastSelectedHpaIdx;
                    getHtmlActivity().onPageSelected(idx);
                } catch (Exception ex) {

                }
            }
        });

    }

    /**
     * Only the first advert per ad unit id is cached; a put over an existing key would release
     * that entry through entryRemoved.
     */
    @Override
    public void onAdvertLoaded(AdManager.GAdvert advert) {
        //put the loaded advert in cache as well
        if (advert != null && mLoadedAdsCache.get(advert.getAdUnitId()) == null) {
            mLoadedAdsCache.put(advert.getAdUnitId(), advert);
        }
    }

    protected abstract List<? extends FAZHtmlInhaltItem> getItems();

    protected abstract void updateItems(List<? extends FAZHtmlInhaltItem> items);

    protected void setFontSizeLvl() {
        mFontSizeLvl = FAZApp.get().getSettingTextSize();
    }

    public HtmlActivity getHtmlActivity() {
        return (HtmlActivity) getHtmlInterface().getHtmlReaderActivity();
    }

    public abstract int getRawPageIndex(int idx);

    public abstract boolean needsDownloadPage(int idx);

    @Override
    public boolean uiEvent(String name, Object sender) {

        // Events are ignored and reported as unhandled until the pager is attached.
        if (mPager == null) {
            return false;
        }

        if (name.equals("evNetworkMonitorStatusUpdate")) {

            // Re-read before the op is queued, because NetworkStateOp reads mNetwork when it runs.
            mNetwork = App.get().getNetworkPolicy().getActiveNetwork();

            requestOpForVisibleViews(new NetworkStateOp(this));

            return true;
        }

        if (name.equals("ExternalContentChanged")) {
            // Only queued when there is script; with external content disabled the base returns an
            // empty string.
            final String js = updateExternalStateJS();
            if (js != null && js.length() > 0) {
                requestOpForVisibleViews(new JsEvalOp(this, js));
            }

            return true;
        }

        if (name.equals("EV_TOPIC_FOLDERS_UPDATED")) {
            requestOpForVisibleViews(new AuthorsRefreshOp(this));

            return true;
        }

        if (name.equals("evTextSizeChanged")) {
            setFontSizeLvl();

            // Reloading the visible pages requests the stylesheet again, and
            // shouldInterceptRequest appends the new size.
            requestOpForVisibleViews(new ContentReloadOp(this));

            return true;
        }

        if (name.equals("evAudioPlayerItemChanged") ||
                name.equals("evAudioPlayerStateChanged")) { //covers play / pause actions as well

            // A player item that is not a FAZAudioItem counts as no item, which yields a close
            // event for the previous one.
            AudioPlayer player = BaseMediaBrowserService.getPlayer();
            if (player != null && player.getCurrentItem() instanceof FAZAudioItem) {
                updateAudioState((FAZAudioItem) player.getCurrentItem());
            } else {
                updateAudioState(null);
            }

            return true;
        }

        // Only the names above are handled; anything else returns false.
        return false;
    }

    /**
     * The script is built before the new item is stored, because updateAudioStateJS compares
     * against the previous mCurrentAudioItem.
     */
    protected void updateAudioState(FAZAudioItem item) {
        String jsString = updateAudioStateJS(item);

        mCurrentAudioItem = item;
        if (jsString != null && jsString.length() > 0) {
            if (mLastAudioAction != null && mLastAudioAction.equals(jsString)) {
                return; //avoid firing same thing over and over
            }

            final String url = "javascript:" + jsString;
            if (AdManager.sharedManager().isJSDebugMode()) {
                Log.d("AUDIO_JS", "sent JS " + jsString);
            }

            // Sends the whole script as a javascript: URL to every visible view; it is remembered
            // as the last action only after being queued.
            requestOpForVisibleViews(new UrlLoadOp(this, url));
            mLastAudioAction = jsString;
        } else {
            mLastAudioAction = null;
        }
    }

    /**
     * Builds up to two event calls: first a close for the previous podcast when the item is gone
     * or its podcast URL changed, then the new item's loading, play or pause state, where loading
     * wins over playing. Any error stops the build and returns what was collected so far, possibly
     * empty.
     */
    protected String updateAudioStateJS(FAZAudioItem item) {

        String ret = "";
        try {

            if (item == null || mCurrentAudioItem != null && !(item.getPodcastInfoUrl().equalsIgnoreCase(mCurrentAudioItem.getPodcastInfoUrl()))) {
                //closed
                final String currAudioUrl = (mCurrentAudioItem != null && mCurrentAudioItem.getPodcastInfoUrl() != null) ? mCurrentAudioItem.getPodcastInfoUrl() : null;
                // No close is sent when there was no previous item or it had no URL.
                if (currAudioUrl != null && currAudioUrl.length() > 0) {
                    JSONObject obj = new JSONObject();
                    obj.put("type", "close");
                    obj.put("url", currAudioUrl);

                    JSONObject obj2 = new JSONObject();
                    obj2.put("detail", obj);

                    // The payload is nested under a detail key and placed between single quotes by
                    // PODCAST_STATE_JS, so it is escaped first.
                    ret += String.format(PODCAST_STATE_JS, escapeForSingleQuotedJs(obj2.toString()));
                }
            }

            if (item != null) {
                final String currAudioUrl = (item.getPodcastInfoUrl() != null) ? item.getPodcastInfoUrl() : null;
                if (currAudioUrl != null && currAudioUrl.length() > 0) {
                    // Without a player, no state is sent for the new item.
                    if (BaseMediaBrowserService.getPlayer() != null) {

                        boolean isPlaying = BaseMediaBrowserService.getPlayer().isPlaying();

                        if (BaseMediaBrowserService.getPlayer().isLoading()) {

                            JSONObject obj = new JSONObject();
                            obj.put("type", "loading");
                            obj.put("url", currAudioUrl);

                            JSONObject obj2 = new JSONObject();
                            obj2.put("detail", obj);

                            ret += String.format(PODCAST_STATE_JS, escapeForSingleQuotedJs(obj2.toString()));

                        } else if (isPlaying) {
                            JSONObject obj = new JSONObject();
                            obj.put("type", "play");
                            obj.put("url", currAudioUrl);

                            JSONObject obj2 = new JSONObject();
                            obj2.put("detail", obj);

                            ret += String.format(PODCAST_STATE_JS, escapeForSingleQuotedJs(obj2.toString()));

                        } else {
                            // Remaining time in whole seconds, e.g. duration 300000 and position
                            // 120000 give 180; it is added only when positive, so an unknown
                            // duration leaves it out.
                            long remainingSeconds = 0L;
                            if (BaseMediaBrowserService.getPlayer().getDuration() > 0) {
                                remainingSeconds = (BaseMediaBrowserService.getPlayer().getDuration() - BaseMediaBrowserService.getPlayer().getPosition()) / 1000;
                            }

                            JSONObject obj = new JSONObject();
                            obj.put("type", "pause");
                            obj.put("url", currAudioUrl);
                            if (remainingSeconds > 0) {
                                obj.put("remainingTime", remainingSeconds);
                            }

                            JSONObject obj2 = new JSONObject();
                            obj2.put("detail", obj);

                            ret += String.format(PODCAST_STATE_JS, escapeForSingleQuotedJs(obj2.toString()));
                        }

                    }
                }
            }
        } catch (Throwable err) {

        }

        return ret;
    }

    /**
     * Backslashes are doubled before quotes are escaped; the other order would double the
     * backslash just added. Example: a'b becomes a\'b and a\b becomes a\\b.
     */
    private static String escapeForSingleQuotedJs(String s) {
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Hook for author follow-state script; the base returns none, so AuthorsRefreshOp does nothing
     * unless a subclass overrides this.
     */
    protected String updateAuthorsJS(FAZHtmlInhaltItem inhalt) {
        return "";
    }

    /**
     * Returns the unlock call when the consent manager allows external content, else an empty
     * string, which callers treat as nothing to run.
     */
    protected String updateExternalStateJS() {
        String jsString = "";

        if (!ConsentManager.get().getExternalContentDisabled()) {
            jsString += BaseHtmlPagerAdapter.ENABLE_EXTERNAL_CONTENT_JS;
        }

        return jsString;
    }

    /**
     * The templates below are filled with String.format and run as javascript: URLs; any value
     * placed inside single quotes must be escaped first.
     */
    public static final String CSS_ENCODING = "utf-8";
    public static final String CSS_MIME_TYPE = "text/css";

    public static final String SET_IS_TABLET_JS = "EditionApp.setDeviceType('tablet');\n";
    public static final String SET_IS_SMARTPHONE_JS = "EditionApp.setDeviceType('smartphone');\n";

    public static final String SET_ONLINE_JS = "EditionApp.setOnlineFlag(true);\n";
    public static final String SET_OFFLINE_JS = "EditionApp.setOnlineFlag(false);\n";
    /**
     * Appended after the app stylesheet, so with !important it overrides the page's font size; the
     * level is inserted as the pixel value, e.g. 18 gives 18px.
     */
    public static final String SET_FONT_SIZE_CSS = ".edition-view { font-size: %1$dpx !important; }\n";
    public static final String SRV_ICON_TOGGLE_ACTIVE_JS = "EditionApp.sharer.toggleActiveState('%1$s');\n";
    public static final String SRV_ICON_ACTIVE_JS = "EditionApp.sharer.setActiveState('%1$s', %2$s);\n";
    public static final String SRV_ICON_REMOVE_JS = "EditionApp.sharer.removeService('%1$s');\n";

    public static final String PODCAST_INIT_JS = "try { EditionApp.podcastPlayer.appInit(); } catch (error) {}\n";
    public static final String PODCAST_STATE_JS = "EditionApp.podcastPlayer.onPlayerEvent('%1$s');\n";

    public static final String OTHER_ISSUES_JS = "EditionApp.otherEditions.render(%1$s);\n";

    public static final String ENABLE_RELATED_ARTICLES_JS = "EditionApp.showRelatedArticles();\n";
    public static final String ENABLE_EXTERNAL_CONTENT_JS = "GDPRUnlock();\n";

    public static final String AUTHOR_SET_SELECTED_JS = "EditionApp.authorFollower.markAsFollowed(%1$s);\n";
    public static final String AUTHOR_SET_UNSELECTED_JS = "EditionApp.authorFollower.markAsUnfollowed(%1$s);\n";

    /**
     * Maps a visible pager view to its WebView; every ViewOp reaches its page through this.
     */
    protected abstract WebView findWebView(@NonNull WebViewBasePagerAdapter.VisibleView visibleView);

    /**
     * Web view client for reader pages; shouldOverrideUrlLoadingImpl is asked first, so subclasses
     * can claim a URL.
     */
    public class BaseWebViewClient extends WebViewClient {

        protected boolean shouldOverrideUrlLoadingImpl(WebView view, String url) {
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (shouldOverrideUrlLoadingImpl(view, request.getUrl().toString())) {
                return true;
            }
            // The framework's default for the request overload passes the URL string to the String
            // overload, so deeplinks are checked there too.
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (shouldOverrideUrlLoadingImpl(view, url)) {
                return true;
            }

            // A null or false result leaves the URL to the default handling.
            Boolean resp = FAZApp.get().getDeeplinkPolicy().handleDeeplink(getHtmlActivity(), Uri.parse(url));
            if (resp != null && resp) {
                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            try {
                // Attaches the auth id to the web view before the page loads, only for URLs the
                // consent manager marks and only with a non-empty id; failures are ignored so
                // loading goes on.
                if (ConsentManager.get().shouldAuthenticateRequest(url)) {

                    String authId = ConsentManager.get().getAuthId();

                    if(authId != null && authId.length() > 0) {
                        AuthIdUtils.setAuthId(authId, view);
                    }
                }
            } catch (Throwable err) {

            }

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            try {
                // Matches the app stylesheet by its last path segment and opens it from a file
                // path for file URLs, or over the network otherwise; if it can't be opened, the
                // request falls through to default loading.
                if (request != null && request.getUrl() != null && request.getUrl().getLastPathSegment() != null && request.getUrl().getLastPathSegment().equalsIgnoreCase("styles-app.min.css")) {

                    InputStream externalCssIS = null;
                    try {
                        if (request.getUrl().getScheme() != null && request.getUrl().getScheme().equalsIgnoreCase("file")) {
                            externalCssIS = new FileInputStream(request.getUrl().getPath());
                        } else {
                            externalCssIS = new URL(request.getUrl().toString()).openStream();
                        }
                    } catch (Throwable err) {
                    }

                    if (externalCssIS != null) {

                        String css = String.format(SET_FONT_SIZE_CSS, mFontSizeLvl);

                        // Streams the original stylesheet followed by the font-size rule as one
                        // response, without reading the stylesheet into memory.
                        List<InputStream> iss = Arrays.asList(externalCssIS, new ByteArrayInputStream(css.getBytes()));
                        InputStream replacedIS = new SequenceInputStream(Collections.enumeration(iss));

                        return new WebResourceResponse(CSS_MIME_TYPE, CSS_ENCODING, replacedIS);
                    }
                }

                // In JS debug mode, both app script names are served from a remote development
                // script; the timestamp query parameter makes each fetch a fresh URL.
                if (AdManager.sharedManager().isJSDebugMode() && request != null && request.getUrl() != null && request.getUrl().getLastPathSegment() != null &&
                        (request.getUrl().getLastPathSegment().equalsIgnoreCase("scripts-app.dev.js") || request.getUrl().getLastPathSegment().equalsIgnoreCase("scripts-app.min.js"))) {

                    InputStream externalJsIS = null;
                    try {
                        externalJsIS = new URL("https://staging-scripts.example/app/scripts-app.dev.js?v=" + System.currentTimeMillis()).openStream();
                    } catch (Throwable err) {
                    }

                    if (externalJsIS != null) {
                        return new WebResourceResponse("text/javascript", "utf-8", externalJsIS);
                    }
                }
            } catch (Throwable err) {
                // Any unexpected error falls back to default loading.
                return super.shouldInterceptRequest(view, request);
            }
            return super.shouldInterceptRequest(view, request);
        }

        /**
         * Same interception for the String overload, which older WebView versions call instead of
         * the request one.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (url != null) {
                final Uri uri = Uri.parse(url);

                if (uri != null && uri.getLastPathSegment() != null && uri.getLastPathSegment().equalsIgnoreCase("styles-app.min.css")) {

                    InputStream externalCssIS = null;
                    try {
                        if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("file")) {
                            externalCssIS = new FileInputStream(uri.getPath());
                        } else {
                            externalCssIS = new URL(url).openStream();
                        }
                    } catch (Throwable err) {
                    }

                    if (externalCssIS != null) {

                        String css = String.format(SET_FONT_SIZE_CSS, mFontSizeLvl);

                        List<InputStream> iss = Arrays.asList(externalCssIS, new ByteArrayInputStream(css.getBytes()));
                        InputStream replacedIS = new SequenceInputStream(Collections.enumeration(iss));

                        return new WebResourceResponse(CSS_MIME_TYPE, CSS_ENCODING, replacedIS);
                    }
                }

                if (AdManager.sharedManager().isJSDebugMode() && uri != null && uri.getLastPathSegment() != null &&
                        (uri.getLastPathSegment().equalsIgnoreCase("scripts-app.dev.js") || uri.getLastPathSegment().equalsIgnoreCase("scripts-app.min.js"))) {

                    InputStream externalJsIS = null;
                    try {
                        externalJsIS = new URL("https://staging-scripts.example/app/scripts-app.dev.js?v=" + System.currentTimeMillis()).openStream();
                    } catch (Throwable err) {
                    }

                    if (externalJsIS != null) {
                        return new WebResourceResponse("text/javascript", "utf-8", externalJsIS);
                    }
                }
            }
            return super.shouldInterceptRequest(view, url);
        }
    }

    /**
     * Chrome client that runs the external-content script once per page load.
     */
    public class BaseWebChromeClient extends P4PWebChromeClient {

        private boolean mExternalContentSet = false;

        public BaseWebChromeClient(ActivityCallback activity, WebView webView) {
            super(activity, webView);
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            super.onProgressChanged(view, progress);

            // A progress of 0 or less marks a new load and re-arms the flag.
            if (progress <= 0) {
                mExternalContentSet = false;
            }

            // The script runs once per load; e.g. progress 80, 90 and 100 trigger it only at 80.
            if (progress >= 80 && !mExternalContentSet) {
                mExternalContentSet = true;

                final String js = updateExternalStateJS();
                if (js != null && js.length() > 0) {
                    view.loadUrl("javascript:" + js);
                }
            }
        }

    }

}
