/*
 * Shows a newspaper issue as a paged PDF reader with a top bar, a sliding thumbnail overlay,
 * bookmark, share and search buttons, and ad pages placed between PDF pages. setupLayoutOnCreate
 * binds the views and loads the ad definitions for the issue's group. Whenever the base class
 * builds the portrait or landscape page list, processPagesForAds inserts custom pages at positions
 * counted from the first page of a ressort. getCustomFragment pairs each ad page with a cached or
 * new advert. The AdManager callbacks either fill the LRU cache or mark the ad unit as missing and
 * remove its page. onNewIntent clears this ad state before a different issue loads.
 */
package com.obnomex.app.pdfreader;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.util.LruCache;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.app.FAZApp;
import com.obnomex.app.R;
import com.obnomex.app.audio.FAZMediaBrowserService;
import com.obnomex.app.model.AdManager;
import com.obnomex.app.model.AdsDefJson;
import com.obnomex.app.model.ArticleHelper;
import com.obnomex.app.model.ShareHelper;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.audio.AudioActivityCompat;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.BackPressHandler;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.tracking.PdfMediaGestureTracker;
import com.obnomex.p4p.tracking.PdfMediaItemArticleGestureTracker;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.components.PPDProgressController;
import com.obnomex.pdf.components.PdfBookmarkController;
import com.obnomex.pdf.components.PdfShareController;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfViewPage;
import com.obnomex.pdf.engine.PdfViewPageFragment;
import com.obnomex.pdf.gui.PdfPageThumbAdapter;
import com.obnomex.pdf.gui.PdfPageThumbViewHolder;
import com.obnomex.util.SimpleGMTDateFormat;
import com.obnomex.util.TextUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reader screen that adds an issue model, ad pages and tracking on top of PdfReaderActivity. It
 * handles its own button clicks and pager scroll events, and it receives advert load results from
 * AdManager.
 */
public class PdfActivity extends PdfReaderActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, AdManager.GAdvertCallback {

    /**
     * Read in setMenuButtonsEnabled. When the extra is missing, it defaults to true and the search
     * button stays visible.
     */
    public static final String EXTRA_SEARCH_SUPPORTED = "EXTRA_SEARCH_SUPPORTED";
    public static final String EXTRA_FROM_KIOSK = "EXTRA_FROM_KIOSK";

    /**
     * Ad definition assets chosen by issue group in loadAds. On smartphone UI ".json" is replaced,
     * so FAZ-PageAds.json becomes FAZ-PageAds-phone.json.
     */
    public static final String FAS_AD_DEF_FILE_PLIST = "FAS-PageAds.json";
    public static final String FAZ_AD_DEF_FILE_PLIST = "FAZ-PageAds.json";
    public static final String MAGAZIN_AD_DEF_FILE_PLIST = "MAGAZIN-PageAds.json";
    public static final String WOCHE_AD_DEF_FILE_PLIST = "WOCHE-PageAds.json";
    public static final String FAQ_AD_DEF_FILE_PLIST = "FAQ-PageAds.json";
    public static final String METROPOL_AD_DEF_FILE_PLIST = "METROPOL-PageAds.json";
    /**
     * When an article's main category equals this value (case ignored), getRessort uses it as the
     * sub ressort as well.
     */
    public static final String RHEIN_MAIN_RESSORT = "RHEIN-MAIN ZEITUNG";
    /**
     * Fixed ressorts that getRessort returns for every page of the matching group, without looking
     * at the articles.
     */
    public static final String MAGAZIN_RESSORT = "MAGAZIN";
    public static final String WOCHE_RESSORT = "WOCHE";
    public static final String FAQ_RESSORT = "FAQ";
    public static final String METROPOL_RESSORT = "METROPOL";
    /**
     * Tag used by onBackPressed to find the search popup, so it can handle back first.
     */
    public static final String SEARCH_POPUP_FRAGMENT_TAG = "search";

    /**
     * Capacity of mLoadedAdsCache. entrySize returns 1 per advert, so at most six loaded adverts
     * are held at once.
     */
    public static final int MAX_LOADED_PAGE_ADS = 6;

    /**
     * Issue resolved in readPropertiesFromIntent. It picks the ad asset, ressort shortcuts, title
     * date, tracking and share subject.
     */
    private Issue mIssue;
    private TextView mTitleTextView;
    private ViewGroup mTopBarContainer;

    private View mBackBtn;
    private View mThumbsBtn;
    private View mLoadingView;
    private ImageButton mBookmarkBtn;
    private ImageButton mShareBtn;
    private ImageButton mSearchBtn;

    private View mThumbsOverlayLayout;
    private View mThumbsRecyclerLayout;
    private RecyclerView mThumbRecyclerView;
    private ThumbAdapter mThumbAdapter;

    /**
     * Maps a logical page index to a ressort title. Only the first page of each run of equal
     * titles gets an entry, which is why formatThumbRessortText can walk backwards to find the
     * title for a page.
     */
    private SparseArray<String> mPageTitles = new SparseArray<>();

    /**
     * Set by onPdfLoadingFinished. showPdfOverlay checks it before opening, and it restores the
     * button state after the toolbar is re-inflated.
     */
    private boolean mIsPdfLoaded = false;

    /**
     * True while an ad page is the selected page. In that state hideOverlay also hides the top bar
     * instead of leaving it visible.
     */
    private boolean mCustomPageShowed = false;
    /**
     * Makes the "secondimpression" in-app message fire at most once per activity instance.
     */
    private boolean mSentInAppMessage = false;

    /**
     * Null until loadAds parses an asset. While it is null, processPagesForAds returns the page
     * list unchanged.
     */
    protected AdsDefJson mAds;

    /**
     * LRU cache of loaded adverts, keyed by ad unit id. It is declared with the raw LruCache type,
     * so the final overrides take Object and cast before delegating to the typed helpers.
     */
    LruCache<String, AdManager.GAdvert> mLoadedAdsCache = new LruCache(MAX_LOADED_PAGE_ADS) {

        // Runs for every entry that leaves the cache, whether through eviction, remove, evictAll
        // or replacement by put. In each case the old advert's resources are released.
        protected void releaseRemovedAdvert(boolean evicted, String key, AdManager.GAdvert oldValue, AdManager.GAdvert newValue){
            oldValue.releaseAdResources();
        }

        protected int entrySize(String key, AdManager.GAdvert value)
        {
            return 1;
        }

        // LruCache calls this hook; it only casts the arguments and forwards them to
        // releaseRemovedAdvert.
        @Override
        protected final void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
            releaseRemovedAdvert(evicted, (String)key, (AdManager.GAdvert)oldValue, (AdManager.GAdvert)newValue);
        }

