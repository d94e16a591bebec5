/*
 * Shows each FAZHtmlPage of an issue in its own WebView inside a pager. createAndConfigureView
 * builds a page view and a PageViewHolder, which is tagged onto both the root view and the
 * WebView. loadContentToView then binds a page to that holder and loads its URI, or marks the page
 * as not ready. One shared PageWebViewClient reacts to each load: it shows the loading overlay,
 * starts a timer that hides it, and injects app state script once the load finishes. Links that
 * point at an article open an HtmlArticleAdapter. Page script calls postMessage to turn pager
 * swiping on or off.
 */
package com.obnomex.app.htmlreader;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.obnomex.app.R;
import com.obnomex.app.gui.ArticleViewPager;
import com.obnomex.app.gui.ObservableWebView;
import com.obnomex.app.htmlreader.model.FAZHtmlArticle;
import com.obnomex.app.htmlreader.model.FAZHtmlInhaltItem;
import com.obnomex.app.htmlreader.model.FAZHtmlPage;
import com.obnomex.app.model.AdManager;
import com.obnomex.app.utils.Extensions;
import com.obnomex.events.EV;
import com.obnomex.html.HtmlInterface;
import com.obnomex.html.WebViewBasePagerAdapter;
import com.obnomex.p4p.policies.network.NetworkPolicy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HtmlPageAdapter extends BaseHtmlPagerAdapter {
    /**
     * Delay after a load starts before startForceShowTask hides the loading overlay, whether or
     * not onPageFinished has arrived yet.
     */
    public final static int MAX_LOADING_TIME_IN_MS = 2000;


    /**
     * A single instance serves every page WebView. Each callback reads the PageViewHolder from the
     * view's tag, so the WebView must first have been tagged in createAndConfigureView.
     */
    class PageWebViewClient extends BaseWebViewClient {

        /**
         * Shared by all WebViews because the client is one instance. Once a URL has opened an
         * article adapter, the same URL clicked again skips the article search and goes straight
         * to the activity's URL handling.
         */
        protected String lastUrl = null;

        @Override
        public void onPageFinished(WebView view, String url) {
            // Cleared first, so links followed after this load reach handleUrl with a true final
            // argument.
            view.setTag(R.id.htmlIsLoadingTagId, false);
            final PageViewHolder vh = ((PageViewHolder) view.getTag());
            // Only the current URL is compared by the holder; the original URL is passed along but
            // not used there.
            vh.onPageFinished(view.getOriginalUrl(), url);

            // Posted to the view's queue; any throwable from the overlay change is swallowed.
            view.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        vh.loadingView.setVisibility(View.INVISIBLE);
                    } catch (Throwable e) {

                    }
                }
            });
            EV.post("eventWebViewLoadingFinished", view);
            // Pushes the online flag, audio, external, other-issue and author scripts into the
            // freshly loaded document.
            setupLoadedPage(HtmlPageAdapter.this, view, vh.page);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Marks the load as in progress, so handleUrl gets false as its final argument until
            // onPageFinished clears the tag.
            view.setTag(R.id.htmlIsLoadingTagId, true);
            final PageViewHolder vh = ((PageViewHolder) view.getTag());

            // Each load start schedules its own timer, which is not cancelled by a later finish.
            startForceShowFor(HtmlPageAdapter.this, vh);
            view.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        vh.loadingView.setVisibility(View.VISIBLE);
                    } catch (Throwable e) {

                    }
                }
            });

            EV.post("eventWebViewLoadingStarted", view);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            final PageViewHolder vh = ((PageViewHolder) view.getTag());
            // Uses the same tag that loadContentToView sets for a page that is not ready, and
            // stores the holder's page under it.
            view.setTag(R.id.htmlWasNotReadyToLoadTagId, vh.page);
        }

        @Override
        public boolean shouldOverrideUrlLoadingImpl(WebView view, String url) {
            PageViewHolder tag = (PageViewHolder) view.getTag();
            // Looks for an article link. For example, if article i has path "a.html" and the
            // clicked URL ends with "a.html", an article adapter is pushed at index i and the
            // WebView does not navigate.
            if (lastUrl == null || !url.equals(lastUrl)) {
                for (int i = 0; i < tag.page.getArticles().size(); i++) {
                    FAZHtmlArticle art = tag.page.getArticles().get(i);
                    // Advert pages are skipped, so their links fall through to handleUrl.
                    if (!art.isAdvertPage() && url.endsWith(art.getPath())) {
                        HtmlArticleAdapter articleAdapter = new HtmlArticleAdapter(getHtmlInterface(), tag.page, HtmlPageAdapter.this.mPages);
                        getHtmlInterface().getHtmlReaderActivity().pushPagerAdapter(articleAdapter, i);
                        lastUrl = url;
                        return true;
                    }
                }
            }

            // The final argument is true only when the page is not marked as loading, that is,
            // after onPageFinished.
            if (((HtmlActivity) getHtmlInterface().getHtmlReaderActivity()).handleUrl(url, tag.page, null, !((boolean) view.getTag(R.id.htmlIsLoadingTagId)))) {
                return true;
            }
            return super.shouldOverrideUrlLoadingImpl(view, url);
        }

    }


    /**
     * Holds the per-page state. On API 29 and above it registers with the activity as a
     * configuration listener, although its handler does nothing; finalize removes the listener
     * again.
     */
    public class PageViewHolder implements HtmlActivity.OnConfigurationChangedListener {
        View rootView;
        View loadingView;
        FAZHtmlPage page;
        WebView webView;
        /**
         * Set by resetGoBack so that the next finished load clears history, whatever its URL.
         */
        boolean goBackPending = false;
        /**
         * URL last passed to loadUrl; onPageFinished compares against it.
         */
        String url;

        public PageViewHolder() {
            if (Build.VERSION.SDK_INT >= 29 && getHtmlActivity() != null) {
                getHtmlActivity().addOnConfigurationChangedListener(this);
            }
        }

        public boolean canGoBack() {
            return webView.canGoBack();
        }


        public void loadUrl(String path) {
            url = path;
            webView.loadUrl(path);
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
        }

        /**
         * Clearing history when the requested URL finishes means back navigation cannot leave the
         * page's own document. For example, after loadUrl("p1.html") finishes on p1.html, history
         * is cleared; a followed link that finishes on another URL keeps history, so goBack can
         * return.
         */
        public void onPageFinished(String lastUrl, String currUrl) {
            //clear history after a reset or once the initially loaded url has finished
            if (goBackPending)
            {
                goBackPending = false;
                webView.clearHistory();
            }
            else if (currUrl.equals(url)) {
                webView.clearHistory();
            }
        }

        @Override
        protected void finalize() throws Throwable {
            if (getHtmlActivity() != null) {
                getHtmlActivity().removeOnConfigurationChangedListener(this);
            }
            super.finalize();
        }

        /**
         * Stops the current load first so that it does not continue after stepping back.
         */
        public void goBack() {
            if (canGoBack()) {
                webView.stopLoading();
                webView.goBack();
            }
        }

        /**
         * History is cleared now, and cleared again when the next load finishes through
         * goBackPending, so entries from a load still in progress are dropped too.
         */
        public void resetGoBack() {
                goBackPending = true;
                webView.clearHistory();
        }
    }


    /**
     * Index in this list equals pager position. updateItems replaces the whole list.
     */
    protected List<FAZHtmlPage> mPages;


    public HtmlPageAdapter(HtmlInterface htmlInterface, List<FAZHtmlPage> pages) {
        super(htmlInterface, false);
        this.mPages = pages;
        // Base-class field, attached to every WebView in createAndConfigureView.
        this.mWebViewClient = new PageWebViewClient();
    }

    /**
     * Static bridges that PageWebViewClient uses to reach the private setup methods.
     */
    static void setupLoadedPage(HtmlPageAdapter htmlPageAdapter, WebView view, FAZHtmlPage page) {
        htmlPageAdapter.setupPageOnLoaded(view, page);
    }

    static void startForceShowFor(HtmlPageAdapter htmlPageAdapter, PageViewHolder vh) {
        htmlPageAdapter.startForceShowTask(vh);
    }

    /**
     * Sends two javascript: URLs. The first sets the online flag, starts the podcast player and
     * adds the audio, external and other-issue scripts. The second carries the authors script for
     * the page. The podcast call sits in try/catch so that a page without a player still runs the
     * rest.
     */
    private void setupPageOnLoaded(WebView webView, FAZHtmlPage page) {
        StringBuilder sb = new StringBuilder();
        sb.append("javascript:");
        // Only NONE counts as offline; every other network state sets the flag to true.
        if (mNetwork == NetworkPolicy.NETWORK.NONE) {
            sb.append("EditionApp.setOnlineFlag(false);\n");
        } else {
            sb.append("EditionApp.setOnlineFlag(true);\n");
        }
        sb.append("try { EditionApp.podcastPlayer.appInit(); } catch (error) {}\n");
        sb.append(updateAudioStateJS(mCurrentAudioItem))
                .append(updateExternalStateJS())
                .append(updateOtherIssuesJs());
        webView.loadUrl(sb.toString());
        webView.loadUrl("javascript:" + updateAuthorsJS(page));
    }

    private void startForceShowTask(final PageViewHolder vh) {
        // The Handler is bound to the looper of the calling thread, which is the onPageStarted
        // callback.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                vh.loadingView.setVisibility(View.GONE);
            }
        }, MAX_LOADING_TIME_IN_MS);
    }

    private String updateOtherIssuesJs() {
        String json = getHtmlActivity().getOtherIssuesJson();
        // Null or empty JSON adds nothing, so the concatenated script is unchanged.
        if (json != null && !json.isEmpty()) {
            // The JSON is inserted as a literal argument of the render call.
            return String.format("EditionApp.otherEditions.render(%1$s);\n", json);
        }
        return "";
    }

    @Override
    @SuppressLint("RestrictedApi")
    protected View createAndConfigureView(ViewGroup container) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        // Not attached here; the pager adds the returned view itself.
        View rootView = inflater.inflate(R.layout.html_reader_page, container, false);
        final PageViewHolder holder = new PageViewHolder();
        holder.rootView = rootView;
        holder.webView = (WebView) rootView.findViewById(R.id.htmlPageWebView);
        holder.webView.setWebViewClient(mWebViewClient);
        holder.webView.getSettings().setJavaScriptEnabled(true);
        holder.webView.getSettings().setAllowFileAccess(true);
        holder.webView.getSettings().setUserAgentString(Extensions.INSTANCE.getFazUserAgent());
        // Exposes this adapter's @JavascriptInterface methods, such as postMessage, to page script
        // under the name appInterface.
        holder.webView.addJavascriptInterface(this, "appInterface");
        holder.loadingView = rootView.findViewById(R.id.htmlPageLoading);
        View background = rootView.findViewById(R.id.htmlArticlePageTransitionBackground);

        ViewCompat.requestApplyInsets(holder.rootView);

        // The overlay, WebView, root and transition background all get one colour, so no other
        // colour shows through while a page loads.
        int bg = ContextCompat.getColor(container.getContext(), R.color.page_background_light);
        if (holder.loadingView != null) {
            holder.loadingView.setBackgroundColor(bg);
        }

        holder.webView.setBackgroundColor(bg);
        holder.rootView.setBackgroundColor(bg);
        if (background != null) {
            background.setBackgroundColor(bg);
        }

        if (holder.loadingView != null) {
            holder.loadingView.setVisibility(View.VISIBLE);
        }
        // Tagged on the root for getItemPosition and findWebView, and on the WebView for the
        // client callbacks.
        rootView.setTag(holder);
        holder.webView.setTag(holder);
        new BaseWebChromeClient(getHtmlActivity(), holder.webView);
        holder.webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                // Positions between 1 and 149 px are ignored, so the bar is left alone near the
                // top. For example, scrollY 100 returns here, while scrollY 0 is still handled.
                if (scrollY < 150 && scrollY != 0)
                    return;

                // Near the bottom nothing changes. For example, with a maximum of 3000, scrollY
                // 2700 gives 3100 >= 3000, so the method returns.
                if (holder.webView instanceof ObservableWebView
                        && scrollY + 400 >= ((ObservableWebView)holder.webView).getMaximumScrollHeight()) {
                    return;
                }

                // Passes false when the content scrolls down and true when it scrolls up; an equal
                // position does nothing.
                if (scrollY > oldScrollY) {
                    HtmlActivity act = getHtmlActivity();
                    act.transformTopBarMenu(holder.webView, false, true);

                } else if (scrollY < oldScrollY) {
                    HtmlActivity act = getHtmlActivity();
                    act.transformTopBarMenu(holder.webView, true, true);
                }

            }
        });

        return rootView;
    }

    @Override
    protected WebView findWebView(VisibleView vv) {
        // Views not tagged with a holder, such as advert views, yield null.
        return vv.getView().getTag() instanceof PageViewHolder ?
                ((PageViewHolder) vv.getView().getTag()).webView : null;
    }

    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        super.finishUpdate(container);
        ViewCompat.requestApplyInsets(container);
    }

    public FAZHtmlPage getCurrPage() {
        try {
            // An out-of-range index or any other failure gives null.
            return mPages.get(getCurrPageIdx());
        } catch (Throwable e) {
        }
        return null;
    }

    @Override
    public View getCurrentView() {
        if (mCurrView == null) {
            return null;
        } else {
            return super.getCurrentView();
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Returns the view's current index in mPages, so the pager keeps the view after the list
        // changes. Advert views are matched by the identity of their GAdvert tag. An unknown view
        // gets POSITION_NONE and is rebuilt.
        if (object instanceof View) {
            Object tag = ((View) object).getTag();
            if (tag instanceof PageViewHolder) {
                PageViewHolder vh = (PageViewHolder) tag;
                int idx = mPages.indexOf(vh.page);
                if (idx >= 0) {
                    return idx;
                }
            } else if (tag instanceof AdManager.GAdvert) {
                for (int i = 0; i < mPages.size(); ++i) {
                    if (mPages.get(i).getAdvert() == tag) {
                        return i;
                    }
                }
            }
        }
        return POSITION_NONE;
    }

    @Override
    protected List<? extends FAZHtmlInhaltItem> getItems() {
        return mPages;
    }

    @Override
    public int getPageCount() {
        return mPages.size();
    }

    @Override
    public int getRawPageIndex(int pos) {
        // Returns -1 for an out-of-range position or a null page.
        try {
            FAZHtmlPage fazHtmlPage = mPages.get(pos);
            if (fazHtmlPage != null) {
                return fazHtmlPage.getRawPageIdx();
            }
        } catch (Throwable e) {
        }
        return -1;
    }

    @Override
    public void loadContentToView(View view, int position) {
        if (view != null) {
            final FAZHtmlPage page = mPages.get(position);
            final PageViewHolder holder = (PageViewHolder) view.getTag();
            if (holder != null) {
                holder.webView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            holder.loadingView.setVisibility(View.VISIBLE);
                        } catch (Throwable e) {

                        }
                    }
                });
                // The page is assigned before loading so that the client callbacks see the new
                // page. Stopping the old load and resetting history keeps the previous page's back
                // entries out.
                holder.page = page;
                holder.webView.onResume();
                holder.webView.stopLoading();
                holder.resetGoBack();
                try {
                    // A page that is not ready keeps its overlay visible and is recorded on the
                    // WebView; ppdPagePdfReady reloads the current page when its data arrives.
                    if (page.isReadyToLoad()) {
                        holder.webView.setTag(R.id.htmlWasNotReadyToLoadTagId, null);
                        holder.webView.setTag(R.id.htmlIsLoadingTagId, true);
                        holder.loadUrl(page.getUri());

                    } else {
                        holder.webView.setTag(R.id.htmlWasNotReadyToLoadTagId, page);
                        holder.webView.setTag(R.id.htmlIsLoadingTagId, false);
                        holder.loadingView.setVisibility(View.VISIBLE);
                    }
                } catch (Throwable e) {
                    holder.webView.setTag(R.id.htmlWasNotReadyToLoadTagId, page);
                    holder.webView.setTag(R.id.htmlIsLoadingTagId, false);
                    holder.loadingView.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    @Override
    public boolean needsDownloadPage(int position) {
        try {
            FAZHtmlPage fazHtmlPage = mPages.get(position);
            // A download is needed only when the page has an HTML file that is missing on disk. A
            // null file, or any exception, counts as no download.
            if (fazHtmlPage.getHtmlFile() != null && !fazHtmlPage.getHtmlFile().exists()) {
                return true;
            }
        } catch (Throwable e) {

        }
        return false;
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // Announces the selected page by its unique id and records an ad impression if the page
        // carries an advert.
        EV.post("htmlReaderItemSelected", mPages.get(position).getUniqueId());

        AdManager.GAdvert advert = mPages.get(position).getAdvert();
        if (advert != null) {
            advert.recordAdImpression();
        }
    }

    @JavascriptInterface
    public void postMessage(String message) {
        try {
            JSONObject root = new JSONObject(message);
            if (root.getString("name").equals("originalEvent")) {
                JSONObject event = root.getJSONObject("data");
                String type = event.getString("type");
                boolean forward = !type.equals("touchstart") && !type.equals("touchmove");
                //Disable viewpager scrolling.
                if (mPager instanceof ArticleViewPager) {
                    ((ArticleViewPager) mPager).setUserInputEnabled(forward);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void ppdPagePdfReady(int issueDate, int pageRawId, boolean[] missingParts) {
        // Reloads only when the ready page is the one on screen; other pages pick up their data
        // when they are loaded.
        if (pageRawId == getRawPageIndex(getCurrPageIdx())) {
            loadContentToView(getCurrentView(), getCurrPageIdx());
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Tells the activity which WebView belongs to the primary item each time the pager calls
        // this.
        WebView wv = WebViewBasePagerAdapter.findWebView(getCurrentView());
        HtmlActivity act = (HtmlActivity) getHtmlInterface().getHtmlReaderActivity();
        act.postWebViewChanged(wv);
    }

    @Override
    protected void updateItems(@NonNull List<? extends FAZHtmlInhaltItem> items) {
        // Items that are not pages are dropped, and the new list is built separately from the list
        // passed in.
        List<FAZHtmlPage> copy = new ArrayList<>(items.size());
        for (FAZHtmlInhaltItem it : items) {
            if (it instanceof FAZHtmlPage) {
                copy.add((FAZHtmlPage) it);
            }
        }
        this.mPages = copy;
    }
}
