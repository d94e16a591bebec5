/*
 * Presents the articles of one or more HTML pages as a swipeable pager, one WebView per article,
 * with advert entries inserted between articles. The constructor flattens every page's articles
 * into one list, and a position in that list is the pager position used by every index-based
 * method. addAdverts rewrites that list, so callers must use the index it returns.
 * loadContentToView binds an article to a reused view holder and loads its URI. The inner
 * WebViewClient then injects setup JavaScript and turns custom-scheme links from the page into
 * bookmark, share and author-follow actions. Bookmarks go through the app bookmarks policy, keyed
 * by group, issue and article id.
 */
package com.obnomex.app.htmlreader;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.app.FAZApp;
import com.obnomex.app.R;
import com.obnomex.app.gui.ArticleViewPager;
import com.obnomex.app.htmlreader.model.FAZHtmlArticle;
import com.obnomex.app.htmlreader.model.FAZHtmlInhaltItem;
import com.obnomex.app.htmlreader.model.FAZHtmlInterface;
import com.obnomex.app.htmlreader.model.FAZHtmlPage;
import com.obnomex.app.model.AdManager;
import com.obnomex.app.model.ShareHelper;
import com.obnomex.app.tmgs.FAZTMGSManager;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.app.utils.Extensions;
import com.obnomex.events.EV;
import com.obnomex.html.HtmlInterface;
import com.obnomex.html.HtmlReaderActivity;
import com.obnomex.html.WebViewBasePagerAdapter;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.network.NetworkPolicy;
import com.obnomex.util.print.PrintUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HtmlArticleAdapter extends BaseHtmlPagerAdapter {
    /**
     * Page the reader was opened on. It is compared by reference when computing the first-article
     * offset and by unique id in containsPage.
     */
    protected FAZHtmlPage mInitiallySelectedPage;
    protected List<FAZHtmlPage> mAllHtmlPages;

    /**
     * Flat article list across all pages, later including advert entries; its index equals the
     * pager position.
     */
    protected List<FAZHtmlArticle> mArticles;


    /**
     * allHtmlPages must not be null here, because its size is read right away. Articles keep page
     * order, then article order within each page.
     */
    public HtmlArticleAdapter(HtmlInterface htmlInterface, FAZHtmlPage selectedPage, List<FAZHtmlPage> allHtmlPages) {
        super(htmlInterface, false);

        mInitiallySelectedPage = selectedPage;
        mAllHtmlPages = allHtmlPages;

        mArticles = new ArrayList<>();
        for(int i = 0; i < mAllHtmlPages.size(); i++) {
            FAZHtmlPage page = mAllHtmlPages.get(i);
            mArticles.addAll(page.getArticles());
        }

        mWebViewClient = new ArticleWebViewClient();
    }


    public FAZHtmlPage getPage() {
        FAZHtmlArticle aTmp = getCurrArticle();
        return aTmp.getPage();
    }


    /**
     * Counts the articles on the pages before the initially selected one, matched by reference.
     * Example: pages with 3, 2 and 4 articles and the third selected gives 5. If the page is not
     * in the list the total is returned. The count is based on page article lists, so it ignores
     * advert entries.
     */
    public int getSelectedPageFirstArticleOffset() {
        if(mAllHtmlPages == null)  return 0;

        int c = 0;
        for (int i = 0; i < mAllHtmlPages.size(); i++) {
            FAZHtmlPage aPage = mAllHtmlPages.get(i);
            if(aPage == mInitiallySelectedPage)
                return c;

            c += aPage.getArticles().size();
        }

        return c;
    }


    /**
     * Inserts one advert after the current article when its page has an ad position id, then one
     * after the first article of each later run of a different page. All entries are renumbered
     * and the current article's new index is returned. Example: [a1,a2,b1,b2] with index 0 and
     * both pages having ids becomes [a1,adA,a2,b1,adB,b2], and 0 is returned.
     */
    public int addAdverts(int currArticleIdx) {
        //add advert
        FAZHtmlArticle currArticle = mArticles.get(currArticleIdx);
        FAZHtmlPage aPage = currArticle.getPage();

        if (aPage.getArticleAd1PostionID() != null && aPage.getArticleAd1PostionID().length() > 0) {
            AdManager.GAdvert ad = AdManager.sharedManager().createAdvert(aPage.getArticleAd1PostionID(), ((FAZHtmlInterface)getHtmlInterface()).getIssue());
            FAZHtmlArticle aAdArticle = new FAZHtmlArticle(aPage, ad);


            // With fewer than two entries the advert is appended; otherwise it goes after the
            // current article, or just before the last entry when the current one is last.
            if (mArticles.size() < 2) {
                mArticles.add(aAdArticle);
            }
            else {
                if (currArticleIdx < mArticles.size() - 1) {
                    mArticles.add(currArticleIdx + 1, aAdArticle);
                }
                else {
                    mArticles.add(mArticles.size() - 1, aAdArticle);
                }
            }
        }

        //add adverts for the other pages
        FAZHtmlPage oldPage = null;
        // The size is read again on each pass, so inserted adverts are visited too. An advert
        // carries its page, so it equals oldPage and gets no advert of its own.
        for (int i = 0; i < mArticles.size(); i++) {
            FAZHtmlArticle aTestArticle = mArticles.get(i);
            FAZHtmlPage aTestPage = aTestArticle.getPage();

            if (aTestPage != aPage && aTestPage != oldPage) {
                if (aTestPage.getArticleAd1PostionID() != null && aTestPage.getArticleAd1PostionID().length() != 0) {
                    AdManager.GAdvert ad = AdManager.sharedManager().createAdvert(aTestPage.getArticleAd1PostionID(),  ((FAZHtmlInterface)getHtmlInterface()).getIssue());

                    FAZHtmlArticle aAdArticle = new FAZHtmlArticle(aTestPage, ad);

                    if (i < mArticles.size() - 1) {
                        mArticles.add(i + 1, aAdArticle);
                    }
                    else {
                        mArticles.add(mArticles.size() - 1, aAdArticle);
                    }
                }

                // oldPage changes even when the page has no ad id, so each run of consecutive
                // same-page entries is handled once.
                oldPage = aTestPage;
            }
        }

        // mIdx must match list positions after the insertions, because the return value and later
        // lookups rely on it.
        for (int i = 0; i < mArticles.size(); i++) {
            mArticles.get(i).mIdx = i;
        }

        return currArticle.mIdx;
    }




    /**
     * Any failure, such as an index outside the list, yields null, so getPage above needs a valid
     * current index.
     */
    public FAZHtmlArticle getCurrArticle() {
        try {
            int currIdx = getCurrPageIdx();
            return mArticles.get(currIdx);
        }
        catch (Throwable e) {

        }

        return null;
    }


    @Override
    protected List<? extends FAZHtmlInhaltItem> getItems() {
        return mArticles;
    }



    @Override
    protected void updateItems(@NonNull List<? extends FAZHtmlInhaltItem> items) {
        List<FAZHtmlArticle> articles = new ArrayList<>(items.size());

        for(FAZHtmlInhaltItem item : items) {
            if(item instanceof FAZHtmlArticle) {
                articles.add((FAZHtmlArticle)item);
            }
        }

        mArticles = articles;
    }


    @Override
    public int getPageCount() {
        return mArticles.size();
    }


    @Override
    public String getSpeechTextData(int idx) {
        return mArticles.get(idx).getSpeechTextData();
    }


    @Override
    public boolean speechEnabled(int idx) {
        return true;
    }


    @Override
    public Object instantiateCustomItem(ViewGroup container, int position) {
        // Until the requested attach position has been reached, only that position and its direct
        // neighbours get a view. Example: requested 10, so position 8 returns null.
        if (Math.abs(mAttachRequestedPosition - position) > 1 && !mAttachRequestedPositionAchieved)
            return null;

        return super.instantiateCustomItem(container, position);
    }


    /**
     * ViewPager reads POSITION_NONE as "item gone" and removes the view. Article views are found
     * by list lookup and advert views by reference to their advert object.
     */
    @Override
    public int getItemPosition(Object object) {
        if (!(object instanceof View)) {
            return POSITION_NONE;
        }

        Object obj = ((View)object).getTag();

        if(obj instanceof ArticleViewHolder) {
            FAZHtmlArticle a = ((ArticleViewHolder)obj).article;
            if(a == null)  return POSITION_NONE;

            int idx = mArticles.indexOf(a);
            if(idx >= 0) {
                return idx;
            }
        }
        else if(obj instanceof AdManager.GAdvert) {
            for (int i = 0; i < mArticles.size(); i++) {
                FAZHtmlArticle a = mArticles.get(i);
                AdManager.GAdvert aTestAdv = a.getAdvert();

                if(aTestAdv == obj) {
                    return i;
                }
            }
        }

        return POSITION_NONE;
    }


    /**
     * Matches by getUniqueId against the initially selected page first, then against every page in
     * the list.
     */
    public boolean containsPage(FAZHtmlPage page) {
        if(mInitiallySelectedPage.getUniqueId() == page.getUniqueId())
            return true;

        if(mAllHtmlPages != null) {
            for(int i = 0; i < mAllHtmlPages.size(); i++) {
                FAZHtmlPage aPageTmp = mAllHtmlPages.get(i);

                if(aPageTmp.getUniqueId() == page.getUniqueId())
                    return true;
            }
        }

        return false;
    }


    @Override
    public int getRawPageIndex(int adjustedIdx) {
        try {
            FAZHtmlArticle a = mArticles.get(adjustedIdx);
            if(a != null) {
                return a.getRawPageIdx();
            }
        }
        catch (Throwable e) {

        }

        return -1;
    }


    @Override
    public int getFontSizeAdjustLvlCount() {
        return 0;
    }


    @Override
    public int getFontSizeAdjustCurrLvl() {
        return 0;
    }




    @Override
    public boolean needsDownloadPage(int idx) {
        try {
            FAZHtmlArticle a = mArticles.get(idx);
            if(a.getHtmlFile() != null && !a.getHtmlFile().exists()) {
                return true;
            }
        }
        catch (Throwable e) {

        }

        return false;
    }


    /**
     * Swiping past either end leaves the reader through a back press, except when the loop starts
     * from the old end.
     */
    @Override
    public void onLoopForward(boolean fromOldStart) {
        if(!fromOldStart) {
            getHtmlInterface().getHtmlReaderActivity().onBackPressed();
        }
    }


    @Override
    public void onLoopBack(boolean fromOldEnd) {
        if(!fromOldEnd) {
            getHtmlInterface().getHtmlReaderActivity().onBackPressed();
        }
    }


    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // Announces the article at the pager's current index by its unique id, which also covers
        // advert entries.
        EV.post("htmlReaderItemSelected", mArticles.get(getCurrPageIdx()).getUniqueId());
    }


    /**
     * Called from page scripts through the "appInterface" bridge registered in
     * createAndConfigureView, on a WebView thread rather than the UI thread. Only messages named
     * "originalEvent" count. Paging stays off while a touchstart or touchmove is reported, and any
     * other event type turns it back on.
     */
    @JavascriptInterface
    public void postMessage(String message) {
        try {
            JSONObject json = new JSONObject(message);
            if (!json.getString("name").equals("originalEvent")) {
                return;
            }

            String type = json.getJSONObject("data").getString("type");

            //disable paging while the page is handling touches itself
            boolean inputEnabled = !type.equals("touchstart") && !type.equals("touchmove");
            ViewPager pager = mPager;
            if (pager instanceof ArticleViewPager) {
                ((ArticleViewPager) pager).setUserInputEnabled(inputEnabled);
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }


    @Override
    public void ppdPagePdfReady(int idx, int rawPageIdx, boolean[] readyStates) {
        // Reloads the visible pages only when the ready raw page belongs to the article now shown.
        if (rawPageIdx == getCurrArticle().getRawPageIdx()) {
            requestReloadVisiblePages();
        }
    }


    @Override
    public boolean incFontSize() {
        return false;
    }


    @Override
    public boolean decFontSize() {
        return false;
    }


    @Override
    public boolean bookmarksEnabled(int idx) {
        return true;
    }

    @Override
    public boolean fontSizeAdjustEnabled(int idx) {
        return false;
    }


    /**
     * Views are reused, so the holder's article and position are rebound here before loading. The
     * WebViewClient callbacks read both.
     */
    @Override
    public void loadContentToView(View v, int position) {
        if(v == null) {
            return;
        }

        ArticleViewHolder vh = (ArticleViewHolder) v.getTag();
        if(vh == null) {
            return;
        }

        try {
            vh.loadingView.setVisibility(View.VISIBLE);
            vh.webView.onResume();
        }
        catch (Throwable e) {

        }

        FAZHtmlArticle article = mArticles.get(position);
        FAZHtmlPage page =article.getPage();

        vh.article = article;
        vh.position = position;

        try {
            // A page that is not ready is stored on the WebView under the not-ready tag so it can
            // be loaded later, and the loading flag is cleared.
            if (!page.isReadyToLoad()) {
                vh.webView.setTag(R.id.htmlWasNotReadyToLoadTagId, page);
                vh.webView.setTag(R.id.htmlIsLoadingTagId, false);
            } else {
                vh.webView.setTag(R.id.htmlWasNotReadyToLoadTagId, null);
                vh.webView.setTag(R.id.htmlIsLoadingTagId, true);

                vh.webView.loadUrl(article.getUri());
            }
        }
        catch (Throwable e) {
            // A failed load is recorded the same way as a page that was not ready, so it can be
            // retried.
            vh.webView.setTag(R.id.htmlWasNotReadyToLoadTagId, page);
            vh.webView.setTag(R.id.htmlIsLoadingTagId, false);
        }
    }



    @Override
    @SuppressLint("RestrictedApi")
    protected View createAndConfigureView(ViewGroup container) {
        LayoutInflater inf = LayoutInflater.from(container.getContext());
        // The holder is set as the tag of both the root view and the WebView: findWebView and
        // getItemPosition read it from the root, the WebViewClient callbacks from the WebView.
        View v = inf.inflate(R.layout.html_reader_article_page, container, false);

        ArticleViewHolder vh = new ArticleViewHolder();
        vh.rootView = v;

        vh.loadingView = v.findViewById(R.id.htmlArticlePageLoading);

        vh.webView = WebViewBasePagerAdapter.findWebView(v);
        vh.webView.setWebViewClient(mWebViewClient);
        vh.webView.getSettings().setJavaScriptEnabled(true);
        vh.webView.getSettings().setAllowFileAccess(true);
        vh.webView.getSettings().setUserAgentString(Extensions.INSTANCE.getFazUserAgent());
        // Exposes this adapter's @JavascriptInterface methods, here postMessage, to page scripts
        // as appInterface.
        vh.webView.addJavascriptInterface(this, "appInterface");

        View vBackground = v.findViewById(R.id.htmlArticlePageTransitionBackground);
        v.setTag(vh);
        vh.webView.setTag(vh);


        new BaseWebChromeClient(getHtmlActivity(), vh.webView);


        //make sure its inited to get proper insets from parent
        ViewCompat.requestApplyInsets(vh.rootView);


        // One light page colour is applied to every layer, so no other colour shows through while
        // content loads.
        int c = ContextCompat.getColor(container.getContext(), R.color.page_background_light);
        if(vBackground != null)
            vBackground.setBackgroundColor(c);
        if(vh.loadingView != null)
            vh.loadingView.setBackgroundColor(c);
        vh.webView.setBackgroundColor(c);
        vh.rootView.setBackgroundColor(c);


        getHtmlActivity().transformArticleTopBarMenu(vh.webView);

        return v;
    }



    @Override
    protected WebView findWebView(VisibleView itm) {
        if(itm.getView().getTag() instanceof ArticleViewHolder) {
            return ((ArticleViewHolder) itm.getView().getTag()).webView;
        }

        return null;
    }


    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        super.finishUpdate(container);

        // Insets are requested again after each pager update, so newly added pages also get them.
        ViewCompat.requestApplyInsets(container);
    }


    /**
     * Holds one article page's views and the article and position bound to it.
     */
    public class ArticleViewHolder implements HtmlActivity.OnConfigurationChangedListener {
        FAZHtmlArticle article;
        int position;

        View rootView;
        View loadingView;
        WebView webView;


        public ArticleViewHolder() {
            // Registers for configuration changes only on Android 10 and later; finalize removes
            // the listener again.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if(getHtmlActivity() != null) {
                    getHtmlActivity().addOnConfigurationChangedListener(this);
                }
            }
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
        }

        @Override
        protected void finalize() throws Throwable {
            if(getHtmlActivity() != null) {
                getHtmlActivity().removeOnConfigurationChangedListener(this);
            }
            super.finalize();
        }
    }


    @Override
    protected String updateAuthorsJS(FAZHtmlInhaltItem page) {
        // Builds script lines that mark each non-empty author id as followed when a topic exists
        // for it, else as unfollowed. One id is passed as a quoted string and several as an array.
        // Example: followed ids x and y give markAsFollowed(['x','y']). Returns an empty string
        // for non-articles or a null author map.
        if(!(page instanceof FAZHtmlArticle)) return "";

        StringBuilder sb = new StringBuilder();
        String s;
        FAZHtmlArticle a = (FAZHtmlArticle)page;

        if (a.getAuthors() != null) {
            List aAuthorsLinked = new ArrayList();
            List aAuthorsNotLinked = new ArrayList();
            String authId;
            for (String nameOfAuthor : a.getAuthors().keySet()) {
                authId = nameOfAuthor;
                if (authId.length() > 0) {
                    if (FAZTMGSManager.get().authorTopicForAuthorId(authId) != null) {
                        aAuthorsLinked.add("'"+authId+"'");

                    }
                    else {
                        aAuthorsNotLinked.add("'"+authId+"'");
                    }
                }
            }

            if (aAuthorsLinked.size() > 1) {
                s = String.format("EditionApp.authorFollower.markAsFollowed(%1$s);\n", "[" + TextUtils.join(",", aAuthorsLinked) + "]");
                sb.append(s);

            }
            else if (aAuthorsLinked.size() > 0) {
                s = String.format("EditionApp.authorFollower.markAsFollowed(%1$s);\n", aAuthorsLinked.get(0));
                sb.append(s);
            }

            if (aAuthorsNotLinked.size() > 1) {
                s = String.format("EditionApp.authorFollower.markAsUnfollowed(%1$s);\n", "[" + TextUtils.join(",", aAuthorsNotLinked) + "]");
                sb.append(s);
            }
            else if (aAuthorsNotLinked.size() > 0) {
                s = String.format("EditionApp.authorFollower.markAsUnfollowed(%1$s);\n", aAuthorsNotLinked.get(0));
                sb.append(s);
            }
        }

        return sb.toString();
    }


    /**
     * Runs a javascript: URL that switches the page's bookmark icon; failures are ignored.
     */
    private void setupBookmarkIconState(WebView wv, boolean active) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("javascript:");

            String s = String.format("EditionApp.sharer.setActiveState('%1$s', %2$s);\n", "bookmark", Boolean.toString(active));
            sb.append(s);

            s = sb.toString();
            wv.loadUrl(s);
        } catch (Throwable e) {

        }
    }

    /**
     * Sends one script setting bookmark state, removing unavailable share services, setting the
     * online flag and device type, and initialising audio and related articles. Font size, author
     * states and removal of the follow buttons follow as separate loads.
     */
    private void setupArticleOnLoaded(WebView wv, int idx, FAZHtmlArticle itm) {
        StringBuilder sb = new StringBuilder();
        sb.append("javascript:");

        String s = String.format("EditionApp.sharer.setActiveState('%1$s', %2$s);\n", "bookmark", Boolean.toString(isBookmarked(idx)));
        sb.append(s);


        HtmlActivity hAct = (HtmlActivity)getHtmlActivity();
        if (!hAct.isServiceAvailable("facebook")) {
            s = String.format("EditionApp.sharer.removeService('%1$s');\n", "facebook");
            sb.append(s);
        }

        if (!hAct.isServiceAvailable("twitter")) {
            s = String.format("EditionApp.sharer.removeService('%1$s');\n", "twitter");
            sb.append(s);
        }

        if (!hAct.isServiceAvailable("whatsapp")) {
            s = String.format("EditionApp.sharer.removeService('%1$s');\n", "whatsapp");
            sb.append(s);
        }

        // Only NETWORK.NONE counts as offline; every other network state reports online.
        if(mNetwork == NetworkPolicy.NETWORK.NONE) {
            s = "EditionApp.setOnlineFlag(false);\n";
            sb.append(s);
        }
        else {
            s = "EditionApp.setOnlineFlag(true);\n";
            sb.append(s);
        }

        if(getHtmlActivity().isSmartphoneUi()) {
            s = "EditionApp.setDeviceType('smartphone');\n";
            sb.append(s);
        }
        else {
            s = "EditionApp.setDeviceType('tablet');\n";
            sb.append(s);
        }


        s = "try { EditionApp.podcastPlayer.appInit(); } catch (error) {}\n";
        sb.append(s);

        sb.append(updateAudioStateJS(mCurrentAudioItem));
        sb.append(updateExternalStateJS());
        sb.append("EditionApp.showRelatedArticles();\n");


        wv.loadUrl(sb.toString());


        wv.loadUrl("javascript:" + "EditionApp.setEditionFontSize("+FAZApp.get().getSettingTextSize()+")");
        wv.loadUrl("javascript:" + updateAuthorsJS(itm));
        wv.loadUrl("javascript:" + "document.querySelectorAll('.article__author-follow').forEach(itemEle => itemEle.remove());");

        if (AdManager.sharedManager().isJSDebugMode()) {
            Log.d("AUDIO_JS", "sent JS " + s);
        }
    }



    private void updateAuthorState(WebView wv, String authorId, boolean follow) {
        if(wv == null || authorId == null || authorId.length() == 0)  return;

        String s;
        //pass the id as an escaped JS string literal
        String jsAuthorId = "'" + authorId.replace("\\", "\\\\").replace("'", "\\'") + "'";

        if (follow) {
            s = "javascript:" + String.format("EditionApp.authorFollower.markAsFollowed(%1$s);\n", jsAuthorId);
            wv.loadUrl(s);
        }
        else {
            s = "javascript:" + String.format("EditionApp.authorFollower.markAsUnfollowed(%1$s);\n", jsAuthorId);
            wv.loadUrl(s);
        }
    }



    /**
     * Opens an app picker for a text/plain send intent. Request code 1 marks a media action and 2
     * any other.
     */
    public boolean share(FAZHtmlArticle a, boolean mediaAction) {
        try {
            Intent its = new Intent(Intent.ACTION_SEND);
            its.setType("text/plain");

            Intent chooser = new Intent();
            chooser.setAction(Intent.ACTION_PICK_ACTIVITY);
            chooser.putExtra(Intent.EXTRA_INTENT, its);
            getHtmlActivity().startActivityForResult(chooser, mediaAction ? 1 : 2);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public boolean printPage(int idx) {
        try {
            // Prints the content of the WebView shown now, while the file title comes from the
            // article at idx.
            WebView wvCurr = WebViewBasePagerAdapter.findWebView(getCurrentView());

            FAZHtmlArticle aDummyArticle = mArticles.get(idx);

            String headline = aDummyArticle.getHeadline();

            // Title: up to 50 headline characters with newlines removed, trimmed, and spaces
            // turned into underscores. Example: "Ein neuer Tag\n" gives "Ein_neuer_Tag". Without a
            // headline the fixed base name is used.
            String baseFileName = "FAZPLUS_article";
            if (headline != null && headline.length() != 0) {
                int endFileName = Math.min(headline.length(), 50);
                String titleMd = headline.substring(0, endFileName);
                baseFileName = titleMd;
            }

            baseFileName = baseFileName.replace("\n", "");
            baseFileName = baseFileName.trim();

            //replace whitespace in title with underscore
            String title = baseFileName.replace(" ", "_");

            title = title.trim();

            PrintUtils.printHTMLContent(title, getHtmlInterface().getHtmlReaderActivity(), wvCurr);
        } catch (Throwable e) {
            return false;
        }

        return true;
    }

    @Override
    public boolean printPageEnabled(int idx) {
        return PrintUtils.isPrintingAvailable();
    }

    @Override
    public boolean sharePage(int idx){
        // The single-argument form always shares as a media action, request code 1.
        return sharePage(idx, true);
    }

    public boolean sharePage(int idx, boolean mediaAction) {
        boolean bRet = true;

        try {
            share(mArticles.get(idx), mediaAction);
        }
        catch (Throwable e) {
            e.printStackTrace();
            bRet = false;
        }

        return bRet;
    }

    @Override
    public boolean sharePageEnabled(int pageIdx) {
        return true;
    }


    @Override
    public boolean isBookmarked(int idx) {
        try {
            FAZHtmlArticle a = mArticles.get(idx);
            // Bookmarks are keyed by the activity's group and issue ids plus the article id; any
            // error reads as not bookmarked.
            return App.get().getBookmarksPolicy().hasAvBookmark(getHtmlActivity().getGroupId(), getHtmlActivity().getIssueId(), a.getId());
        }
        catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }


    @Override
    public void setBookmark(int idx, boolean bm) {
        HtmlReaderActivity hActvity = getHtmlInterface().getHtmlReaderActivity();

        int issueId = hActvity.getIssueId();
        int groupId = hActvity.getGroupId();

        FAZHtmlArticle a = mArticles.get(idx);
        FAZHtmlPage aPage = a.getPage();

        // The icon on the current page is switched before the bookmark is saved or removed.
        WebView webView = findWebView(mCurrView.getView());
        setupBookmarkIconState(webView, bm);

        if(bm) {
            App.get().getBookmarksPolicy().setAvBookmark(groupId, issueId, a.getId());
        }
        else {
            App.get().getBookmarksPolicy().unsetAvBookmark(groupId, issueId, a.getId());
        }
    }


    /**
     * Static helpers through which the inner WebViewClient reaches the private setup and
     * author-state methods.
     */
    static void invokeSetupArticleOnLoaded(HtmlArticleAdapter adp, WebView wv, int idx, FAZHtmlArticle itm) {
        adp.setupArticleOnLoaded(wv, idx, itm);
    }

    static void invokeUpdateAuthorState(HtmlArticleAdapter adp, WebView wv, String authorId, boolean follow) {
        adp.updateAuthorState(wv, authorId, follow);
    }

    /**
     * Tracks each WebView's loading state in the htmlIsLoadingTagId tag and reacts to load events
     * and custom-scheme links.
     */
    class ArticleWebViewClient extends BaseHtmlPagerAdapter.BaseWebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {

            // Cleared first, so the load counts as finished even if the steps below fail.
            view.setTag(R.id.htmlIsLoadingTagId, false);

            try {
                ArticleViewHolder vh = (ArticleViewHolder) view.getTag();
                vh.loadingView.setVisibility(View.INVISIBLE);


                FAZHtmlArticle itm = vh.article;
                if(itm != null) {
                    HtmlArticleAdapter.invokeSetupArticleOnLoaded(HtmlArticleAdapter.this, view, vh.position, itm);

                    // History is cleared only when the article's own URI finished loading, so back
                    // navigation cannot step to a page loaded earlier in this reused WebView.
                    if(vh.article.getUri().equals(url)) {
                        view.clearHistory();
                    }
                }
            }
            catch (Throwable e) {

            }

            // The event is posted and a layout requested even when setup failed or no article is
            // bound.
            EV.post("eventWebViewLoadingFinished", view);

            view.requestLayout();

            super.onPageFinished(view, url);
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            view.setTag(R.id.htmlIsLoadingTagId, true);
            EV.post("eventWebViewLoadingStarted", view);
        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            ArticleViewHolder vh = (ArticleViewHolder) view.getTag();
            vh.loadingView.setVisibility(View.INVISIBLE);

            FAZHtmlArticle itm = vh.article;
            if(itm != null) {
                FAZHtmlPage aPageToLoadLater = itm.getPage();
                // Marks the article's page to be loaded again later, the same way as a page that
                // was not ready.
                view.setTag(R.id.htmlWasNotReadyToLoadTagId, aPageToLoadLater);
            }
        }


        @Override
        public boolean shouldOverrideUrlLoadingImpl(WebView view, String url) {

            final ArticleViewHolder vh = (ArticleViewHolder) view.getTag();
            FAZHtmlArticle itm = vh.article;
            FAZHtmlPage aPage = itm != null ? itm.getPage() : null;

            // The activity gets the first chance to handle the URL; bLoaded is true only when this
            // WebView has no load in progress.
            boolean bLoaded = (boolean)view.getTag(R.id.htmlIsLoadingTagId) != true;
            boolean bHandled = ((HtmlActivity)getHtmlInterface().getHtmlReaderActivity()).handleUrl(url, aPage, itm, bLoaded);
            if(bHandled)  return true;

            if(url.startsWith("obnomex://article/")) {
                String artTMGS = url.substring("obnomex://article/".length());

                if (artTMGS.startsWith("bookmark")) {
                    FAZTrackingManager.get().trackBookmarkArticlePage(itm, !isBookmarked(getCurrPageIdx()), false);
                    EV.post("eventArticleActionBookmark", itm);
                }
                else if (artTMGS.startsWith("share/facebook")) {
                    FAZTrackingManager.get().trackShareArticlePage(itm, ShareHelper.ShareTo.ShareToFacebook, false);
                    EV.post("eventArticleActionFacebook", itm);
                }
                else if (artTMGS.startsWith("share/twitter")) {
                    FAZTrackingManager.get().trackShareArticlePage(itm, ShareHelper.ShareTo.ShareToTwitter, false);
                    EV.post("eventArticleActionTwitter", itm);
                }
                else if (artTMGS.startsWith("share/whatsapp")) {
                    FAZTrackingManager.get().trackShareArticlePage(itm, ShareHelper.ShareTo.ShareToWhatsApp, false);
                    EV.post("eventArticleActionWhatsApp", itm);
                }
                else if (artTMGS.startsWith("share/mail")) {
                    FAZTrackingManager.get().trackShareArticlePage(itm, ShareHelper.ShareTo.ShareToMail, false);
                    EV.post("eventArticleActionMail", itm);
                }
                else if (artTMGS.startsWith("share-native")) {
                    sharePage(getCurrPageIdx(), false);
                }

                return true;
            }
            else if(url.startsWith("obnomex://author-follower/")) {
                try {
                    Uri uri = Uri.parse(url);
                    String command;
                    String authorId = "";
                    boolean follow = true;

                    if (uri.getPathSegments().size() >= 2) {
                        command = uri.getPathSegments().get(1);
                        authorId = uri.getPathSegments().get(0);

                        if (command != null && command.equalsIgnoreCase("toggle") && authorId != null && authorId.length() > 0) {
                            String aAuthorName = itm.getAuthors().get(authorId);
                            // The toggle follows the stored author topic: an existing topic is
                            // removed and the page marked unfollowed, otherwise it is added and
                            // marked followed.
                            boolean bAuthorIsFollowed = FAZTMGSManager.get().authorTopicForAuthorId(authorId) != null;

                            if (bAuthorIsFollowed) {
                                FAZTMGSManager.get().setAuthorSelected(authorId, aAuthorName, false);
                                follow = false;

                                HtmlArticleAdapter.invokeUpdateAuthorState(HtmlArticleAdapter.this, view, authorId, follow);
                            } else {
                                FAZTMGSManager.get().setAuthorSelected(authorId, aAuthorName, true);
                                HtmlArticleAdapter.invokeUpdateAuthorState(HtmlArticleAdapter.this, view, authorId, follow);
                            }
                        }
                    }
                }
                catch (Throwable e) {

                }

                return true;
            }

            return super.shouldOverrideUrlLoadingImpl(view, url);
        }
    }


    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // After the primary item changes, the activity is told which WebView is now current.
        WebView aWebView = findWebView(getCurrentView());

        HtmlActivity act = (HtmlActivity) getHtmlInterface().getHtmlReaderActivity();
        act.postWebViewChanged(aWebView);
    }

}