        // Counts each advert as size 1, so MAX_LOADED_PAGE_ADS limits the number of entries.
        @Override
        protected final int sizeOf(Object key, Object value) {
            return entrySize((String)key, (AdManager.GAdvert)value);
        }
    };
    /**
     * Ad unit ids that reported no ad. processPagesForAds skips them, so a page list rebuilt later
     * (for example after rotation) leaves them out. Only onNewIntent clears this list.
     */
    List<String> mMissingAds = new ArrayList<>();
    /**
     * Ad unit id mapped to the view page created for it in getCustomFragment.
     * removeUnavailableAdvert uses it to find the page to drop.
     */
    Map<String, PdfViewPage> mAdPages = new HashMap<>();

    /**
     * Raw page indices last sent to tracking. onPause resets it to null, so the next resume tracks
     * the current pages again.
     */
    private int[] lastShowedPages = null;
    protected View mMainView;

    /**
     * Returns {main, sub} ressort for a raw page. The four special groups get a fixed pair.
     * Otherwise the first article whose uppercased main or sub category is in possibleRessorts
     * decides. If none matches, the method recurses to the previous page and returns null after
     * page 0. Example: page 5 has no match and page 4 holds an article with main "Sport" and no
     * sub category. With "SPORT" in the list, page 5 gets {"SPORT", ""}.
     */
    private String[] getRessort(PdfMedia pdfMedia, int rawIdx, List<String> possibleRessorts) {
        if(FAZUserIssuesPolicy.isMagazin(mIssue.getGroup())) return new String[] {MAGAZIN_RESSORT, MAGAZIN_RESSORT};
        if(FAZUserIssuesPolicy.isWOCHE(mIssue.getGroup())) return new String[] {WOCHE_RESSORT, WOCHE_RESSORT};
        if(FAZUserIssuesPolicy.isFAQ(mIssue.getGroup())) return new String[] {FAQ_RESSORT, FAQ_RESSORT};
        if(FAZUserIssuesPolicy.isMetropol(mIssue.getGroup())) return new String[] {METROPOL_RESSORT, METROPOL_RESSORT};

        if(pdfMedia == null) return null;

        List<PdfMedia.PdfMediaItem> mediaForPage = pdfMedia.getMediaForPage(rawIdx);

        if(mediaForPage != null) {
            String mainRessort = null;
            String subRessort;
            for (PdfMedia.PdfMediaItem mediaItem : mediaForPage) {
                if (mediaItem instanceof PdfMedia.PdfArticleJson) {
                    PdfMedia.PdfArticleJson articleJson = (PdfMedia.PdfArticleJson)mediaItem;

                    mainRessort = ArticleHelper.getMainCategory(articleJson);
                    subRessort = ArticleHelper.getCategory(articleJson);
                    // A Rhein-Main main category replaces whatever sub category the article had.
                    if (mainRessort != null && mainRessort.equalsIgnoreCase(RHEIN_MAIN_RESSORT)) {
                        subRessort = RHEIN_MAIN_RESSORT;
                    }
                    if(mainRessort != null && mainRessort.length() > 0) {
                        // Matching uses uppercase in the German locale, so the entries in
                        // possibleRessorts must be uppercase too.
                        if(possibleRessorts != null && possibleRessorts.contains(mainRessort.toUpperCase(Locale.GERMAN)))
                            return new String[] {mainRessort.toUpperCase(Locale.GERMAN), subRessort != null ? subRessort.toUpperCase(Locale.GERMAN) : ""};
                    }
                    if(subRessort != null && subRessort.length() > 0) {
                        if(possibleRessorts != null && possibleRessorts.contains(subRessort.toUpperCase(Locale.GERMAN))) {
                            return new String[] {mainRessort != null ? mainRessort.toUpperCase(Locale.GERMAN) : "", subRessort.toUpperCase(Locale.GERMAN)};
                        }
                    }
                }
            }
        }

        // Recursion depth is bounded by rawIdx, and each step moves one page back.
        if(rawIdx < 1) return null;
        return getRessort(pdfMedia, rawIdx - 1, possibleRessorts);
    }

    /**
     * Finds the first raw page, below maxPageCount, whose first categorized article matches any of
     * the given tags (case ignored), and returns -1 if none does. The special groups short-circuit
     * to page 0, but only when the first tag is their own ressort.
     */
    private int getStartingIndexForRessort(PdfMedia pdfMedia, List<String> ressorts, boolean matchMainRessortOnly, int maxPageCount) {
        if(ressorts == null || ressorts.size() == 0) return -1;

        if(FAZUserIssuesPolicy.isMagazin(mIssue.getGroup()) && ressorts.get(0).equalsIgnoreCase(MAGAZIN_RESSORT)) return 0;
        if(FAZUserIssuesPolicy.isWOCHE(mIssue.getGroup()) && ressorts.get(0).equalsIgnoreCase(WOCHE_RESSORT)) return 0;
        if(FAZUserIssuesPolicy.isFAQ(mIssue.getGroup()) && ressorts.get(0).equalsIgnoreCase(FAQ_RESSORT)) return 0;
        if(FAZUserIssuesPolicy.isMetropol(mIssue.getGroup()) && ressorts.get(0).equalsIgnoreCase(METROPOL_RESSORT)) return 0;

        if(pdfMedia == null) return -1;

        for (int i = 0; i < maxPageCount; i++) {
            List<PdfMedia.PdfMediaItem> mediaForPage = pdfMedia.getMediaForPage(i);

            if(mediaForPage != null) {
                String mainRessort;
                for (PdfMedia.PdfMediaItem mediaItem : mediaForPage) {
                    if (mediaItem instanceof PdfMedia.PdfArticleJson) {
                        PdfMedia.PdfArticleJson articleJson = (PdfMedia.PdfArticleJson)mediaItem;

                        // processPagesForAds passes true when it fell back to the main ressort, so
                        // the start is searched by main category. Otherwise the sub category is
                        // compared.
                        if(matchMainRessortOnly)
                            mainRessort = ArticleHelper.getMainCategory(articleJson);
                        else
                            mainRessort = ArticleHelper.getCategory(articleJson);

                        if (mainRessort != null && mainRessort.length() > 0) {
                            for (String ressort : ressorts) {
                                if (mainRessort.equalsIgnoreCase(ressort))
                                    return i;
                            }
                            // only the first categorized article of a page is checked
                            break;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * INVISIBLE keeps the bar's layout space. The low-profile and immersive-sticky flags are OR'd
     * into the current flags, and showTopbar clears exactly these two.
     */
    private void hideTopbar() {
        mTopBarContainer.setVisibility(View.INVISIBLE);
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
    
    /**
     * Static entry point that forwards an unavailable advert to the given activity's removal
     * logic.
     */
    public static void onAdvertUnavailable(PdfActivity pdfActivity, AdManager.GAdvert advert) {
        pdfActivity.removeUnavailableAdvert(advert);
    }

    /**
     * Records the unit as missing so rebuilt page lists skip it. It removes any cached advert,
     * which the cache's removal hook then releases. If a fragment was already created for the
     * unit, its page is removed from the pager and the adapter is notified.
     */
    private void removeUnavailableAdvert(AdManager.GAdvert advert) {
        if(advert != null) {
            mMissingAds.add(advert.getAdUnitId());
            mLoadedAdsCache.remove(advert.getAdUnitId());
            PdfViewPage pdfViewPage = mAdPages.get(advert.getAdUnitId());
            if(pdfViewPage != null) {
                removePage(pdfViewPage);
                notifyPagesDataChanged();
            }
        }

        // Insets are requested again in every case, including a null advert, because the set of
        // pages and bars may have changed.
        ViewCompat.requestApplyInsets(mPager);
    }

    /**
     * Picks the first group that matches, in the order FAS, FAZ, Magazin, WOCHE, FAQ, Metropol.
     * For any other group no asset is read and mAds keeps its current value. The method does
     * nothing while mIssue is null.
     */
    private void loadAds() {
        if(mIssue == null) return;

        Group group = mIssue.getGroup();
        String assetName = null;

        if(FAZUserIssuesPolicy.isFAS(group)) assetName = FAS_AD_DEF_FILE_PLIST;
        else if(FAZUserIssuesPolicy.isFAZ(group)) assetName = FAZ_AD_DEF_FILE_PLIST;
        else if(FAZUserIssuesPolicy.isMagazin(group)) assetName = MAGAZIN_AD_DEF_FILE_PLIST;
        else if(FAZUserIssuesPolicy.isWOCHE(group)) assetName = WOCHE_AD_DEF_FILE_PLIST;
        else if(FAZUserIssuesPolicy.isFAQ(group)) assetName = FAQ_AD_DEF_FILE_PLIST;
        else if(FAZUserIssuesPolicy.isMetropol(group)) assetName = METROPOL_AD_DEF_FILE_PLIST;

        if(assetName != null && isSmartphoneUi()) {
            assetName = assetName.replace(".json", "-phone.json");
        }

        if(assetName != null) {
            String json = TextUtils.loadTextAsset(this, assetName);
            if(json != null) mAds = AdsDefJson.fromJsonString(json);
        }
    }

    /**
     * Builds mPageTitles. Raw page 0 always gets the first_page_ressort string. Every other page
     * takes the first non-empty main category among its articles, with HTML stripped. A title
     * equal (case ignored) to the last stored one is skipped, so titles [first, A, A, B] on raw
     * pages 0–3 produce entries for the logical indices of pages 0, 1 and 3 only.
     */
    private void loadPageTitles(PdfMedia pdfMedia) {
        mPageTitles.clear();

        if(pdfMedia == null) return;

        String currTitle = null;
        for (int j = 0; j < getAllPdfRawPages().length; j++) {

            PdfRawPage rawPage = getAllPdfRawPages()[j];
            String title = null;
            if(j == 0) {
                title = getString(R.string.first_page_ressort);
            } else {
                List<PdfMedia.PdfMediaItem> mediaForPage = pdfMedia.getMediaForPage(rawPage.getIdx());

                if (mediaForPage != null && mediaForPage.size() > 0) {
                    for (PdfMedia.PdfMediaItem mediaItem : mediaForPage) {
                        if (mediaItem instanceof PdfMedia.PdfArticleJson) {
                            PdfMedia.PdfArticleJson articleJson = (PdfMedia.PdfArticleJson) mediaItem;
                            title = ArticleHelper.getMainCategory(articleJson);

                            if (title != null && title.length() > 0) {
                                title = Html.fromHtml(title).toString();
                                break;
                            }
                        }
                    }
                }
            }

            // currTitle is left unchanged on untitled pages, so a page without a title does not
            // break a run of the same title.
            if(title == null || title.equalsIgnoreCase(currTitle)) continue;

            // One raw page can cover several logical indices, and each of them gets the same
            // title.
            for (int i: rawPage.getLogicalPageIdx()) {
                mPageTitles.put(i, title);
            }
            currTitle = title;
        }
    }

    /**
     * Inserts ad pages into the given list in place and returns it. Iteration runs over the copy
     * tmp, so insertions do not disturb the loop. For each raw index, the ads of its sub ressort
     * are used, or those of its main ressort if the sub ressort has none. An ad with page number p
     * goes after the view page holding raw index start + p - 1. Example: the ressort starts at raw
     * 10 and p = 3, so the ad follows the view page that contains raw 12.
     */
    private List<PdfViewPage> processPagesForAds(List<PdfViewPage> pages) {
        PdfMedia pdfMedia = getPdfMedia();
        if(pages == null || mAds == null) return pages;

        List<PdfViewPage> tmp = new ArrayList<>(pages);
        int i = 0;
        int x = 0;

        int maxCount = 0;
        // maxCount is the highest raw index plus one, which bounds the search in
        // getStartingIndexForRessort.
        for(PdfViewPage viewPage: pages) for(int r: viewPage.getRawPageIdx()) maxCount = Math.max(maxCount, r + 1);
        List<String> possibleRessorts = mAds.getPossibleRessorts();

        for(PdfViewPage pdfViewPage: tmp) {

            int offset = 0;
            for(int rawIdx: pdfViewPage.getRawPageIdx()) {

                String[] ressorts = getRessort(pdfMedia, rawIdx, possibleRessorts);

                if(ressorts == null) continue;

                boolean isFallbackRessort = false;
                String ressort = ressorts[1];
                AdsDefJson.TagAds ads = mAds.getAdsForTag(ressort);
                if(ads == null) {
                    ressort = ressorts[0];
                    ads = mAds.getAdsForTag(ressort);
                    isFallbackRessort = true;

                }

                if(ads != null) {

                    // The starting page is searched by the tag list of the chosen ad group, not by
                    // the ressort name that selected it.
                    int startingIndex = getStartingIndexForRessort(pdfMedia, ads.getTags(), isFallbackRessort, maxCount);

                    if(startingIndex > -1) {
                        for (AdsDefJson.AdData data : ads.getAds()) {

                            if (data.getPageNumber() - 1 + startingIndex == rawIdx) {
                                // indexOf is run on the list being modified, so it gives the
                                // current position after earlier insertions have shifted pages.
                                i = pages.indexOf(pdfViewPage);
                                if(i > -1 && !mMissingAds.contains(data.getAdUnitId())) {
                                    // offset places several ads after the same view page in
                                    // definition order. x gives each ad page its own sequential
                                    // index starting at 0 within this pass.
                                    pages.add(i + 1 + offset, new PdfViewPage(pdfViewPage.getNextLogicalPageIdx(), new int[]{x++}, data));
                                    offset++;
                                }
                            }
                        }
                    }

                }
            }


        }

        return pages;
    }

    /**
     * Callers pass a 1-based page number, the raw index + 1.
     */
    private void sendPageEventForMedia(int pageIdx) {
        FAZTrackingManager.get().trackPdf(mIssue, getPdfMedia(), pageIdx);
    }

    @Override
    public void notifyOverlayDataSetChanged() {

    }

    /**
     * Tracks the first one or two pages only when the shown set differs from lastShowedPages in
     * length or in any element. Example: [4,5] followed by [4,5] sends nothing, while [4,5]
     * followed by [6,7] sends pages 7 and 8.
     */
    private void sendPageEvents(int[] pages) {
        if(pages == null) return;

        if(lastShowedPages == null || lastShowedPages.length != pages.length) {
            sendPageEventForMedia(pages[0] + 1);
            if(pages.length > 1 ) sendPageEventForMedia(pages[1] + 1);
            lastShowedPages = Arrays.copyOf(pages, pages.length);
        } else {
            for (int i = 0; i < lastShowedPages.length; i++) {
                if (pages[i] != lastShowedPages[i]){
                    sendPageEventForMedia(pages[0] + 1);
                    if(pages.length > 1 ) sendPageEventForMedia(pages[1] + 1);
                    lastShowedPages = Arrays.copyOf(pages, pages.length);
                    break;
                }
            }
        }

        // The in-app message fires the first time the first shown page is no longer raw page 0.
        if(!mSentInAppMessage && pages.length > 0 && pages[0] >= 1) {
            FAZTrackingManager.get().triggerInAppMessage("secondimpression");
            mSentInAppMessage = true;
        }
    }

    /**
     * Toggles the bookmark for the current raw pages. The button state is changed before the
     * controller call, and tracking reports only the first raw index. refreshOverlayState then
     * syncs the icon and the thumbnails.
     */
    private void setBookmark() {
        PdfBookmarkController bookmarkCtrl = getBookmarkController();
        int[] rawPdfIdx = getCurrRawPageIdx();

        if(bookmarkCtrl != null) {
            if(bookmarkCtrl.hasBookmark(rawPdfIdx)) {
                mBookmarkBtn.setActivated(false);
                bookmarkCtrl.unsetBookmark(rawPdfIdx);
                FAZTrackingManager.get().trackBookmarkPdf(mIssue, getPdfMedia(), rawPdfIdx[0], false);
            } else {
                mBookmarkBtn.setActivated(true);
                bookmarkCtrl.setBookmark(rawPdfIdx);
                FAZTrackingManager.get().trackBookmarkPdf(mIssue, getPdfMedia(), rawPdfIdx[0], true);
            }

            refreshOverlayState();
        }

    }

    /**
     * Listeners are attached only when enabling and are never detached, so a disabled state relies
     * on setEnabled alone. The activation of the thumbs and bookmark buttons is re-synced at the
     * end.
     */
    private void setMenuButtonsEnabled(boolean enabled) {
        mBookmarkBtn.setEnabled(enabled);
        mShareBtn.setEnabled(enabled);
        mSearchBtn.setEnabled(enabled);

        mThumbsBtn.setEnabled(enabled);

        if(enabled) {
            mThumbsBtn.setOnClickListener(this);
            mSearchBtn.setOnClickListener(this);
            mShareBtn.setOnClickListener(this);
            mBookmarkBtn.setOnClickListener(this);
        }

        boolean searchSupported = getIntent().getBooleanExtra(EXTRA_SEARCH_SUPPORTED, true);
        mSearchBtn.setVisibility(searchSupported ? View.VISIBLE : View.GONE);

        mThumbsBtn.setActivated(isOverlayShown());
        updateBookmarkIcon();
    }

    private void showTopbar() {
        mTopBarContainer.setVisibility(View.VISIBLE);
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
    }

    /**
     * Leaves the button state unchanged when there is no current page or no bookmark controller.
     */
    private void updateBookmarkIcon() {
        PdfBookmarkController bookmarkCtrl = getBookmarkController();
        int[] rawPdfIdx = getCurrRawPageIdx();


        if(rawPdfIdx != null && bookmarkCtrl != null) {
            if(bookmarkCtrl.hasBookmark(rawPdfIdx)) {
                mBookmarkBtn.setActivated(true);
            } else {
                mBookmarkBtn.setActivated(false);
            }
        }
    }

    /**
     * Supplies fallbacks for tracking: an empty ressort falls back to the "rubrik" content and
     * then to "buch", and an empty title falls back to "hauptzeile".
     */
    @Override
    public PdfMediaGestureTracker createPdfMediaGestureTracker() {
        return new PdfMediaItemArticleGestureTracker(this) {
            @Override
            public String getArticleRessort(PdfMedia.PdfArticleJson article) {
                String ressort = super.getArticleRessort(article);
                if(ressort == null || ressort.length() == 0) {
                    ressort = article.getContent("rubrik");
                }
                if(ressort == null || ressort.length() == 0) {
                    ressort = article.getContent("buch");
                }
                return ressort;
            }

            @Override
            public String getArticleTitle(PdfMedia.PdfArticleJson article) {
                String title = super.getArticleTitle(article);
                if(title == null || title.length() == 0) {
                    title = article.getContent("hauptzeile");
                }
                return title;
            }
        };
    }

    /**
     * Returns the first title found for the indices, in order. With checkPreviousPages it walks
     * back to the nearest stored title. Without it, only the exact index is checked. A negative
     * index returns null at once. Example: with titles at 0, 1 and 3, index 2 gives the title at 1
     * when checking, and null otherwise. Thumbnails pass false, so a label appears only at the
     * start of each run.
     */
    public String formatThumbRessortText(int[] pageIdx, boolean checkPreviousPages) {
        if (pageIdx == null) {
            return null;
        }

        for (int i : pageIdx) {
            if (i < 0) {
                return null;
            }
            for (int j = i; j >= 0; j--) {
                String ressortTitle = mPageTitles.get(j);
                if(ressortTitle != null && ressortTitle.length() > 0) {
                    return ressortTitle;
                }
                if(!checkPreviousPages) break;
            }
        }

        return null;
    }

    /**
     * The custom page data is expected to be an AdData, since processPagesForAds creates such
     * pages with it. A cached advert is reused, otherwise AdManager creates one. The page is
     * recorded in mAdPages so a later failure can remove it.
     */
    @Override protected PageFragment getCustomFragment(int rawIdx, PdfViewPage pdfViewPage) {
        AdsDefJson.AdData adData = (AdsDefJson.AdData)pdfViewPage.getCustomPageData();

        AdManager.GAdvert advert = mLoadedAdsCache.get(adData.getAdUnitId());

        if(advert == null) {
            advert = AdManager.sharedManager().createAdvert(adData.getAdUnitId(), mIssue);
        }

        mAdPages.put(adData.getAdUnitId(), pdfViewPage);
        return new GoogleAdPageFragment(rawIdx, pdfViewPage, advert);
    }

    /**
     * Slides the thumbnail container off screen by its measured height, upwards on tablet UI
     * (negative) and downwards on phone UI, and then hides the overlay. The top bar is hidden as
     * well only while an ad page is showing.
     */
    @Override
    public void hideOverlay(boolean animated) {
        mThumbsBtn.setActivated(false);

        if(mCustomPageShowed) hideTopbar();

        final int translateY = isTabletUi() ? -mThumbsRecyclerLayout.getMeasuredHeight() : mThumbsRecyclerLayout.getMeasuredHeight();

        if(animated) {
            ViewCompat.animate(mThumbsRecyclerLayout)
                    .translationY(translateY)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // The end action reaches the views through the static accessors,
                            // because it runs inside an anonymous Runnable.
                            getThumbsRecyclerLayout(PdfActivity.this).setTranslationY(translateY);
                            getThumbsOverlayLayout(PdfActivity.this).setVisibility(View.INVISIBLE);
                        }
                    });
        } else {
            mThumbsRecyclerLayout.setTranslationY(translateY);
            mThumbsOverlayLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * On the first call this creates the adapter and schedules a single refresh after 3000 ms.
     * That refresh is skipped if the activity is finishing or not resumed, and anything it throws
     * is swallowed. Later calls refresh the thumbnails immediately.
     */
    @Override
    protected void initOverlay() {
        if(mThumbAdapter == null){
            mThumbAdapter = new ThumbAdapter(this);
            mThumbRecyclerView.setAdapter(mThumbAdapter);
            final Runnable refreshData = new Runnable() {
                @Override
                public void run() {
                    try {
                        if(isFinishing() || !isResumedAux())
                            return;

                        getThumbAdapter(PdfActivity.this).notifyDataSetChanged();
                    } catch(Throwable t){
                        // ignore failures of the delayed refresh
                    }
                }
            };
            mThumbRecyclerView.postDelayed(refreshData, 3000);
        } else {
            mThumbAdapter.notifyDataSetChanged();
        }
    }

    @Override protected PPDProgressController initPPDProgressController() {
        PPDProgressController ppdProgressController = new PPDProgressController() {
            @Override
            protected String getProgressText(int totalPages, int loadedPages) {
                // The string resource receives the loaded count first and the total second.
                return getString(R.string.pdfPageByPageProgressText, loadedPages, totalPages);
            }
        };
        View ppdBar = findViewById(R.id.pdfReaderInclPPDBar);
        if (ppdBar != null) {
            ppdProgressController.addReaderLayout(ppdBar, (ProgressBar) ppdBar.findViewById(R.id.ppdProgressBar), (TextView) ppdBar.findViewById(R.id.ppdProgressTextView));
        }
        return ppdProgressController;
    }

    /**
     * Returns no controller in preview mode, and the share button then only tracks. The subject
     * uses the parent group name, or the fazWocheName string for WOCHE, and a date with weekday
     * except for FAS. It also includes the nearest ressort at or before the current logical page
     * when one exists, which selects between the two subject formats.
     */
    @Override protected PdfShareController initShareController(PdfLib mPdfLib) {
        if (isPdfPreviewMode()) {
            return null;
        }
        return new PdfShareController(this) {
            @Override protected String getSubject() {
                final String d;
                if (PdfActivity.getIssue(PdfActivity.this) == null ) {
                    return null;
                }
                String newspaperLabel = PdfActivity.getIssue(PdfActivity.this).getGroup().getParentGroupOrSelf().getName();
                if (FAZUserIssuesPolicy.isWOCHE(PdfActivity.getIssue(PdfActivity.this).getGroup())) {
                    newspaperLabel = PdfActivity.this.getString(R.string.fazWocheName);
                }

                String dateFormat = "EEEE, dd. MMMM yyyy";
                if(FAZUserIssuesPolicy.isFAS(PdfActivity.getIssue(PdfActivity.this).getGroup())) {
                    dateFormat = "dd. MMMM yyyy";
                }

                d = new SimpleGMTDateFormat(dateFormat, Locale.GERMAN).format(PdfActivity.getIssue(PdfActivity.this).getReleaseDateFull());
                String ressort = formatThumbRessortText(getCurrLogicalPageIdx(), true);

                if(ressort != null && ressort.length() > 0) {
                    return String.format(
                            PdfActivity.this.getString(R.string.pdf_share_page_email_subject),
                            newspaperLabel,
                            d,
                            ressort);
                } else {
                    return String.format(
                            PdfActivity.this.getString(R.string.pdf_share_page_email_subject_no_ressort),
                            newspaperLabel,
                            d);
                }
            }
        };
    }

    /**
     * Compares the configured smallest-width value against the large-tablet threshold, both read
     * from integer resources.
     */
    public boolean isLargeTabletUi() {
        final int largeTabletTrigger = getResources().getInteger(R.integer.min_large_tablet_swdp);
        final int swdpUi = getResources().getInteger(R.integer.swdp);
        return swdpUi >= largeTabletTrigger;
    }

    /**
     * The overlay's visibility is the single record of whether thumbnails are shown, and
     * hideOverlay and showPdfOverlay keep it up to date.
     */
    @Override
    public boolean isOverlayShown() {
        return mThumbsOverlayLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isSmartphoneUi() {
        return getResources().getBoolean(R.bool.isSmartphoneUi);
    }

    @Override
    public boolean isTabletUi() {
        return !isSmartphoneUi();
    }

    /**
     * The cache is updated on the UI thread. An existing entry for the unit is kept, so a second
     * load never replaces it, which would also release the cached advert.
     */
    @Override
    public void onAdvertLoaded(final AdManager.GAdvert advert) {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdManager.logAdEvent("AdManager", "AdListener onAdvertLoaded: " + advert.getAdUnitId() + " add to cache");
                if(advert != null && mLoadedAdsCache.get(advert.getAdUnitId()) == null)
                    mLoadedAdsCache.put(advert.getAdUnitId(), advert);
            }
        });
    }

    /**
     * The removal work is posted to the UI thread because it changes the page list and triggers
     * view updates.
     */
    @Override
    public void onAdvertNotAvailable(AdManager.GAdvert advert) {
        AdManager.logAdEvent("AdManager", "AdListener onAdFailedToLoad: " + advert.getAdUnitId());
        this.runOnUiThread(new AdvertNotAvailableTask(this, advert));
    }

    /**
     * The search popup fragment gets to handle back first, and the activity's default handling
     * runs only if it declines.
     */
    @Override
    public void onBackPressed() {
        final Fragment searchFragment = getSupportFragmentManager().findFragmentByTag(SEARCH_POPUP_FRAGMENT_TAG);
        if (searchFragment instanceof BackPressHandler) {
            if (((BackPressHandler) searchFragment).handleBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * The back button does nothing while the activity is already closing. A tap on the thumbs
     * button or on the overlay toggles the thumbnails, and only opening is tracked. Share tracking
     * uses the first current raw index even when no share controller exists.
     */
    @Override
    public void onClick(View v) {
        if (v == mBackBtn) {
            if (!mIsClosing.get()) {
                finish();
            }
        } else if (v == mThumbsBtn || v == mThumbsOverlayLayout) {
            if (isOverlayShown()) {
                hideOverlay(true);
            } else {
                showPdfOverlay(true);
                FAZTrackingManager.get().trackPreviewOfIssue(mIssue);
            }

        } else if (v == mBookmarkBtn) {
            setBookmark();
        } else if (v == mSearchBtn) {
            final Intent intentSearch = new Intent(PdfActivity.this, ReaderSearchActivity.class);
            intentSearch.putExtra("ARG_DOCUMENT_ID", getIssueId());
            intentSearch.putExtra("ARG_OPENED_FROM_READER", true);
            startActivity(intentSearch);
            FAZTrackingManager.get().trackOpenSearchFromReader();
        } else if (v == mShareBtn) {
            if(getShareController() != null) {
                getShareController().sharePage(getCurrRawPageIdx());
            }
            FAZTrackingManager.get().trackSharePdf(mIssue, getPdfMedia(), getCurrRawPageIdx()[0], ShareHelper.ShareTo.ShareToNative);
        }
    }

    /**
     * Rebuilds pages only on a real orientation change after the PDF is loaded. It saves the
     * current indices, rebuilds the list (the overrides insert the ads again), re-sets the adapter
     * to rebind the pages, and reselects by logical index, or by raw index if there is no logical
     * one. The toolbar is then re-inflated for the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any orientation other than portrait is treated as landscape.
        boolean isNotLandscape = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;

        if (mIsPortrait != isNotLandscape && mAdapter != null && mPages != null && mPages.size() > 0 && mPdfLib != null) {
            //Config changed
            mIsPortrait = isNotLandscape;

            int[] logicalPageIdx = getCurrLogicalPageIdx();
            int[] rawPageIdx = getCurrRawPageIdx();

            if(mIsPortrait) {
                mPages = pdfProcessPagesForPortrait(mPdfLib);
            } else {
                mPages = pdfProcessPagesForLandscape(mPdfLib);
            }

            mPager.setAdapter(mAdapter);

            if (logicalPageIdx != null) {
                selectLogicalPageIdx(logicalPageIdx, false);
            } else if(rawPageIdx != null) {
                selectRawPageIdx(rawPageIdx, false);
            }
        }

        if(mTopBarContainer != null) {
            View oldTopBar = mTopBarContainer.findViewById(R.id.pdfReaderOverlayViewTopBar);

            View newTopBar = LayoutInflater.from(this).inflate(
                    R.layout.pdf_reader_toolbar,
                    mTopBarContainer,
                    false);

            newTopBar.setId(R.id.pdfReaderOverlayViewTopBar);

            // The new bar is inserted at the old bar's child index, so its position among its
            // siblings is kept. The button fields are then bound again, because the old views are
            // detached.
            int index = mTopBarContainer.indexOfChild(oldTopBar);
            mTopBarContainer.removeView(oldTopBar);
            mTopBarContainer.addView(newTopBar, index);

            mBackBtn = findViewById(R.id.pdfBackButton);
            mBackBtn.setOnClickListener(this);

            mThumbsBtn = findViewById(R.id.pdfOverlayThumbGridBtn);

            // top bar buttons
            mBookmarkBtn = (ImageButton) findViewById(R.id.pdfArticleBookmarkButton);//bookmark
            mShareBtn = (ImageButton) findViewById(R.id.pdfArticleShareButton); // share
            mSearchBtn = (ImageButton) findViewById(R.id.pdfArticleSearchButton); // search

            // Reapplies the enabled state and listeners to the freshly inflated buttons, based on
            // whether the PDF has already loaded.
            setMenuButtonsEnabled(mIsPdfLoaded);

            mTitleTextView = (TextView) findViewById(R.id.pdfOverlayTopBarTitleTextView);

            if(mIssue != null) {
                // Tablet UI shows the full weekday and phone UI the abbreviated one, the same
                // choice onResume makes.
                if(isTabletUi()) {
                    final DateFormat df = new SimpleGMTDateFormat("EEEE, dd.MM.yyyy", Locale.GERMAN);
                    mTitleTextView.setText(df.format(mIssue.getReleaseDateFull()));
                } else {
                    final DateFormat df = new SimpleGMTDateFormat("EEE, dd.MM.yyyy", Locale.GERMAN);
                    mTitleTextView.setText(df.format(mIssue.getReleaseDateFull()));
                }
            } else {
                mTitleTextView.setText(null);
            }
        }

        ViewCompat.requestApplyInsets(mPager);
    }

    /**
     * Registers this activity with the audio helper, tied to FAZMediaBrowserService, right after
     * base creation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AudioActivityCompat.onCreateAudioActivity(this, savedInstanceState, FAZMediaBrowserService.class);
    }

    /**
     * Records an ad impression when an ad page becomes selected. It also marks custom-page mode,
     * so hideOverlay hides the top bar too.
     */
    @Override protected void onCustomPageSelected(PageFragment fragment, int logicalPageIdx) {
        if (fragment instanceof GoogleAdPageFragment) {
            ((GoogleAdPageFragment) fragment).recordImpression();
        }
        mCustomPageShowed = true;
        hideOverlay(true);
        ViewCompat.requestApplyInsets(mPager);
    }

    /**
     * evictAll runs before super.onDestroy, so every cached advert is released through the cache's
     * removal hook.
     */
    @Override
    protected void onDestroy() {
        mLoadedAdsCache.evictAll();
        super.onDestroy();
        if(mThumbAdapter != null)
            mThumbAdapter.notifyDataSetChanged();
    }

    /**
     * An intent for the same issue id is ignored. Otherwise the new properties are read and the
     * old PdfLib is closed on the general executor through a captured reference, since the field
     * is cleared right after. The tile manager is destroyed, the ad state is reset and reloaded
     * for the new group, and the progress controller and overlay are rebuilt. Loading then starts,
     * and the activity finishes if it cannot start.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        FAZTrackingManager.get().onNewIntent(this, intent);

        if(getIssueId() == intent.getIntExtra("PDF_ISSUE_ID", -1)) {
            return;
        }

        // Destroy References for Pdf View
        readPropertiesFromIntent(intent);
        if (mPdfLib != null) {
            final PdfLib libToClose = mPdfLib;
            App.get().getGeneralExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    final String url = libToClose.getPdfFilePath();
                    try {
                        libToClose.closeFile(false);
                        App.logf(TAG, "PdfLib closed: " + url);
                    } catch (Throwable t) {
                        App.logf(TAG, "PdfLib closing failed: " + url, t);
                    }
                }
            });
        }

        mTileManager.destroy();
        mTileManager = null;
        mPdfLib = null;
        mPdfMedia = null;

        if(mThumbAdapter != null)
            mThumbAdapter.notifyDataSetChanged();

        // Ad state belongs to the previous issue and is cleared and reloaded before the new one loads.
        mMissingAds.clear();
        mAdPages.clear();
        mLoadedAdsCache.evictAll();
        mAds = null;
        loadAds();

        mPPDProgressController = initPPDProgressController();
        if (!isPPDMode()) {
            mPPDProgressController.hideProgress();
        }

        initOverlay();

        if (!firePdfLoadingStart()) {
            finish();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        //Ignore
    }

    /**
     * The page more than half on screen decides the bar state, so position 3 with offset 0.7
     * checks page 4. An ad page hides the top bar and a PDF page shows it. Insets are requested
     * only when the bar visibility actually flips.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        int i = position + (positionOffset > 0.5f ? 1 : 0);


        if(mPages != null && mPages.size() > i) {
            boolean isCustomPage = mPages.get(i).isCustomPage();
            boolean updateDecor = false;

            if(isCustomPage) {
                updateDecor = mTopBarContainer.getVisibility() == View.VISIBLE ;
                hideTopbar();
            } else {
                updateDecor = mTopBarContainer.getVisibility() == View.INVISIBLE ;
                showTopbar();
            }

            if(updateDecor) {
                ViewCompat.requestApplyInsets(mPager);
            }

        }
    }

    @Override
    public void onPageSelected(int position) {
        //Ignore
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared so the pages shown on return are tracked again, even if they did not change.
        lastShowedPages = null;   
    }

    /**
     * A failed load finishes the activity. On success the buttons are enabled and mPageTitles is
     * built from the loaded media.
     */
    @Override
    protected void onPdfLoadingFinished(boolean pdfLoaded) {
        super.onPdfLoadingFinished(pdfLoaded);
        mIsPdfLoaded = pdfLoaded;

        mLoadingView.setVisibility(View.INVISIBLE);

        if (mThumbAdapter != null) {
            mThumbAdapter.notifyDataSetChanged();
        }

        if (pdfLoaded) {
            setMenuButtonsEnabled(true);
            loadPageTitles(getPdfMedia());
        } else {
            finish();
        }
    }

    /**
     * When AV articles are disabled, every media click is reported as handled and the base class
     * never sees it.
     */
    @Override
    public boolean onPdfMediaClick(List<PdfMedia.PdfMediaItem> list) {
        boolean mediaClicked;
        // media clicks are swallowed while AV articles are disabled
        if (!FAZApp.get().getFAZUserIssuesPolicy().getAVArticlesEnabled()) {
            mediaClicked = true;
        } else {
            mediaClicked = super.onPdfMediaClick(list);
        }
        return mediaClicked;
    }

    /**
     * Selecting a regular PDF page leaves custom-page mode, shows the top bar and sends the page
     * events for the raw indices.
     */
    @Override protected void onPdfPageSelected(PdfViewPageFragment pageFragment, int selectedIndex, int[] rawPageIndices, int[] logicalPageIndices, int[] realPageIndices) {
        refreshOverlayState();
        showTopbar();
        mCustomPageShowed = false;
        ViewCompat.requestApplyInsets(mPager);
        sendPageEvents(rawPageIndices);
    }

    @Override protected void onPostResume() {
        super.onPostResume();
        ViewCompat.requestApplyInsets(mPager);
    }

    /**
     * The overlay is closed without animation each time the activity resumes. Page events are sent
     * again, and because onPause cleared lastShowedPages they always fire here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        hideOverlay(false);

        if(mIssue != null) {
            if(isTabletUi()) {
                final DateFormat df = new SimpleGMTDateFormat("EEEE, dd.MM.yyyy", Locale.GERMAN);
                mTitleTextView.setText(df.format(mIssue.getReleaseDateFull()));
            } else {
                final DateFormat df = new SimpleGMTDateFormat("EEE, dd.MM.yyyy", Locale.GERMAN);
                mTitleTextView.setText(df.format(mIssue.getReleaseDateFull()));
            }
        } else {
            mTitleTextView.setText(null);
        }

        sendPageEvents(getCurrRawPageIdx());

        ViewCompat.requestApplyInsets(mMainView);
        AudioActivityCompat.onResumeAudioActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AudioActivityCompat.onStartAudioActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AudioActivityCompat.onStopAudioActivity(this);
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        //ignore
    }

    @Override protected void onUnload() {
        super.onUnload();
        if(mThumbAdapter != null)
            mThumbAdapter.notifyDataSetChanged();
    }

    /**
     * Both orientation layouts pass through processPagesForAds, so ads appear in portrait and in
     * landscape.
     */
    @Override protected List<PdfViewPage> pdfProcessPagesForLandscape(PdfLib pdfLib) {
        return processPagesForAds(super.pdfProcessPagesForLandscape(pdfLib));
    }

    @Override protected List<PdfViewPage> pdfProcessPagesForPortrait(PdfLib pdfLib) {
        return processPagesForAds(super.pdfProcessPagesForPortrait(pdfLib));
    }

    /**
     * The issue is looked up first in the state's PDF places and then, if not found there, in the
     * user issues model.
     */
    @Override
    protected void readPropertiesFromIntent(Intent intent) {
        super.readPropertiesFromIntent(intent);

        int issueId = getIssueId();

        if (App.get().getState() != null && App.get().getState().getPdfPlaces() != null) {
            mIssue = App.get().getState().getPdfPlaces().findDocumentById(issueId);
        }
        // fall back to the user issues model
        if (mIssue == null && App.get().getUserIssuesPolicy() != null && App.get().getUserIssuesPolicy().getUserIssuesModel() != null) {
            mIssue =  App.get().getUserIssuesPolicy().getUserIssuesModel().getIssueById(issueId);
        }
    }

    /**
     * Syncs the thumbs button and the bookmark icon with the current state and redraws the
     * thumbnails.
     */
    @Override
    public void refreshOverlayState() {
        mThumbsBtn.setActivated(isOverlayShown());
        updateBookmarkIcon();

        if(mThumbAdapter != null) {
            mThumbAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds the views and leaves the buttons disabled until the PDF loads. loadAds does nothing if
     * mIssue is not yet set.
     */
    @Override
    protected void setupLayoutOnCreate() {
        setContentView(R.layout.activity_pdf_reader);

        mMainView = findViewById(R.id.pdfReaderView);
        if(mMainView != null) {
            // Dispatches the same original insets to each child instead of letting the first child
            // consume them, and returns the last child's result.
            mMainView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    WindowInsets rv = insets;
                    if(v instanceof  ViewGroup) {
                        ViewGroup container = (ViewGroup)v;
                        // every child receives the original insets
                        for(int i = 0; i < container.getChildCount(); i++) {
                            rv = container.getChildAt(i).dispatchApplyWindowInsets(insets);
                        }
                    }
                    return rv;
                }
            });
        }

        mPager = (ViewPager) findViewById(R.id.pdfViewPager);
        mPager.addOnPageChangeListener(this);
        // The pager applies the same dispatch, so every page fragment receives the full insets.
        mPager.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                WindowInsets rv = insets;
                if(v instanceof  ViewGroup) {
                    ViewGroup container = (ViewGroup)v;
                    for(int i = 0; i < container.getChildCount(); i++) {
                        rv = container.getChildAt(i).dispatchApplyWindowInsets(insets);
                    }
                }
                return rv;
            }
        });

        mTopBarContainer = (ViewGroup) findViewById(R.id.pdfReaderOverlayViewContainer);
        mBackBtn = findViewById(R.id.pdfBackButton);
        mBackBtn.setOnClickListener(this);

        // top bar buttons
        mBookmarkBtn = (ImageButton) findViewById(R.id.pdfArticleBookmarkButton);//bookmark
        mShareBtn = (ImageButton) findViewById(R.id.pdfArticleShareButton); // share
        mSearchBtn = (ImageButton) findViewById(R.id.pdfArticleSearchButton); // search

        mThumbsBtn = findViewById(R.id.pdfOverlayThumbGridBtn);

        mLoadingView = findViewById(R.id.pdfReaderLoading);

        mTitleTextView = (TextView) findViewById(R.id.pdfOverlayTopBarTitleTextView);

        mThumbsOverlayLayout = findViewById(R.id.pdfReaderThumbs);
        mThumbsOverlayLayout.setOnClickListener(this);

        mThumbsRecyclerLayout = findViewById(R.id.pdfReaderThumbsContainer);
        mThumbRecyclerView = (RecyclerView) findViewById(R.id.pdfReaderThumbRecyclerView);

        View decorView = getWindow().getDecorView();
        // Layout-stable and fullscreen flags let the content draw behind the system bars, while
        // hideTopbar and showTopbar only add or remove the low-profile and immersive flags.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setMenuButtonsEnabled(false);

        loadAds();
    }

    /**
     * Deliberately empty: the thumbs button and the overlay tap use showPdfOverlay, which checks
     * the loaded state.
     */
    @Override
    public void showOverlay(boolean animated) {
        // ignore
    }

    /**
     * Does nothing before the PDF has loaded. The container starts offset by its measured height,
     * with the sign chosen as in hideOverlay, and then slides to 0. The top bar is always shown.
     */
    public void showPdfOverlay(boolean animated) {
        if (!mIsPdfLoaded) {
            return;
        }
        mThumbsBtn.setActivated(true);
        final int translateY = isTabletUi() ? -mThumbsRecyclerLayout.getMeasuredHeight() : mThumbsRecyclerLayout.getMeasuredHeight();

        showTopbar();

        if (animated) {
            mThumbsRecyclerLayout.setTranslationY(translateY);
            mThumbsOverlayLayout.setVisibility(View.VISIBLE);
            ViewCompat.animate(mThumbsRecyclerLayout)
                    .translationY(0)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // nothing
                        }
                    });
        } else {
            mThumbsOverlayLayout.setVisibility(View.VISIBLE);
            mThumbsRecyclerLayout.setTranslationY(0);
        }
        if(mThumbAdapter != null)
            mThumbAdapter.notifyDataSetChanged();
    }

    /**
     * Passes the current darkMode flag on to the new intent, defaulting to false.
     */
    @Override
    protected void writePropertiesToIntent(Intent intent) {
        super.writePropertiesToIntent(intent);
        intent.putExtra("darkMode", getIntent().getBooleanExtra("darkMode", false));
    }

    /**
     * Static accessors that the anonymous classes and inner classes above use to reach private
     * fields.
     */
    static Issue getIssue(PdfActivity activity) {
        return activity.mIssue;
    }

    static ThumbAdapter getThumbAdapter(PdfActivity activity){
        return activity.mThumbAdapter;
    }

    static View getThumbsOverlayLayout(PdfActivity activity) {
        return activity.mThumbsOverlayLayout;
    }

    static View getThumbsRecyclerLayout(PdfActivity activity) {
        return activity.mThumbsRecyclerLayout;
    }

    /**
     * A thumbnail click jumps to the raw page and tracks the shown ressort label with the first
     * logical index. The label comes from exact-index lookup, so only pages that start a ressort
     * run show text.
     */
    private class ThumbViewHolder extends PdfPageThumbViewHolder {

        TextView ressortTextView;

        ThumbViewHolder(View view) {
            super(view);
            ressortTextView = (TextView) view.findViewById(R.id.pdfThumbRessortTextView);
            mBg =  view.findViewById(R.id.pdfOThumbLayout);
        }

        @Override
        public void onClick(View v) {
            if (mPage != null) {
                selectRawPageIdx(new int[]{mPage.getIdx()}, false);
            }
            FAZTrackingManager.get().trackPreviewClick(PdfActivity.getIssue(PdfActivity.this), ressortTextView.getText().toString(), mPage.getLogicalPageIdx()[0]);
        }

        @Override
        public void setPage(PdfRawPage page, PdfReaderActivity activity) {
            super.setPage(page, activity);
            ressortTextView.setText(formatThumbRessortText(page.getLogicalPageIdx(), false));
        }
    };

    /**
     * Adapter that differs from its base only in creating ThumbViewHolder items with the ressort
     * label.
     */
    private class ThumbAdapter extends PdfPageThumbAdapter {

        ThumbAdapter(PdfReaderActivity activity) {
            super(activity);
        }

        @Override public PdfPageThumbViewHolder createPdfPageThumbViewHolder(View itemView) {
            return new ThumbViewHolder(itemView);
        }

    }
}
