/*
 * Runs the HTML edition reader: it builds the top bar, the section (ressort) strip, the menu and
 * the pager, then reacts to page changes, link taps, audio playback and layout changes. Data
 * enters through onHtmlLoadingDone, which fills the section strip and menu and opens a bookmarked
 * or requested article. From then on, onPageSelected and the pager-adapter push and pop overrides
 * all lead into setupOverlay, which keeps bars, bookmark and audio buttons, tracking and back
 * history in step with the visible page or article. Taps on links in the web views arrive in
 * handleUrl, which routes each URL form to navigation, galleries, PDFs, podcasts or popups.
 * Podcast loading is asynchronous: updateAudioItem records pending requests, the
 * ContentUpdateFinished and ContentUpdateFailed events in uiEvent later resolve them, and that
 * shared audio state is guarded by synchronized(this).
 */
package com.obnomex.app.htmlreader;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.app.AlertPopupFragment;
import com.obnomex.app.AlertWithLinksPopupFragment;
import com.obnomex.app.FAZApp;
import com.obnomex.app.LoginFragment;
import com.obnomex.app.MissingIssueDownloadPopup;
import com.obnomex.app.R;
import com.obnomex.app.WebViewDialogFragment;
import com.obnomex.app.audio.FAZAudioContentManager;
import com.obnomex.app.audio.FAZAudioItem;
import com.obnomex.app.audio.FAZMediaBrowserService;
import com.obnomex.app.gui.ArticleViewPager;
import com.obnomex.app.gui.BaseActivityPopupProvider;
import com.obnomex.app.htmlreader.model.FAZHtmlArticle;
import com.obnomex.app.htmlreader.model.FAZHtmlInhaltItem;
import com.obnomex.app.htmlreader.model.FAZHtmlInterface;
import com.obnomex.app.htmlreader.model.FAZHtmlPage;
import com.obnomex.app.htmlreader.model.FAZHtmlPictureGallery;
import com.obnomex.app.model.AdManager;
import com.obnomex.app.pdfreader.ReaderSearchActivity;
import com.obnomex.app.pdfreader.SimplePdfActivity;
import com.obnomex.app.policies.FAZDeeplinkPolicy;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.app.settings.TextSizePopupFragment;
import com.obnomex.app.tracking.ConsentManager;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.audio.AudioActivityCompat;
import com.obnomex.audio.content.P4PAudioContentReceiver;
import com.obnomex.audio.content.P4PAudioItem;
import com.obnomex.audio.media.AudioPlayer;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.audio.media.PlayableItem;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.html.HtmlInterface;
import com.obnomex.html.HtmlPagerAdapter;
import com.obnomex.html.HtmlReaderActivity;
import com.obnomex.html.WebViewBasePagerAdapter;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.BackPressHandler;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.ui.P4PWebChromeClient;
import com.obnomex.paylib.Base64;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pdf.components.PPDProgressController;
import com.obnomex.permissions.PermissionHandler;
import com.obnomex.uilib.RatePopup;
import com.obnomex.util.AppsUtil;
import com.obnomex.util.SimpleGMTDateFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Reader activity that also serves as web chrome callback, pager touch listener, audio content and
 * media controller listener, event receiver and popup provider; many of these callbacks end by
 * refreshing the chrome through setupOverlay.
 */
public class HtmlActivity extends HtmlReaderActivity implements View.OnClickListener, EvReceiver,
        P4PWebChromeClient.ActivityCallback, View.OnTouchListener, P4PAudioContentReceiver.P4PAudioContentReceived, AudioActivityCompat.AudioActivityCompatListener, BaseActivityPopupProvider {

    /**
     * Callback for components that must react to configuration changes; instances are held weakly
     * in mConfigurationListeners and called from onConfigurationChanged.
     */
    public static interface OnConfigurationChangedListener {
        public void onConfigurationChanged(Configuration newConfig);
    }

    /**
     * Page transformer for the main pager. Ordinary pages fade their transition background (or
     * themselves) and slide at half speed as they leave. Advert pages instead drag the top bar,
     * bottom bar and audio player view sideways, so the chrome leaves the screen together with the
     * neighbouring page.
     */
    public class FAZPlusPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View view, float position) {
            // Advert pages are recognised by an advert object in the view tag; every branch below
            // depends on this flag.
            boolean isAdvert = view.getTag() instanceof AdManager.GAdvert;
            int offset = mScreenWidthPx;
            // vPosition falls from 1 at the centre to 0 one page away, and vPositionBg is its
            // complement: at position -0.4 they are 0.6 and 0.4. offset is the current screen
            // width, refreshed in onCreate and onConfigurationChanged.
            float vPosition = 1F - Math.min(1, Math.abs(position));
            View pageTransBgView = view.findViewById(R.id.htmlArticlePageTransitionBackground);
            float vPositionBg = 0F + Math.min(1, Math.abs(position));

            // Position in [-1, 0) means the page is leaving towards the left.
            if (position < 0 && position >= -1) {
                if (!isAdvert) {
                    if (pageTransBgView!=null)
                        pageTransBgView.setAlpha(vPositionBg);
                    else
                        view.setAlpha(vPosition);
                    // Math.min(1, position) is just position here. With a 1080 px screen and
                    // position -0.4 the shift is +216 px, so the outgoing page moves right by half
                    // the drag and lags behind the swipe.
                    view.setTranslationX(-offset * Math.min(1, position) / 2F);
                }
                if (isAdvert && position >= -1) {
                    // For an advert leaving to the left, the bars follow it. At position -0.4 and
                    // 1080 px, 1080 + 1080 * -0.4 gives 648 px. The value reaches 0 when the
                    // advert has fully left at -1, and approaches 1080 px (fully off-screen) near
                    // 0.
                    float vPositionRemain = (offset + offset * Math.min(1, position));
                    mTopBar.setTranslationX(vPositionRemain);
                    if (mBottomBar != null) {
                        mBottomBar.setTranslationX(vPositionRemain);
                    }

                    Fragment audioPlayerFragment = getSupportFragmentManager().findFragmentById(R.id.readerAudioPlayer);
                    if (audioPlayerFragment != null && audioPlayerFragment.getView() != null) {
                        audioPlayerFragment.getView().setTranslationX(vPositionRemain);
                    }
                }

            } else if (position > 0 && position <= 1) {
                // A page entering from the right is shown fully opaque and untranslated; fading
                // and parallax apply only to the page that leaves.
                if (!isAdvert) {
                    if (pageTransBgView!=null)
                        pageTransBgView.setAlpha(0F);
                    else
                        view.setAlpha(1F);
                    view.setTranslationX(0);
                    view.postInvalidate();
                }
                if (isAdvert) {
                    // An advert entering from the right pushes the bars out to the left. At
                    // position 0.3 with 1080 px the bars sit at -(1080 * 0.7) = -756 px, moving
                    // towards -1080 as the advert nears the centre.
                    float vPositionRemain = -(offset * (1 - Math.min(1, position)));
                    mTopBar.setTranslationX(vPositionRemain);
                    if (mBottomBar != null) {
                        mBottomBar.setTranslationX(vPositionRemain);
                    }

                    Fragment audioPlayerFragment = getSupportFragmentManager().findFragmentById(R.id.readerAudioPlayer);
                    if (audioPlayerFragment != null && audioPlayerFragment.getView() != null) {
                        audioPlayerFragment.getView().setTranslationX(vPositionRemain);
                    }
                }


            } else {
                // Every other position, including the centred page and pages more than one screen
                // away, is reset. The bars are then snapped to whichever rest position they are
                // close to.
                if (pageTransBgView!=null)
                    pageTransBgView.setAlpha(0F);
                else
                    view.setAlpha(1F);
                view.setTranslationX(0);
                view.postInvalidate();
                float currTranslX = mTopBar.getTranslationX();
                float vTargetPos = 0F;
                // Snapping uses a 10 px tolerance. With a 1080 px screen, a bar at 5 px goes to 0,
                // one at -1075 px to -1080, and one at 1078 px to 1080; anything in between keeps
                // its current translation.
                if (Math.abs(currTranslX) < 10) {
                    vTargetPos = 0F;
                } else if (currTranslX < -offset + 10) {
                    vTargetPos = -offset;
                } else if (currTranslX > offset - 10) {
                    vTargetPos = offset;
                } else {
                    vTargetPos = currTranslX;
                }
                mTopBar.setTranslationX(vTargetPos);
                if (mBottomBar != null) {
                    mBottomBar.setTranslationX(vTargetPos);
                }

                Fragment audioPlayerFragment = getSupportFragmentManager().findFragmentById(R.id.readerAudioPlayer);
                if (audioPlayerFragment != null && audioPlayerFragment.getView() != null) {
                    audioPlayerFragment.getView().setTranslationX(vTargetPos);
                }

            }

            // Exact rest positions are reset once more, so a page that lands on -1, 0 or 1 never
            // keeps a fade or offset from the branches above.
            if (position == -1 || position == 0 || position == 1) {
                view.setTranslationX(0);
                if (pageTransBgView!=null)
                    pageTransBgView.setAlpha(0F);
                else
                    view.setAlpha(1F);
            }
        }
    }


    /**
     * One entry of the horizontal section strip. One is created per non-advert page in
     * onHtmlLoadingDone and kept in mRessorts. A tap navigates to its page, and selecting it
     * scrolls the strip so the entry is centred.
     */
    public class RessortItem implements View.OnClickListener {

        /**
         * The view is inflated with attachToRoot false and then added to parent here, so
         * constructing an item is enough to place it in the strip.
         */
        public RessortItem(ViewGroup parent, FAZHtmlPage page) {
            this.page = page;
            Context ctx = parent.getContext();
            rootView = LayoutInflater.from(ctx).inflate(R.layout.html_reader_ressort_item, parent, false);
            rootView.setOnClickListener(this);
            textView = (TextView) rootView.findViewById(R.id.readerRessortItemText);
            textView.setText(this.page.getTitle());
            parent.addView(rootView);
        }

        View rootView;
        FAZHtmlPage page;
        TextView textView;

        @Override
        public void onClick(View v) {
            // gotoPage pops back to the page pager when an article pager is showing, so a tap
            // works from either mode.
            gotoPage(this.page);
            FAZTrackingManager.get().trackHtmlResortClick(this.page.getTitle());
        }

        /**
         * Called from selectRessort for every entry; only the selected one triggers scrolling.
         */
        public void setSelected(boolean selected) {
            this.textView.setActivated(selected);
            if (selected) {
                // The scroll is posted so it runs after layout, when getLeft and getRight hold the
                // entry's real position.
                mRessortsScroll.post(new Runnable() {
                    @Override
                    public void run() {
                        int l = rootView.getLeft();
                        int r = rootView.getRight();
                        int w = mRessortsScroll.getWidth();
                        // The target centres the entry. With left 300, right 500 and a 400 px wide
                        // strip, the result is 800 / 2 - 400 / 2 = 200.
                        mRessortsScroll.smoothScrollTo((r + l) / 2 - w / 2, 0);

                    }
                });

            }
        }
    }

    /**
     * View-tag key under which a web view holds the page whose HTML file was missing when the view
     * was built. ppdPagePdfReady and onPageSelected read it to load that page once its file
     * arrives.
     */
    public static final int WEBVIEW_HTML_WAS_NOT_READY_TO_LOAD_TAG_ID = R.id.htmlWasNotReadyToLoadTagId;
    public static final int WEBVIEW_ISLOADING_FLAG_TAG_ID = R.id.htmlIsLoadingTagId;
    public static final String EV_WEBVIEW_LOADING_STARTED = "eventWebViewLoadingStarted";
    public static final String EV_WEBVIEW_LOADING_FINISHED = "eventWebViewLoadingFinished";

    public static final String EV_ARTICLE_ACTION_FACEBOOK = "eventArticleActionFacebook";
    public static final String EV_ARTICLE_ACTION_MAIL = "eventArticleActionMail";
    public static final String EV_ARTICLE_ACTION_TWITTER = "eventArticleActionTwitter";
    public static final String EV_ARTICLE_ACTION_WHATSAPP = "eventArticleActionWhatsApp";
    public static final String EV_ARTICLE_ACTION_BOOKMARK = "eventArticleActionBookmark";
    /**
     * Posted by postWebViewChanged and registered in onResume under the same literal value;
     * uiEvent uses it to send the "Article read" in-app message.
     */
    public static final String EV_DISPLAYED_WEBVIEW_CHANGED = "eventDisplayedWebViewChanged";
    public static final String SRV_ACTION_FACEBOOK = "share/facebook";
    public static final String SRV_ACTION_TWITTER = "share/twitter";
    public static final String SRV_ACTION_WHATSAPP = "share/whatsapp";
    public static final String SRV_ACTION_MAIL = "share/mail";
    public static final String SRV_ACTION_SHARE_NATIVE = "share-native";
    /**
     * Service keys checked by isServiceAvailable.
     */
    public static final String SRV_FACEBOOK = "facebook";
    public static final String SRV_TWITTER = "twitter";
    public static final String SRV_WHATSAPP = "whatsapp";
    public static final String SRV_MAIL = "mail";
    public static final String SRV_BOOKMARK = "bookmark";
    /**
     * The article-id extra is read by navigateToArticle and rewritten by onNewIntent and by the
     * related-article link path before they navigate. The related-article flag disables the
     * section label and logo through updateRelatedArticleState.
     */
    public static final String EXTRA_ARTICLE_ID_TO_OPEN = "extraArticlePathToOpen";
    public static final String EXTRA_RELATED_ARTICLE = "extraRelatedArticle";
    public static final String EXTRA_OTHER_ISSUES_JSON = "extraOtherIssuesJson";
    public static final String EXTRA_DARK_MODE_SUPPORTED = "darkMode";
    /**
     * Fragment tag used by the two-argument showInappWebView. Popups shown under "modal" are the
     * ones onBackPressed lets handle the back key first; popups under this tag are not consulted
     * there.
     */
    public static final String BIG_POPUP_FRAGMENT_TAG = "bigPopupReader";
    protected ViewGroup mFullScreenLayer = null;
    protected View mCurrCustomView = null;
    protected WebChromeClient.CustomViewCallback mCurrCustomViewCallback = null;
    protected View mMainView = null;
    private ViewGroup mTopBarContainer;
    protected View mTopBar;
    protected View mBottomBar;
    protected View mTopSearchBtn;
    protected View mSearchBtn;
    protected View mTopBarLogoLayout;
    protected View mTopBarLogoLarge;
    protected View mTopBarSubtitleText;
    protected View mTopBarBackBtn;
    protected View mTopBarBackBtnSmall;
    protected View mBookmarkBtn;
    protected View mShareBtn;
    protected View mTextSizeBtn;
    protected View mMenuCloseBtn;
    protected View mArticleBackBtn;
    protected View mShareArticleBtn;
    protected View mTTSButton;
    protected View mTTSWithouPodcastButton;
    protected View mPodcastButton;
    protected TextView mResortsDropdown;
    protected ViewGroup mRessortsContainer;
    protected HorizontalScrollView mRessortsScroll;
    protected FAZHtmlPage mHistoryStart;
    protected View mMenuContainer;
    protected View mMenuView;
    protected RecyclerView mGrid;
    protected LinearLayoutManager mLinearLayoutManager;
    protected HtmlOverviewAdapter mMenuAdapter;
    protected PPDProgressController mPPDProgressController;
    /**
     * URL prefixes that handleUrl always hands to an external app; filled in onHtmlLoadingDone.
     */
    protected Set<String> mUrlBlackList;
    protected TextView mSubheader;

    protected TextView mArticleResortTextView;// Ressort-Label
    protected TextView mDateTextBigView;        // Ausgabedatum
    private HtmlShareHelper mShareHelper;
    private ArticleTopBarTransitions readerTopBarTransitions;

    /**
     * Duration of the subheader and section strip fades in setupOverlay.
     */
    private static final long ANIM_TIME = 350L;
    public static final int MAX_LOADED_RESSORT_ADS = 6;
    public static final int MAX_LOADED_ARTICLE_ADS = 6;

    /**
     * Time of the last scroll-driven top bar transform, or -1 if none; onTouch ignores gestures
     * for 800 ms after it.
     */
    private long mLastScrollEvent = -1;

    private GestureDetector mGestureDetector;

    /**
     * mAudioItems is the text-to-speech list from onContentReceived. mCurrentAudioItem and
     * mCurrentAudioPlaybackState mirror the media controller, and mCurrentPodcastItems maps each
     * article to the podcast found for it. updateAudioButton reads all of them.
     */
    private List<P4PAudioItem> mAudioItems = null;
    private PlayableItem mCurrentAudioItem = null;
    private Map<FAZHtmlArticle, FAZAudioItem> mCurrentPodcastItems = new HashMap<>();
    private int mCurrentAudioPlaybackState = PlaybackStateCompat.STATE_NONE;

    /**
     * A WeakHashMap used as a weak set: registration does not keep a listener alive, and the Void
     * values are always null.
     */
    private WeakHashMap<OnConfigurationChangedListener, Void> mConfigurationListeners = new WeakHashMap<>();
    /**
     * Screen width in pixels: the distance the transformer and setupOverlay move bars to put them
     * off-screen.
     */
    private int mScreenWidthPx;

    /**
     * The adapter and index from the previous setupOverlay call. A call with the same pair is not
     * a new display, which suppresses re-showing the article bar and repeated tracking. Setting
     * mLastSelectedHpa to null forces the next call to count as new.
     */
    protected HtmlPagerAdapter mLastSelectedHpa = null;
    protected int mLastSelectedHpaIdx = 0;
    /**
     * The last article and section page that were tracked, so that further setupOverlay calls on
     * the same one do not track it again.
     */
    protected FAZHtmlArticle mLastTrackedArticle = null;
    protected FAZHtmlPage mLastTrackedPage = null;
    /**
     * The "secondimpression" in-app message is sent at most once per activity instance;
     * mActivityResumed is the gate that uiEvent checks.
     */
    private boolean mSentInAppMessage = false;
    private boolean mActivityResumed = false;

    /**
     * Id of the last non-advert article shown, used to detect a move to a different article for
     * the "Article read" message.
     */
    private String mLastReadArticleId = null;

    /**
     * A null title or text is simply left out of the arguments. The popup is shown under the
     * "modal" tag, so onBackPressed gives it the first chance to consume back presses.
     */
    @Override
    public void showAlertPopupFragment(String title, String text) {
        final Bundle args = new Bundle();
        if (title != null) args.putString("argTitle", title);
        if (text != null) args.putString("argSubtitle", text);

        AlertPopupFragment popup = new AlertPopupFragment();
        popup.setArguments(args);
        popup.show(this.getSupportFragmentManager(), "modal");
    }

    /**
     * Same argument layout as showAlertPopupFragment, for a popup variant whose text can carry
     * links.
     */
    @Override
    public void showAlertPopupWithLinksFragment(String title, String text) {
        final Bundle args = new Bundle();
        if (title != null) args.putString("argTitle", title);
        if (text != null) args.putString("argSubtitle", text);

        AlertWithLinksPopupFragment popup = new AlertWithLinksPopupFragment();
        popup.setArguments(args);
        popup.show(this.getSupportFragmentManager(), "modal");
    }

    /**
     * A null URL shows nothing. An absent or empty tracking name falls back to "Webview", while a
     * null screen name is simply omitted.
     */
    @Override
    public void showInappWebView(String url, String screenName, String trackingScreenName, boolean isStylePopup) {
        if (url == null) return;

        WebViewDialogFragment popup = new WebViewDialogFragment();
        final Bundle args = new Bundle();
        args.putString("argUrl", url);
        args.putBoolean("argStylePopup", isStylePopup);
        if (screenName != null) {
            args.putString("argScreenName", screenName);
        }
        if (trackingScreenName != null && trackingScreenName.length() > 0) {
            args.putString("argTrackingScreenName", trackingScreenName);
        } else {
            args.putString("argTrackingScreenName", "Webview");
        }
        popup.setArguments(args);
        popup.show(this.getSupportFragmentManager(), "modal");
    }

    /**
     * Without an issue no popup is shown. articleId is optional, while pageId and autoOpenIssue
     * are always passed.
     */
    @Override
    public void showMissingIssueDownloadPopupFragment(@Nullable Issue issue, @Nullable String articleId, int pageId, boolean autoOpenIssue) {

        if (issue == null) return;
        MissingIssueDownloadPopup popup = new MissingIssueDownloadPopup();
        final Bundle args = new Bundle();

        args.putInt("documentId", issue.getId());
        if (articleId != null) {
            args.putString("articleId", articleId);
        }
        args.putInt("pageId", pageId);
        args.putBoolean("autoOpenIssue", autoOpenIssue);

        popup.setArguments(args);
        popup.show(this.getSupportFragmentManager(), "modal");
    }

    /**
     * Opens the login popup under the "modal" tag, passing whether it was reached from the buy
     * screen.
     */
    @Override
    public void showLoginFragment(boolean fromBuyScreen) {
        LoginFragment popup = new LoginFragment();
        final Bundle args = new Bundle();
        args.putBoolean("EXTRA_FROM_BUY_SCREEN", fromBuyScreen);
        popup.setArguments(args);
        popup.show(this.getSupportFragmentManager(), "modal");
    }

    /**
     * Always returns true, so a new-window request never loads in the requesting web view. Links
     * to an edition article are opened directly; everything else opens in the in-app web view
     * popup.
     */
    @Override
    public boolean webViewShouldOverrideUrlLoadingForNewWindow(WebView view, String url) {
        if(shouldOverrideUrlLoadingRelatedArticle(url)){
            return true;
        }

        showInappWebView(url,false);
        return true;
    }

    /**
     * Recognises article links on the host named below that have exactly five path segments:
     * segment 0 names the publication group, segment 2 is a yyyy-MM-dd date and segment 4 is the
     * article file. Returns true only when an HTML issue for that date exists and navigation was
     * started. Any exception, including one from a URI without host, ends in false.
     */
    private boolean shouldOverrideUrlLoadingRelatedArticle(String urlString){
        try {
            Uri uri = Uri.parse(urlString);

            if (uri.getHost().equalsIgnoreCase("epaper.example")) {
                List<String> segments = uri.getPathSegments();

                if(segments != null && segments.size() == 5) {

                    String segmentGroupName = segments.get(0).toLowerCase(Locale.getDefault());
                    String segmentGroupDate = segments.get(2);
                    String segmentArticleId = segments.get(4);

                    // Only the last extension is stripped: "a1.b2.html" becomes "a1.b2".
                    if(segmentArticleId.contains(".")){
                        segmentArticleId = segmentArticleId.substring(0, segmentArticleId.lastIndexOf("."));
                    }

                    // Group names are matched case-insensitively; an unknown name keeps AllGroups,
                    // so every group is searched.
                    FAZUserIssuesPolicy.GroupType groupType = FAZUserIssuesPolicy.GroupType.AllGroups;
                    if (segmentGroupName.equalsIgnoreCase("faz")) {
                        groupType = FAZUserIssuesPolicy.GroupType.FAZGroup;
                    } else if (segmentGroupName.equalsIgnoreCase("fas")) {
                        groupType = FAZUserIssuesPolicy.GroupType.FASGroup;
                    } else if (segmentGroupName.equalsIgnoreCase("woche")) {
                        groupType = FAZUserIssuesPolicy.GroupType.WOCHEGroup;
                    } else if (segmentGroupName.equalsIgnoreCase("extras")) {
                        groupType = FAZUserIssuesPolicy.GroupType.BeilageGroup;
                    } else if (segmentGroupName.equalsIgnoreCase("magazin")) {
                        groupType = FAZUserIssuesPolicy.GroupType.MagazinGroup;
                    } else if (segmentGroupName.equalsIgnoreCase("metropol")) {
                        groupType = FAZUserIssuesPolicy.GroupType.MetropolGroup;
                    }else if (segmentGroupName.equalsIgnoreCase("faq")||segmentGroupName.equalsIgnoreCase("quarterly")) {
                        groupType = FAZUserIssuesPolicy.GroupType.FAQGroup;
                    }

                    SimpleGMTDateFormat dateFormat = new SimpleGMTDateFormat("yyyy-MM-dd", Locale.getDefault());
                    Date d = dateFormat.parse(segmentGroupDate);
                    Issue issue = null;

                    // Only HTML groups are searched, and the first group holding an issue for the
                    // date wins.
                    for (Group g : FAZUserIssuesPolicy.getGroupsForType(groupType)) {
                        if (!FAZUserIssuesPolicy.isHTML(g)) continue;

                        issue = g.getDocumentByDate(d);
                        if(issue!=null) {
                            break;
                        }
                    }

                    if (issue != null && segmentArticleId != null) {
                        // If the link points into the issue already open, the article id is
                        // written into this activity's intent, where navigateToArticle picks it
                        // up. Otherwise the deeplink policy opens the other issue at that article.
                        if(getIssueId() == issue.getId()) {
                            getIntent().putExtra(EXTRA_ARTICLE_ID_TO_OPEN, segmentArticleId);
                            return navigateToArticle();

                        }else {
                            return FAZApp.get().getDeeplinkPolicy().openIssue(HtmlActivity.this, issue, segmentArticleId);
                        }

                    } else
                        return false;
                }
            }
        }catch(Throwable e){
        }

        return false;

    }

    /**
     * Routes a URL tapped in a page or article web view and returns true when it was handled here.
     * Checks run in a fixed order: external prefixes, local file links, PDFs, mail, custom obnomex
     * actions, web links, issue deeplinks, then store links; a URL matching several is handled by
     * the first. refPage and refArticle identify the content the link came from, and refArticle is
     * null for links on section pages.
     */
    public boolean handleUrl(final String sUrl, final FAZHtmlPage refPage, FAZHtmlArticle refArticle, boolean navigate) {
        // Prefix matches go to an external app through ACTION_VIEW and count as handled even if no
        // app could open them.
        for (String unsupportedUrlExceptionPrefix : mUrlBlackList) {
            if (sUrl.startsWith(unsupportedUrlExceptionPrefix)) {
                try {
                    Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
                    this.getHtmlInterface().getHtmlReaderActivity().startActivity(linkIntent);
                } catch (Throwable e) {
                }
                return true;
            }
        }

        final Uri uri = Uri.parse(sUrl);

        // Local links are matched by path suffix against each page and then that page's articles,
        // skipping adverts. The first match navigates and ends the search.
        if (sUrl.startsWith("file://") && this.getHtmlInterface() != null) {
            List<FAZHtmlPage> pages = this.getHtmlInterface().getPages();
            if (pages != null && !pages.isEmpty()) {
                for (int i = 0; i < pages.size(); i++) {
                    FAZHtmlPage page = pages.get(i);

                    //page
                    if (!page.isAdvertPage()) {
                        if (sUrl.endsWith(page.getPath())) {
                            gotoPage(page);
                            return true;
                        }
                    }

                    //articles
                    List<FAZHtmlArticle> articles = page.getArticles();
                    if (articles != null && !articles.isEmpty()) {
                        for (int j = 0; j < articles.size(); j++) {
                            FAZHtmlArticle article = articles.get(j);
                            if (!article.isAdvertPage()) {
                                if (sUrl.endsWith(article.getPath())) {
                                    gotoArticle(article);
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }


        // A link whose last path segment ends in .pdf (any case) is downloaded and opened. If that
        // returns false or throws, the URL falls through to the later checks.
        final String pathEnding = uri.getLastPathSegment();
        if (pathEnding != null && pathEnding.toLowerCase(Locale.getDefault()).endsWith(".pdf")) {
            try {
                if (SimplePdfActivity.downloadAndOpenPdf(this, uri.toString(), FAZApp.get().getOnlinePdfsCacheDir())) {
                    return true;
                }
            } catch (Throwable e) {
            }
        }

        // When no mail app is installed, the message is shown and the link counts as handled.
        if (sUrl.startsWith("mailto:")) {
            // SENDTO with the mailto URI as data targets mail apps.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setType("message/rfc822");
            emailIntent.setData(uri);

            try {
                this.getHtmlInterface().getHtmlReaderActivity().startActivity(emailIntent);
                return true;
            } catch (ActivityNotFoundException ex) {
                App.get().popups().newMsg(R.string.noEmailAppFound).setNeutralBtn(R.string.ok, null).show();
                return true;
            }
        }

        // Gallery links carry the gallery id as their last segment. The referring page is searched
        // first, then the whole issue. The "gallery-ps" form opens the zoom gallery and the other
        // form the normal gallery. The link counts as handled even when no gallery is found.
        if (sUrl.startsWith("obnomex://gallery/") || sUrl.startsWith("obnomex://gallery-ps/")) {
            final String galleryId = uri.getLastPathSegment();
            FAZHtmlPictureGallery gallery = refPage.getGallery(galleryId);
            if (gallery == null) {
                gallery = this.getHtmlInterface().getGallery(galleryId);
            }

            if (gallery != null) {
                String trackAction = "Bildergalerie";

                if (refArticle != null) {
                    // A gallery with exactly one picture is tracked as a single picture; larger
                    // ones are tracked as a gallery.
                    FAZTrackingManager.get().trackArticlePage(refArticle, gallery.getPictures().size() == 1 ? "Bild" : trackAction);
                    // Clearing the last selected adapter makes the next setupOverlay treat the
                    // article as newly shown, so its top bar appears again after returning from
                    // the gallery.
                    mLastSelectedHpa = null;
                } else {
                    FAZTrackingManager.get().trackRessortPage(refPage, gallery, gallery.getPictures().size() == 1 ? "Bild" : trackAction);
                }


                Intent intent = new Intent(HtmlActivity.this, sUrl.startsWith("obnomex://gallery-ps/") ? ZoomGalleryActivity.class : GalleryActivity.class);
                intent.putExtra("fazplusGalleryJson", gallery.toJson().toString());
                // These extras need refArticle. From a section page refArticle is null, so the
                // first put throws and the catch leaves the gallery without headline, share and
                // group extras.
                try {
                    intent.putExtra("fazplusGalleryArticleHeadline", refArticle.getHeadline());
                    intent.putExtra("fazplusGalleryArticleShareUrl", refArticle.getShareUrl());
                    intent.putExtra("fazplusGalleryGroupIsWoche", mShareHelper.isWoche());
                    intent.putExtra("fazplusGalleryGroupName", mShareHelper.getGroupName());
                } catch (Throwable e) {
                }

                startActivity(intent);
            }


            return true;
        }

        if(sUrl.startsWith("obnomex://open-privacy-policy")) {
            this.showInappWebView("popupDataPrivacy", null, null, true);
            return true;
        }

        if(sUrl.startsWith("obnomex://open-privacy-manager")) {
           ConsentManager.get().showConsentView(this);
            return true;
        }

        // Podcast links carry the action (play, pause or init) as their first path segment and the
        // podcast info URL in the "url" query parameter. playingInThisView is true only when the
        // link comes from the article or page currently shown, compared by unique id.
        if (sUrl.startsWith("obnomex://podcast/")) {
            boolean playingInThisView = false;
            HtmlPagerAdapter adapter = this.getCurrentHtmlPagerAdapter();
            if (adapter instanceof HtmlArticleAdapter) {
                FAZHtmlArticle articleCurrent = ((HtmlArticleAdapter)adapter).getCurrArticle();
                if (articleCurrent != null && refArticle != null) {
                    if (refArticle.getUniqueId() == articleCurrent.getUniqueId()) {
                        playingInThisView = true;
                    }
                }
            } else if (adapter instanceof HtmlPageAdapter) {
                FAZHtmlPage pageCurrent = ((HtmlPageAdapter)adapter).getCurrPage();
                if (pageCurrent != null && refPage != null) {
                    if (refPage.getUniqueId() == pageCurrent.getUniqueId()) {
                        playingInThisView = true;
                    }
                }
            }

            try {
                String articleBookmark = uri.getQueryParameter("url");
                PlayableItem currentItem = null;
                if (BaseMediaBrowserService.getPlayer() != null) {
                    currentItem = BaseMediaBrowserService.getPlayer().getCurrentItem();
                }
                if (articleBookmark != null && articleBookmark.length() > 0 && uri.getPathSegments() != null && uri.getPathSegments().size() > 0) {

                    FAZHtmlInhaltItem itemRef = refPage;
                    if(refArticle!=null){
                        itemRef=refArticle;
                    }

                    // "play" from the visible content resumes the player when it already holds
                    // this podcast, remembering the article mapping; otherwise it starts loading
                    // with autoplay. A play link from content that is not shown is ignored.
                    if (uri.getPathSegments().get(0).equals("play") && playingInThisView) {
                        if ((currentItem != null) && (currentItem instanceof FAZAudioItem) && articleBookmark.equals(((FAZAudioItem)currentItem).getPodcastInfoUrl()) ) {
                            if (refArticle != null) {
                                mCurrentPodcastItems.put(refArticle, (FAZAudioItem)currentItem);
                            }
                            getMediaController().getTransportControls().play();
                        } else {
                            updateAudioItem(articleBookmark, true, itemRef, true);
                        }
                    } else if (uri.getPathSegments().get(0).equals("pause")) {
                        // "pause" pauses only when the loaded item is this podcast, whichever view
                        // sent it.
                        if ((currentItem != null) && (currentItem instanceof FAZAudioItem) && articleBookmark.equals(((FAZAudioItem)currentItem).getPodcastInfoUrl())) {
                            getMediaController().getTransportControls().pause();
                        }
                    } else if (uri.getPathSegments().get(0).equals("init")) {
                        // "init" preloads the podcast only when the player holds nothing; the item
                        // is put into the player only when the link comes from the visible
                        // content.
                        if (currentItem == null) {
                            updateAudioItem(articleBookmark, false, itemRef, playingInThisView);
                        }
                    }
                }
            } catch (Throwable e) {
            }
            // Podcast links always count as handled, even when reading them fails.
            return true;
        }

        // && binds tighter than ||, so modal-browser links are always handled here, but http and
        // https links only when navigate is true.
        if (sUrl.startsWith("obnomex://modal-browser") || (sUrl.startsWith("http://") || sUrl.startsWith("https://")) && navigate) {
            try {
                String articleBookmark = sUrl;

                if(sUrl.startsWith("obnomex")) {

                    String articleBookmarkUrl = uri.getQueryParameter("url");
                    String mobileUrl = uri.getQueryParameter("mobileUrl");

                    // With both "url" and "mobileUrl" present, large tablets keep "url" and other
                    // devices take "mobileUrl". With only "mobileUrl", that is used; with only
                    // "url", it stays.
                    if (articleBookmarkUrl != null && mobileUrl != null) {
                        if (!isLargeTabletUi()) {
                            articleBookmarkUrl = mobileUrl;
                        }
                    } else if (mobileUrl != null) {
                        articleBookmarkUrl = mobileUrl;
                    }


                    if (articleBookmarkUrl != null) {
                        // The chosen parameter is Base64-encoded. A decoded value starting with
                        // "." is relative to the article's folder, or to the page's HTML root for
                        // section pages: "./img/a.html" becomes the file URL of img/a.html under
                        // that folder.
                        articleBookmarkUrl = new String(Base64.decode(articleBookmarkUrl));
                        if (articleBookmarkUrl.startsWith(".")) {
                            File finalRoot = refArticle == null ? refPage.getPageHtmlRootDir() : refArticle.getHtmlFile().getParentFile();

                            articleBookmarkUrl = "file://" + new File(finalRoot, articleBookmarkUrl.substring(1)).getAbsolutePath();
                        }
                    }

                    articleBookmark = articleBookmarkUrl;

                }

                // The raw URL is checked against the related-article rule first, so an edition
                // article link navigates instead of opening a popup.
                if(shouldOverrideUrlLoadingRelatedArticle(sUrl)){
                    return true;
                }

                String pathEndingNew = Uri.parse(articleBookmark).getLastPathSegment();
                if (pathEndingNew != null && pathEndingNew.toLowerCase(Locale.getDefault()).endsWith(".pdf")) {
                    try {
                        if (SimplePdfActivity.downloadAndOpenPdf(this, articleBookmark, FAZApp.get().getOnlinePdfsCacheDir())) {
                            return true;
                        }
                    } catch (Throwable e) {
                    }
                }

                // Without a usable URL nothing opens, but the link still counts as handled.
                if(articleBookmark!=null) {
                    showInappWebView(articleBookmark,false);
                }
            } catch (Throwable e) {
            }

            return true;
        }

        // Issue and "my issues" deeplinks are stored as pending in the deeplink policy, and this
        // reader then closes.
        if (sUrl.startsWith("obnomex://open/issue") || (sUrl.startsWith("obnomex://meineausgaben"))) {
            ((FAZDeeplinkPolicy) App.get().getDeeplinkPolicy()).setPendingDeeplink(sUrl);
            this.finish();
            return true;
        }

        // Store links open in a new task. Failures are ignored and the link still counts as
        // handled.
        if (sUrl.startsWith("market://")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);
            } catch (Throwable e) {
            }
            return true;
        }

        // Unmatched URLs return false and are left to the caller.
        return false;
    }


    /**
     * Builds the reader layout once and returns the pager. Without app state it returns null. A
     * later call only refreshes the large date label and returns the existing pager.
     */
    @Override
    protected ViewPager setupLayoutOnCreate() {
        if (App.get().getState() == null) return null;

        if (this.mPager != null) {
            if (mDateTextBigView != null) {
                mDateTextBigView.setText(this.getString(R.string.issueFromDate, formatIssueDate(getIssueReleaseDate(), "EEEE dd.MM.yyyy")));
            }

            return this.mPager;
        }

        this.setContentView(R.layout.html_reader_activity);
        // The result stays "cancelled" unless something sets another one later.
        this.setResult(RESULT_CANCELED);
        ViewPager pager = findViewById(R.id.htmlViewPager);
        pager.setPageTransformer(false, new FAZPlusPageTransformer());
        // The custom touch listener routes pager touches to onTouch, where a double tap acts as
        // back.
        if (pager instanceof ArticleViewPager) {
            ((ArticleViewPager)pager).setCustomOnTouchListener(this);
        }
        final View myView = findViewById(R.id.htmlReaderView);
        this.mMainView = myView;

        if(myView != null) {
            // The same insets are dispatched to every child, so each child sees the full window
            // insets rather than what an earlier sibling consumed. The returned value is the last
            // child's result.
            myView.setOnApplyWindowInsetsListener(
                    (view, insets) -> {
                        if (view instanceof ViewGroup) {
                            ViewGroup v = (ViewGroup)view;
                            WindowInsets result = insets;
                            for (int i = 0; i < v.getChildCount(); i++) {
                                result = v.getChildAt(i).dispatchApplyWindowInsets(insets);
                            }
                            return result;
                        }

                        return insets;
                    });
        }
        mTopBarContainer = findViewById(R.id.htmlOverlayViewContainer);
        mFullScreenLayer = findViewById(R.id.fullScreenLayer);
        mTopBar = findViewById(R.id.inclReaderTopBar);
        mBottomBar = findViewById(R.id.inclReaderBottomBar);

        mTopBarLogoLayout = findViewById(R.id.readerTopBarLogoLayout);
        mTopBarLogoLarge = findViewById(R.id.readerTopBarLogoImageFull);
        mTopBarLogoLarge.setOnClickListener(this);

        mTopBarSubtitleText = findViewById(R.id.readerSubtitle);

        mTopBarBackBtn = findViewById(R.id.readerTopBarBackBtn);
        mTopBarBackBtn.setOnClickListener(this);
        mTopBarBackBtnSmall = findViewById(R.id.readerTopBarBackBtnSmall);
        mTopBarBackBtnSmall.setOnClickListener(this);

        mArticleBackBtn = findViewById(R.id.articleBackBtn);
        mArticleBackBtn.setOnClickListener(this);
        mBookmarkBtn = findViewById(R.id.pdfArticleBookmarkButton);
        mBookmarkBtn.setOnClickListener(this);
        mShareArticleBtn = findViewById(R.id.pdfArticleShareButton);
        mShareArticleBtn.setOnClickListener(this);
        mShareBtn = findViewById(R.id.shareButton);
        mShareBtn.setOnClickListener(this);
        mSearchBtn = findViewById(R.id.pdfArticleSearchButton);
        mSearchBtn.setOnClickListener(this);
        mTextSizeBtn = findViewById(R.id.pdfArticleTextSizeButton);
        if (mTextSizeBtn != null) {
            mTextSizeBtn.setOnClickListener(this);
        }
        mTTSButton = findViewById(R.id.pdfArticleTTSButton);
        mTTSButton.setOnClickListener(this);
        mTTSWithouPodcastButton = findViewById(R.id.pdfArticleTTSWithoutPodcastButton);
        mTTSWithouPodcastButton.setOnClickListener(this);
        mPodcastButton = findViewById(R.id.pdfArticlePodcastButton);
        mPodcastButton.setOnClickListener(this);

        mTopSearchBtn = findViewById(R.id.readerTopBarSearchBtn);
        if (mTopSearchBtn != null) {
            mTopSearchBtn.setOnClickListener(this);
        }

        mMenuCloseBtn = findViewById(R.id.readerMenuCloseBtn);
        mMenuCloseBtn.setOnClickListener(this);

        mSubheader = findViewById(R.id.readerTopSeite1Subheader);

        if (mSubheader != null) {
            // The subheader uses the app parameter "readerFASText" when isFAS holds, and falls
            // back to "readerTopText" when that is absent or empty. On any error the layout's own
            // text stays.
            if (App.get().getState() != null && App.get().getState().getP4PAppData() != null) {
                try {
                    String subheader = null;
                    if (isFAS()) {
                        subheader = App.get().getState().getP4PAppData().getParameters().optString("readerFASText");
                    }

                    // Fallback auf Top-Text (wenn keine FAS oder FAS_TOP-TEXT leer)
                    if ((subheader == null) || (subheader.length() == 0)) {
                        subheader = App.get().getState().getP4PAppData().getParameters().optString("readerTopText");
                    }

                    if (subheader != null && subheader.length() > 0) {
                        mSubheader.setText(subheader);
                    }
                } catch (Throwable e) {
                }
            }
        }

        mArticleResortTextView = findViewById(R.id.readerIssueDate);

        mDateTextBigView = findViewById(R.id.readerIssueDateBig);
        // Fills the large date label, which must have been looked up on the line above.
        setupDateTextLabel();

        mResortsDropdown = findViewById(R.id.resortsDropdown);
        mResortsDropdown.setOnClickListener(this);

        mRessortsContainer = findViewById(R.id.readerTopBarRessortsContainer);
        mRessortsScroll = findViewById(R.id.readerTopBarNavScroll);

        mMenuContainer = findViewById(R.id.htmlMenuContainer);
        mMenuView = findViewById(R.id.inclReaderMenu);

        mGrid = findViewById(R.id.readerMenuGrid);

        // The menu list scrolls horizontally, and fixed size lets the RecyclerView skip relayout
        // when its contents change.
        mLinearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mLinearLayoutManager.setSmoothScrollbarEnabled(true);
        mGrid.setLayoutManager(mLinearLayoutManager);
        mGrid.setHasFixedSize(true);

        // The edition subtitle follows a resource flag, except for isWoche groups, where its
        // visibility is left as the layout sets it.
        boolean showSubtitle = getResources().getBoolean(R.bool.show_edition_subtitle);

        if (!this.isWoche()) {
            if (mTopBarSubtitleText != null) {
                mTopBarSubtitleText.setVisibility(showSubtitle ? View.VISIBLE : View.GONE);
            }
        }

        // A double tap anywhere on the pager acts as back.
        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                HtmlActivity.this.onBackPressed();
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        });

        // The progress controller always exists, but it is hidden outside page-by-page mode.
        mPPDProgressController = this.initPPDProgressController();
        if (!this.isPPDMode()) {
            // Progress nur im PPD-Modus zeigen
            this.mPPDProgressController.hideProgress();
        }

        // The stable fullscreen layout flags let content draw behind the system bars, which is why
        // the insets listeners forward insets to their children.
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | uiOptions);

        pager.setOnApplyWindowInsetsListener(
                (view, insets) -> {
                    if (view instanceof ViewGroup) {
                        ViewGroup v = (ViewGroup)view;
                        WindowInsets result = insets;
                        for (int i = 0; i < v.getChildCount(); i++) {
                            result = v.getChildAt(i).dispatchApplyWindowInsets(insets);
                        }
                        return result;
                    }

                    return insets;
                });

        // Applies the related-article flag of the starting intent to the section label and the
        // logo.
        updateRelatedArticleState(this.getIntent());
        return pager;
    }

    /**
     * When isFAS holds and the release date falls on a Sunday, the label is a fixed prefix word
     * plus a long date, with the prefix coloured. Every other issue uses the localized issue-date
     * string with the weekday.
     */
    private void setupDateTextLabel() {
        String date = formatIssueDate(getIssueReleaseDate(), "EEEE dd.MM.yyyy");
        CharSequence mDateTextViewString = null;

        Calendar today = Calendar.getInstance();
        today.setTime(this.getIssueReleaseDate());
        boolean isSunday = today.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY;

        if(this.isFAS() && isSunday) {

            String datePretty = formatIssueDate(getIssueReleaseDate(), "dd. MMMM yyyy");
            String t = "Sonntagszeitung " + datePretty;
            Spannable spannable = new SpannableString(t);
            // The prefix word is 15 characters long, so the span from 0 to 15 colours exactly that
            // word.
            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#C60000")), 0, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            mDateTextViewString = spannable;

        }else{
            mDateTextViewString = getString(R.string.issueFromDate, date);
        }


        mDateTextBigView.setText(mDateTextViewString);
    }

    /**
     * The progress text reads "current of total" pages. The bar is attached only when the layout
     * includes its container; otherwise the controller works without views.
     */
    protected PPDProgressController initPPDProgressController() {
        PPDProgressController ppdProgCtrl = new PPDProgressController() {
            @Override
            protected String getProgressText(int totalPages, int currentPage) {
                return getString(R.string.htmlPageByPageProgressText, currentPage, totalPages);
            }
        };

        View ppdProgInContainer = findViewById(R.id.htmlReaderInclPPDBar);
        if (ppdProgInContainer != null) {
            ppdProgCtrl.addReaderLayout(ppdProgInContainer, (ProgressBar) ppdProgInContainer.findViewById(R.id.ppdProgressBar), (TextView) ppdProgInContainer.findViewById(R.id.ppdProgressTextView));
        }

        return ppdProgCtrl;
    }

    /**
     * Called when page-by-page files become ready. All work goes through runOnUiThread because it
     * touches views. pdfPagesReady has one entry per raw page, true when that page is ready.
     */
    @Override
    public void ppdPagePdfReady(final int docId, final int rawPageIdx, final boolean pdfPagesReady[]) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mCurrentWebView != null) {
                        // If the visible web view was built before its page file existed, and the
                        // page that just became ready is that page, it is reloaded. Article pagers
                        // reload their visible pages; section pagers load the page URI into the
                        // view holder.
                        FAZHtmlPage wasNotReadyToLoadPage = (FAZHtmlPage) mCurrentWebView.getTag(HtmlActivity.WEBVIEW_HTML_WAS_NOT_READY_TO_LOAD_TAG_ID);
                        if (wasNotReadyToLoadPage != null) {
                            if (rawPageIdx == wasNotReadyToLoadPage.getRawPageIdx()) {
                                if (HtmlActivity.this.getCurrentHtmlPagerAdapter() instanceof HtmlArticleAdapter) {
                                    ((HtmlArticleAdapter) HtmlActivity.this.getCurrentHtmlPagerAdapter()).requestReloadVisiblePages();
                                } else if (HtmlActivity.this.getCurrentHtmlPagerAdapter() instanceof HtmlPageAdapter) {
                                    HtmlPageAdapter.PageViewHolder vh = (HtmlPageAdapter.PageViewHolder) mCurrentWebView.getTag();
                                    vh.loadUrl(wasNotReadyToLoadPage.getUri());
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                }

                // Counts ready pages and remembers the highest one. [true, false, true] gives
                // lastPageReady 3 and numPagesReady 2; with no ready page they stay at 1 and 0.
                int lastPageReady = 1;
                int numPagesReady = 0;
                for (int p = 0; p < pdfPagesReady.length; p++) {
                    if (pdfPagesReady[p]) {
                        lastPageReady = p + 1;
                        numPagesReady += 1;
                    }
                }

                if (HtmlActivity.this.mPPDProgressController != null) {
                    // The top bar height is recalculated before the progress update. The first
                    // argument of updateProgress passes whether the top bar container is visible.
                    if (HtmlActivity.this.readerTopBarTransitions != null) {
                        HtmlActivity.this.readerTopBarTransitions.updateTopBarHeight();
                    }
                    HtmlActivity.this.mPPDProgressController.updateProgress((HtmlActivity.this.mTopBarContainer.getVisibility() == View.VISIBLE), pdfPagesReady.length, lastPageReady, numPagesReady);

                    // Once the progress is hidden, the overlay is applied again for the current
                    // position.
                    if (!HtmlActivity.this.mPPDProgressController.isProgressVisible() ) {
                        HtmlPagerAdapter curAdapter = HtmlActivity.this.getCurrentHtmlPagerAdapter();
                        if (curAdapter != null) {
                            setupOverlay(curAdapter, curAdapter.getCurrPageIdx());
                        }
                    }
                }
            }
        });
    }

    /**
     * The other-issues JSON extra of the starting intent, or null.
     */
    public String getOtherIssuesJson() {
        Intent activityIntent = this.getIntent();
        return activityIntent.getStringExtra(EXTRA_OTHER_ISSUES_JSON);
    }

    /**
     * Asks the media browser service to update the podcast at itemReference, and returns false
     * only for a null or empty reference. Requests are deduplicated by reference: a repeat call
     * while one is pending only updates the autoplay and load flags. The pending entry, with the
     * content item it belongs to, is resolved by the ContentUpdateFinished or ContentUpdateFailed
     * event in uiEvent.
     */
    private boolean updateAudioItem(String itemReference, boolean autoPlay, FAZHtmlInhaltItem itemRef, boolean autoStart) {
        synchronized(this) {
            if (itemReference == null || itemReference.length() == 0) return false;

            // Tracking happens before deduplication, so each repeated call is tracked. The
            // argument is true for preloads and false for play requests.
            FAZTrackingManager.get().trackPodcastAction(!autoPlay);

            if (mAudioPodcastUpdateInProgress.get(itemReference) == null) {
                mAudioPodcastUpdateInProgress.put(itemReference, itemRef);
                // The two flags are single fields, so with several requests pending, the last
                // caller's flags apply to whichever request finishes.
                mAudioPodcastAutoPlay = autoPlay;
                mAudioPodcastLoadPlayer = autoStart;
                Intent intent = new Intent(this, FAZMediaBrowserService.class);
                intent.setAction("net.faz.FAZAndroid.mediabrowser.action.UPDATE_ITEM");
                intent.putExtra("podcastUrl", itemReference);
                try {
                    startService(intent);
                    // The service is both started and bound with an empty connection;
                    // BIND_AUTO_CREATE creates it if needed and keeps it while bound.
                    bindService(intent, new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName componentName) {
                        }
                    }, Context.BIND_AUTO_CREATE);
                } catch (Throwable e) {}

                // The button state changes only once mCurrentPodcastItems holds a podcast for the
                // current article.
                updateAudioButton();
            } else {
                mAudioPodcastAutoPlay = autoPlay;
                mAudioPodcastLoadPlayer = autoStart;
            }
        }

        return true;
    }

    /**
     * Shared flags for pending podcast requests: load-player puts the item into the player at all,
     * and autoplay also starts playback.
     */
    private boolean mAudioPodcastAutoPlay = false;
    private boolean mAudioPodcastLoadPlayer = false;

    /**
     * Maps each pending podcast URL to the page or article that asked for it. An entry lives from
     * updateAudioItem until the finished or failed event, and the map is guarded by
     * synchronized(this).
     */
    private Map<String, FAZHtmlInhaltItem> mAudioPodcastUpdateInProgress = new HashMap<String, FAZHtmlInhaltItem>();

    /**
     * Returns the first text-to-speech item that lists this article's id, or null for a null
     * article or an empty list.
     */
    private P4PAudioItem getActiveArticleItem(FAZHtmlArticle article) {
        if ((this.mAudioItems == null) || (this.mAudioItems.size() == 0) || (article == null)) return null;

        for (P4PAudioItem item : this.mAudioItems) {
            if (item.hasArticleId(article.getId())) {
                return item;
            }
        }

        return null;
    }
    /**
     * The podcast found for the article, or null; lookups use the article object as HashMap key.
     */
    private FAZAudioItem getActivePodcastItem(FAZHtmlArticle article) {
        return (article!=null)? mCurrentPodcastItems.get(article) : null;
    }

    /**
     * Stores the text-to-speech item list and refreshes the buttons under the same lock as the
     * podcast state.
     */
    @Override
    public void onContentReceived(List<P4PAudioItem> audioItems) {
        synchronized(this) {
            this.mAudioItems = audioItems;

            this.updateAudioButton();
        }
    }

    /**
     * Chooses which audio button shows for the current article and what a tap does. A button's tag
     * holds the item to play; a null tag means onClick pauses, and "activated" marks that state.
     * Only article pagers have a current article, so on section pages both lookups return null and
     * every audio button is hidden.
     */
    private void updateAudioButton() {
        synchronized(this) {
            final HtmlPagerAdapter curAdapter = this.getCurrentHtmlPagerAdapter();
            FAZHtmlArticle curArticle = null;

            if (curAdapter instanceof HtmlArticleAdapter) {
                curArticle = ((HtmlArticleAdapter) curAdapter).getCurrArticle();
            }

            P4PAudioItem activeArticleItem = this.getActiveArticleItem(curArticle);
            final boolean activeArticleItemAvailable = (activeArticleItem != null);

            if (activeArticleItemAvailable) {
                this.mTTSButton.setVisibility(View.VISIBLE);

                // When the article's speech item is the one playing, the tag is cleared so the
                // next tap pauses.
                if ((mCurrentAudioItem != null) && (mCurrentAudioItem instanceof P4PAudioItem) && (activeArticleItem.hasArticleId(mCurrentAudioItem.getGuid())) && (mCurrentAudioPlaybackState == PlaybackStateCompat.STATE_PLAYING)) {
                    activeArticleItem = null;
                }
            }

            FAZAudioItem activePodcastItem = getActivePodcastItem(curArticle);
            final boolean activePodcastItemAvailable = (activePodcastItem != null);
            if (activePodcastItemAvailable) {
                this.mPodcastButton.setVisibility(View.VISIBLE);

                // The same applies to the podcast: a playing podcast gets a null tag and an
                // activated button.
                if ((mCurrentAudioItem != null) && (mCurrentAudioItem instanceof FAZAudioItem) && (activePodcastItem.getGuid().equalsIgnoreCase(mCurrentAudioItem.getGuid())) && (mCurrentAudioPlaybackState == PlaybackStateCompat.STATE_PLAYING)) {
                    activePodcastItem = null;
                }

                // With a podcast present, only the podcast button is visible; both speech buttons
                // are hidden but still receive tag and state. mTTSButton ends up hidden on every
                // path, so the visible speech control is always mTTSWithouPodcastButton.
                this.mPodcastButton.setActivated(activePodcastItem == null);
                this.mPodcastButton.setTag(activePodcastItem);

                this.mTTSWithouPodcastButton.setVisibility(View.GONE);
                this.mTTSWithouPodcastButton.setActivated(activePodcastItem == null);
                this.mTTSWithouPodcastButton.setTag(activeArticleItem);

                this.mTTSButton.setVisibility(View.GONE);
                this.mTTSButton.setActivated(activePodcastItem == null);
                this.mTTSButton.setTag(activeArticleItem);
            } else {
                this.mPodcastButton.setVisibility(View.GONE);
                this.mPodcastButton.setActivated(false);
                this.mPodcastButton.setTag(null);

                // Without a podcast, the speech button shows whenever the article has a speech
                // item.
                this.mTTSWithouPodcastButton.setVisibility(activeArticleItemAvailable ? View.VISIBLE : View.GONE);
                this.mTTSWithouPodcastButton.setActivated(activeArticleItem == null);
                this.mTTSWithouPodcastButton.setTag(activeArticleItem);

                this.mTTSButton.setVisibility(View.GONE);
                this.mTTSButton.setActivated(activeArticleItem == null);
                this.mTTSButton.setTag(activeArticleItem);
            }
        }
    }

    /**
     * Mirrors the media controller into the audio fields. The buttons are refreshed only when the
     * playback state actually changes or when non-null metadata arrives.
     */
    private MediaControllerCompat.Callback mPlaybackCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat playbackState) {
            if (playbackState != null) {
                // A null playback state counts as STATE_NONE.
                if (mCurrentAudioPlaybackState != playbackState.getState()) {
                    mCurrentAudioPlaybackState = playbackState.getState();
                    updateAudioButton();
                }
            } else if (mCurrentAudioPlaybackState != PlaybackStateCompat.STATE_NONE) {
                mCurrentAudioPlaybackState = PlaybackStateCompat.STATE_NONE;
                updateAudioButton();
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // Null metadata clears the current item; other metadata takes the current item from
            // the player.
            if (metadata == null) {
                mCurrentAudioItem = null;
            } else {
                mCurrentAudioItem = BaseMediaBrowserService.getPlayer().getCurrentItem();
                updateAudioButton();
            }
        }
    };

    /**
     * Feeds the callback the controller's present state and metadata, so the buttons are right
     * even if playback began before this activity connected.
     */
    @Override
    public void onMediaControllerCreated(AppCompatActivity activity, MediaControllerCompat mediaController) {
        this.mPlaybackCallback.onPlaybackStateChanged(mediaController.getPlaybackState());
        this.mPlaybackCallback.onMetadataChanged(mediaController.getMetadata());
        updateAudioButton();
    }

    @Override
    public void onMediaControllerRemoved(AppCompatActivity activity) {
    }

    /**
     * Hides the top bar container and adds the immersive-sticky and low-profile flags. showTopbar
     * removes exactly those flags and keeps the rest of the system UI visibility.
     */
    private void hideTopbar(){
        mTopBarContainer.setVisibility(View.INVISIBLE);
        final View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | uiOptions);
    }

    private void showTopbar(){
        mTopBarContainer.setVisibility(View.VISIBLE);
        final  View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~(uiOptions));
    }

    /**
     * Screen width and orientation are captured so onConfigurationChanged can detect changes. The
     * share helper gets the current article from the article pager, or null on section pages.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mScreenWidthPx = getResources().getDisplayMetrics().widthPixels;
        this.mOrientation = this.getResources().getConfiguration().orientation;

        AudioActivityCompat.onCreateAudioActivity(this, savedInstanceState, FAZMediaBrowserService.class, this, this.mPlaybackCallback);

        mShareHelper = new HtmlShareHelper(this) {

            @Override
            public FAZHtmlArticle getArticle() {

                if (HtmlActivity.this.getCurrentHtmlPagerAdapter() instanceof HtmlArticleAdapter) {
                    return ((HtmlArticleAdapter) HtmlActivity.this.getCurrentHtmlPagerAdapter()).getCurrArticle();
                }

                return null;
            }

            // The group name comes from the parent group, or from the group itself when it has no
            // parent.
            @Override
            public String getGroupName() {
                return mGroup.getParentGroupOrSelf().getName();
            }

            @Override
            public boolean isWoche() {
                return HtmlActivity.this.isWoche();
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are forwarded so sharing flows started by the share helper can complete.
        mShareHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the consent manager after the activity is destroyed.
        ConsentManager.get().dispose();
    }

    /**
     * Fades the menu out over 300 ms and only then makes it invisible, so it stays visible during
     * the fade.
     */
    public void hideMenu() {
        mMenuContainer.animate().alpha(0F).setDuration(300L).withEndAction(new Runnable() {
            @Override
            public void run() {
                mMenuContainer.setVisibility(View.INVISIBLE);
            }
        }).start();
    }

    /**
     * Expands or shrinks the collapsing top bar for the given web view, creating the transitions
     * helper on first use. Scroll-driven calls record their time, so onTouch ignores gestures for
     * the next 800 ms.
     */
    public void transformTopBarMenu(final WebView menuWebView, final boolean expand, boolean fromScroll) {
        if (readerTopBarTransitions == null) {
            readerTopBarTransitions = this.setupReaderTopBarTransitions();
        }

        readerTopBarTransitions.setWebView(menuWebView);
        if (expand) {
            readerTopBarTransitions.expandTopBar();
        } else {
            readerTopBarTransitions.shrinkTopBar();
        }

        if (fromScroll) mLastScrollEvent = System.currentTimeMillis();
    }

    /**
     * Shows the article variant of the top bar, bound to that article's web view.
     */
    public void transformArticleTopBarMenu(WebView webView){
        if (readerTopBarTransitions == null) {
            readerTopBarTransitions = this.setupReaderTopBarTransitions();
        }

        readerTopBarTransitions.setWebView(webView);
        readerTopBarTransitions.showArticleTopBar();
    }

    /**
     * The collapsing height depends on the group. The overrides let the helper account for the
     * visible audio player's measured height and for the page progress bar.
     */
    private ArticleTopBarTransitions setupReaderTopBarTransitions() {
        int collapsingTopBarHeight;
        if (isWoche()) {
            collapsingTopBarHeight = getResources().getDimensionPixelSize(R.dimen.readerTopBarWocheHeight);
        } else {
            collapsingTopBarHeight = getResources().getDimensionPixelSize(R.dimen.readerTopBarEditionHeight);
        }

        int collapsedTopBarHeight = getResources().getDimensionPixelSize(R.dimen.readerTopBarDeflatedHeight);

        return new ArticleTopBarTransitions(this, this.mTopBar, this.mTopBarSubtitleText, this.mTopSearchBtn, this.mBottomBar, collapsingTopBarHeight, collapsedTopBarHeight) {
            @Override
            public int currentPlayerHeight() {
                // The player counts only when its fragment view exists and is visible; otherwise
                // the height is 0.
                Fragment fidPlayer = getSupportFragmentManager().findFragmentById(R.id.readerAudioPlayer);
                if ((fidPlayer != null) && (fidPlayer.getView() != null) && (fidPlayer.getView().getVisibility() == View.VISIBLE)) {
                    return fidPlayer.getView().getMeasuredHeight();
                }
                return 0;
            }

            @Override
            public boolean isProgressVisible() {
                return HtmlActivity.this.mPPDProgressController != null && HtmlActivity.this.mPPDProgressController.isProgressVisible();
            }
        };

    }

    /**
     * Adding a listener twice keeps a single entry, and removing an absent one does nothing. Both
     * methods lock the map, as onConfigurationChanged does while notifying.
     */
    public void addOnConfigurationChangedListener(OnConfigurationChangedListener listener) {
        synchronized(this.mConfigurationListeners) {
            if (!this.mConfigurationListeners.keySet().contains(listener)) {
                this.mConfigurationListeners.put(listener, null);
            }
        }
    }

    public void removeOnConfigurationChangedListener(OnConfigurationChangedListener listener) {
        synchronized(this.mConfigurationListeners) {
            if (this.mConfigurationListeners.keySet().contains(listener)) {
                this.mConfigurationListeners.remove(listener);
            }
        }
    }

    /**
     * The fragment in the full screen layer, which onBackPressed removes before it would finish
     * the activity.
     */
    public Fragment getCurrentFullscreenFragment(){
        return getSupportFragmentManager().findFragmentById(R.id.fullScreenLayer);
    }

    /**
     * The last orientation seen; onConfigurationChanged compares against it to decide on a full
     * overlay refresh.
     */
    private int mOrientation = Configuration.ORIENTATION_UNDEFINED;

    /**
     * Re-reads sizes for the new configuration: screen width, menu, top bar heights, logo
     * container and menu offset. Listeners are notified from a copy taken under the lock, so a
     * listener may remove itself during its callback. Any open text size popup is closed, since it
     * was anchored for the old layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.mScreenWidthPx = getResources().getDisplayMetrics().widthPixels;
        try {
            // The menu adapter is rebuilt from the pages; any error, such as pages not loaded yet,
            // is ignored.
            if (getHtmlInterface().getPages().size() > 0) {
                loadMenuContent(getHtmlInterface().getPages());
            }
        } catch (Throwable e) {
        }

        boolean layoutHasChanged = false;

        if (this.readerTopBarTransitions != null) {
            int collapsingTopBarHeight;
            if (isWoche()) {
                collapsingTopBarHeight = getResources().getDimensionPixelSize(R.dimen.readerTopBarWocheHeight);
            } else {
                collapsingTopBarHeight = getResources().getDimensionPixelSize(R.dimen.readerTopBarEditionHeight);
            }

            int collapsedTopBarHeight = getResources().getDimensionPixelSize(R.dimen.readerTopBarDeflatedHeight);
            // setTopBarHeights reports whether the heights changed; once the flag is true it stays
            // true.
            layoutHasChanged = layoutHasChanged || this.readerTopBarTransitions.setTopBarHeights(collapsingTopBarHeight, collapsedTopBarHeight);
        }

        int topContainerHeight;
        if (isWoche()) {
            topContainerHeight = getResources().getDimensionPixelSize(R.dimen.readerTopBarWocheTopContainerHeight);
        } else {
            topContainerHeight = getResources().getDimensionPixelSize(R.dimen.readerTopBarEditionTopContainerHeight);
        }

        if (this.mTopBarLogoLayout != null) {
            ViewGroup.LayoutParams layoutParams = this.mTopBarLogoLayout.getLayoutParams();
            // The logo area height and the menu's top margin both follow topContainerHeight, which
            // differs for isWoche groups.
            if (layoutParams != null && layoutParams.height != topContainerHeight) {
                layoutParams.height = topContainerHeight;
                this.mTopBarLogoLayout.setLayoutParams(layoutParams);
                layoutHasChanged = true;
            }
        }

        if (this.mMenuContainer != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.mMenuContainer.getLayoutParams();
            if ((layoutParams != null) && (layoutParams.topMargin != topContainerHeight)) {
                layoutParams.topMargin = topContainerHeight;
                this.mMenuContainer.setLayoutParams(layoutParams);
                layoutHasChanged = true;
            }
        }

        // A fixed logo width is refreshed from resources; a wrap-content width is left alone.
        if ((this.mTopBarLogoLarge != null) &&
                (this.mTopBarLogoLarge.getLayoutParams() != null) &&
                (this.mTopBarLogoLarge.getLayoutParams().width != ViewGroup.LayoutParams.WRAP_CONTENT)) {
            ViewGroup.LayoutParams layoutParams = this.mTopBarLogoLarge.getLayoutParams();
            layoutParams.width = getResources().getDimensionPixelSize(R.dimen.readerTopBarLogoWidth);
            this.mTopBarLogoLarge.setLayoutParams(layoutParams);
        }

        boolean showSubtitle = getResources().getBoolean(R.bool.show_edition_subtitle);

        if (!this.isWoche()) {
            if (mTopBarSubtitleText != null) {
                mTopBarSubtitleText.setVisibility(showSubtitle ? View.VISIBLE : View.GONE);
            }
        }

        final Configuration finalConfig = newConfig;

        // Either an orientation change or an actual size change triggers a full overlay refresh
        // for the pager's current item.
        if ((this.mOrientation != finalConfig.orientation) || layoutHasChanged) {
            this.mOrientation = finalConfig.orientation;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setupOverlay(getCurrentHtmlPagerAdapter(), mPager.getCurrentItem());
                }
            });
        }

        synchronized(this.mConfigurationListeners) {
            List<OnConfigurationChangedListener> listeners = new ArrayList<>();
            for (OnConfigurationChangedListener listener : this.mConfigurationListeners.keySet()) {
                listeners.add(listener);
            }

            for (OnConfigurationChangedListener listener : listeners) {
                listener.onConfigurationChanged(finalConfig);
            }
        }

        // popBackStackImmediate covers the case where the popup was shown as a plain fragment.
        Fragment fModPopup = getSupportFragmentManager().findFragmentByTag("TextSizePopup");
        if (fModPopup != null) {
            if (fModPopup instanceof DialogFragment) {
                ((DialogFragment) fModPopup).dismiss();
            } else {
                getSupportFragmentManager().popBackStackImmediate();
            }
        }
    }

    /**
     * Back press order: first a "modal" popup that handles back, then returning from an article to
     * the section page it was opened from, then closing a full screen fragment, and only after
     * that finishing the activity.
     */
    @Override
    public void onBackPressed() {
        Fragment modal = getSupportFragmentManager().findFragmentByTag("modal");
        if (modal instanceof BackPressHandler &&
                ((BackPressHandler)modal).handleBackPressed()
        ) {
            return;
        }

        if (this.popPageHistory()) return;

        Fragment fullScreenFragment = this.getCurrentFullscreenFragment();
        if(fullScreenFragment != null){
            this.getSupportFragmentManager().beginTransaction().remove(fullScreenFragment).commit();
        }else{
            this.finish();
        }
    }

    /**
     * Returns to mHistoryStart while an article pager is showing. Returns false on section pages
     * or when no start page is set, as after opening an article by id.
     */
    public boolean popPageHistory() {
        if (mHistoryStart != null && !(getCurrentHtmlPagerAdapter() instanceof HtmlPageAdapter)) {
            gotoPage(mHistoryStart);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rewrites puzzle URLs into authenticated ones for the current document before they are shown.
     */
    protected FAZCrosswords mCrosswords = new FAZCrosswords();

    /**
     * Shown under BIG_POPUP_FRAGMENT_TAG rather than "modal", so onBackPressed does not consult
     * it. The isWoche flag selects the logo shown in the popup.
     */
    public void showInappWebView(String url, boolean isStylePopup ) {
        if (url == null) {
            return;
        }

        // Spezialhandling für Rätsel-URLs
        String fUrl = url;
        if (mCrosswords.isCrosswordUrl(url)) {
            fUrl = mCrosswords.crosswordsAuthenticatedUrl(url, mDoc);
        }

        WebViewDialogFragment popup = new WebViewDialogFragment();

        Bundle args = new Bundle();
        args.putString("argUrl", fUrl);
        args.putBoolean("argStylePopup", isStylePopup);
        args.putBoolean("argWocheLogo", isWoche());
        popup.setArguments(args);
        popup.show(this.getSupportFragmentManager(), BIG_POPUP_FRAGMENT_TAG);
    }

    /**
     * Dispatches a click by comparing the view with the stored button references.
     */
    @Override
    public void onClick(View view) {
        if (view == mTopBarLogoLarge) {
            final HtmlPagerAdapter adapter = getCurrentHtmlPagerAdapter();
            if (adapter instanceof HtmlArticleAdapter) {
                // The logo leads to the section page of the current article. If there is no such
                // page, or a section page is showing, it leads to the first page.
                FAZHtmlPage page = ((HtmlArticleAdapter) adapter).getPage();
                if (page != null) {
                    gotoPage(page);
                } else {
                    gotoPage(getHtmlInterface().getPages().get(0));
                }
            } else {
                gotoPage(getHtmlInterface().getPages().get(0));
            }
        } else if (view == mTopBarBackBtn || view == mTopBarBackBtnSmall || view == mArticleBackBtn) {
            onBackPressed();
        } else if (view == mBookmarkBtn) {
           this.bookmarkBtnAction();
            // Tracking sits in a try block because the cast fails when a section pager is showing;
            // the bookmark toggle has already run by then.
            try {
                HtmlArticleAdapter adapter = (HtmlArticleAdapter) getCurrentHtmlPagerAdapter();
                FAZHtmlArticle art = adapter.getCurrArticle();
                FAZTrackingManager.get().trackBookmarkArticlePage(art, adapter.isBookmarked(adapter.getCurrPageIdx()), true);
            } catch (Throwable e) {
            }
        } else if (view == mTextSizeBtn) {
            final TextSizePopupFragment popup = new TextSizePopupFragment();
            // On phones the popup anchors to the top of the button, elsewhere to the bottom.
            popup.setAnchorVerticalPosition(this.isSmartphoneUi() ? Gravity.TOP : Gravity.BOTTOM);
            popup.setAnchorView(this.mTextSizeBtn);
            popup.show(this.getSupportFragmentManager(), "TextSizePopup");
            FAZTrackingManager.get().trackTextSizePopup();
        } else if (view == mMenuCloseBtn) {
            mMenuContainer.animate().alpha(0F).setDuration(300L).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mMenuContainer.setVisibility(View.INVISIBLE);
                }
            }).start();
        } else if (view == mShareArticleBtn || view == mShareBtn) {
            final HtmlPagerAdapter adapter = getCurrentHtmlPagerAdapter();
            int pageIdx = adapter.getCurrPageIdx();

            // Sharing happens only when the adapter allows it for this position; otherwise the tap
            // does nothing.
            if (adapter.sharePageEnabled(pageIdx)) {
                adapter.sharePage(pageIdx);
            }
        } else if (view == mTopSearchBtn || view == mSearchBtn) {
            showSearch();
            FAZTrackingManager.get().trackOpenSearchFromReader();
        } else if (view == mTTSButton || view == mTTSWithouPodcastButton) {
            // The tag set by updateAudioButton decides the action: an item starts playback of that
            // id with autoplay, no item pauses.
            if (view.getTag() instanceof P4PAudioItem) {
                P4PAudioItem audioItem = (P4PAudioItem)view.getTag();
                // The whole speech list goes into the playback bundle, with -2L as the position
                // value; the podcast path stores the same value as playback_position.
                Bundle extra = BaseMediaBrowserService.createPlaybackBundle(this.mAudioItems, -2L);
                extra.putBoolean("playback_autoplay", true);
                getMediaController().getTransportControls().playFromMediaId(audioItem.getGuid(), extra);
            } else {
                getMediaController().getTransportControls().pause();
            }
            FAZTrackingManager.get().trackTTSAction();
        } else if (view == mPodcastButton) {
            if (mPodcastButton.getTag() instanceof FAZAudioItem) {
                FAZAudioItem audioItem = (FAZAudioItem)mPodcastButton.getTag();
                Bundle extra = new Bundle();
                extra.putLong("playback_position", -2L);
                extra.putBoolean("playback_autoplay", true);

                getMediaController().getTransportControls().playFromMediaId(audioItem.getGuid(), extra);
            } else {
                getMediaController().getTransportControls().pause();
            }
            FAZTrackingManager.get().trackPodcastAction(false);
        } else if (view == mResortsDropdown) {
            final HtmlResortsListFragment popup = new HtmlResortsListFragment();
            popup.setAnchorView(this.mResortsDropdown);
            popup.setRessorts(this.mRessorts);
            // Choosing a section in the list navigates just like a tap in the strip.
            popup.setClickListener(item -> gotoPage(item.page));
            popup.show(this.getSupportFragmentManager(), "HTML_RESORTS_LIST");
        }
    }

    /**
     * True when the configured smallest-width value reaches the large-tablet threshold: 720
     * against 800 gives false, 800 against 800 gives true.
     */
    public boolean isLargeTabletUi() {
        int swLarge = getResources().getInteger(R.integer.min_large_tablet_swdp);
        int sw = getResources().getInteger(R.integer.swdp);
        return sw>=swLarge;
    }

    public boolean isFAS() {
        return FAZUserIssuesPolicy.isFAS(mGroup);
    }

    /**
     * True for every group that is neither isWOCHE nor isFAS.
     */
    public boolean isFAZ() {
        return !FAZUserIssuesPolicy.isWOCHE(mGroup) && !FAZUserIssuesPolicy.isFAS(mGroup);
    }

    public boolean isWoche() {
        return FAZUserIssuesPolicy.isWOCHE(mGroup);
    }

    public boolean isPPDProgressVisible() {
        return this.mPPDProgressController != null && this.mPPDProgressController.isProgressVisible();
    }

    /**
     * Only SRV_WHATSAPP checks for the installed app. SRV_FACEBOOK, SRV_TWITTER and SRV_MAIL
     * always count as available, and any other key, SRV_BOOKMARK included, does not.
     */
    public boolean isServiceAvailable(String service) {
        if (service.equals(SRV_FACEBOOK)) {
            return true;
        }
        if (service.equals(SRV_TWITTER)) {
            return true;
        }
        if (service.equals(SRV_WHATSAPP)) {
            return AppsUtil.isAppInstalled(this, "com.whatsapp");
        }
        if (service.equals(SRV_MAIL)) {
            return true;
        }
        return false;
    }

    /**
     * After a successful jump, the new HTML interface registers its receiver, as onResume does for
     * the current one.
     */
    @Override
    public boolean jumpToDocument(int groupId, int issueId, String indexFilePath, String ppdAkamaiZipUrlTemplate, String ppdZipUrlTemplate, boolean secureDownload, String documentTitle) {
        boolean jumped = super.jumpToDocument(groupId, issueId, indexFilePath, ppdAkamaiZipUrlTemplate, ppdZipUrlTemplate, secureDownload, documentTitle);
        if (jumped) {
            if (mHtmlInterface != null) {
                ((FAZHtmlInterface) mHtmlInterface).registerReceiver();
            }
        }
        return jumped;
    }

    protected void setHistoryStartPage(FAZHtmlPage page) {
        this.mHistoryStart = page;
    }

    /**
     * In an article pager this pops back to the section pager at the page's index. In a section
     * pager it moves to the page, animating only for a neighbour: from 3 to 4 slides, from 3 to 7
     * jumps. Asking for the current index does nothing.
     */
    public void gotoPage(FAZHtmlPage page) {
        HtmlPagerAdapter currAdapter = this.getCurrentHtmlPagerAdapter();

        if (currAdapter instanceof HtmlArticleAdapter) {
            this.popPagerAdapter(page.getIdx());
        } else {
            HtmlPageAdapter hpa = (HtmlPageAdapter)currAdapter;
            final boolean smoothScroll = (Math.abs(hpa.getCurrPageIdx() - page.getIdx()) == 1);

            if (hpa.getCurrPageIdx() != page.getIdx()) {
                mPager.setCurrentItem(page.getIdx(), smoothScroll);
                mPager.postInvalidate();
            }
        }
    }

    /**
     * Shows an article in one of three ways. If the current article pager already contains the
     * article's page, it moves within that pager. If an article pager shows another page, it
     * replaces that pager. From the section pager, it pushes a new article pager. The first way
     * uses the article's position in the adapter's own list; the others pass its index within the
     * page.
     */
    public void gotoArticle(FAZHtmlArticle mostRecentArticle) {
        FAZHtmlPage mostRecentPage = mostRecentArticle.getPage();

        HtmlPagerAdapter currHpa = this.getCurrentHtmlPagerAdapter();
        if (currHpa instanceof HtmlArticleAdapter) {
            HtmlArticleAdapter currHpaArt = (HtmlArticleAdapter)currHpa;

            if (((HtmlArticleAdapter) currHpa).containsPage(mostRecentPage)) {
                int idx = currHpaArt.mArticles.indexOf(mostRecentArticle);
                mPager.setCurrentItem(idx, false);
                mPager.postInvalidate();
            } else {
                HtmlPagerAdapter adapter = new HtmlArticleAdapter(getHtmlInterface(), mostRecentPage, getHtmlInterface().getPages());
                int idx = mostRecentPage.getArticles().indexOf(mostRecentArticle);
                setPagerAdapter(adapter, idx);
            }
        } else {
            HtmlArticleAdapter adapter = new HtmlArticleAdapter(this.getHtmlInterface(), mostRecentPage, this.getHtmlInterface().getPages());
            int idx = mostRecentPage.getArticles().indexOf(mostRecentArticle);
            this.pushPagerAdapter(adapter, idx);
        }
    }

    /**
     * Replaces the menu adapter; onConfigurationChanged calls this too, to rebuild items for the
     * new layout.
     */
    protected void loadMenuContent(List<FAZHtmlPage> pages) {
        mMenuAdapter = new HtmlOverviewAdapter(this, pages);
        mGrid.setAdapter(mMenuAdapter);
    }

    /**
     * Runs 800 ms later, after the page change has settled. Advert articles get zero top and
     * bottom margins; other articles get a top margin equal to the top bar's layout height.
     * Section pagers are left alone.
     */
    private void updateWebViewTopMarginTask() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getCurrentHtmlPagerAdapter() instanceof HtmlArticleAdapter) {
                    if (mCurrentWebView == null) return;
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mCurrentWebView.getLayoutParams();

                    boolean isInfoPage = ((HtmlArticleAdapter)getCurrentHtmlPagerAdapter()).getCurrArticle().isAdvertPage();
                    if (isInfoPage) {
                        int vTarget = 0;
                        if (params.topMargin != vTarget || params.bottomMargin != vTarget) {
                            params.topMargin = vTarget;
                            params.bottomMargin = vTarget;
                            mCurrentWebView.requestLayout();
                        }
                        return;
                    }

                    int topMargin = mTopBar.getLayoutParams().height;
                    if (topMargin != params.topMargin) {
                        params.topMargin = topMargin;
                    }

                    mCurrentWebView.requestLayout();
                }
            }
        }, 800L);
    }

    /**
     * The central refresh after any page, adapter or layout change. It first decides whether this
     * is a new display. It then sets bookmark, audio, section highlight, top bars, tracking and
     * reading time for either the current article or the current section page. Advert content
     * pushes the top bar, bottom bar and audio player one screen width to the right and hides the
     * top bar.
     */
    public void setupOverlay(HtmlPagerAdapter activeAdapter, int currPageIdx) {
        // newFly is false only when both adapter and index match the previous call, for example a
        // bookmark refresh on the same article.
        boolean newFly = !(mLastSelectedHpa == activeAdapter && currPageIdx == mLastSelectedHpaIdx);

        if (newFly) {
            mLastSelectedHpa = activeAdapter;
            mLastSelectedHpaIdx = currPageIdx;
        }

        if (activeAdapter instanceof HtmlArticleAdapter) {
            mLastTrackedPage = null;

            HtmlArticleAdapter hpArticleAdapter = (HtmlArticleAdapter)activeAdapter;
            mBookmarkBtn.setActivated(hpArticleAdapter.isBookmarked(currPageIdx));
            this.updateAudioButton();
            final boolean upWhenPaging = hpArticleAdapter.getCurrArticle().getPage().getIdx() >= 1;
            final boolean articleOpenedFromGlobalSearch = this.isRelatedArticleOpened(getIntent());
            if (upWhenPaging && !articleOpenedFromGlobalSearch) {
                mTopBarLogoLarge.setVisibility(View.GONE);
            } else {
                mTopBarLogoLarge.setVisibility(View.GONE);
            }

            // The section strip highlights the article's page.
            selectRessort(hpArticleAdapter.getCurrArticle().getPage());

            // For non-advert articles the transitions helper is bound to the current web view. The
            // article bar is shown again only on a new display, so repeated refreshes keep it
            // collapsed.
            if (!hpArticleAdapter.getCurrArticle().isAdvertPage()) {
                if (this.readerTopBarTransitions == null) {
                    this.readerTopBarTransitions = this.setupReaderTopBarTransitions();
                }

                this.readerTopBarTransitions.resetLastAnimationEndTime();
                this.readerTopBarTransitions.setWebView(WebViewBasePagerAdapter.findWebView(hpArticleAdapter.getCurrentView()));

                FAZHtmlPage page = hpArticleAdapter.getCurrArticle().getPage();
                if (page != null) mArticleResortTextView.setText(page.getTitle());
                if (newFly) {
                    this.readerTopBarTransitions.showArticleTopBar();
                }
            }

            // Article tracking needs both a new display and an article other than the last one
            // tracked.
            boolean pageChanged = newFly && hpArticleAdapter.getCurrArticle() != mLastTrackedArticle;
            if (hpArticleAdapter.getCurrArticle().isAdvertPage()) {
                final int vWidth = mScreenWidthPx;
                this.mTopBar.setTranslationX(vWidth);
                if (mBottomBar != null) {
                    this.mBottomBar.setTranslationX(vWidth);
                }
                Fragment audioPlayerFragment = getSupportFragmentManager().findFragmentById(R.id.readerAudioPlayer);
                if (audioPlayerFragment != null && audioPlayerFragment.getView() != null) {
                    audioPlayerFragment.getView().setTranslationX(vWidth);
                }
                this.hideTopbar();
            } else {
                mTopBar.setTranslationX(0);
                if (mBottomBar != null ) {
                    this.mBottomBar.setTranslationX(0);
                }
                Fragment audioPlayerFragment = getSupportFragmentManager().findFragmentById(R.id.readerAudioPlayer);
                if (audioPlayerFragment != null && audioPlayerFragment.getView() != null) {
                    audioPlayerFragment.getView().setTranslationX(0);
                }
                if (pageChanged) {
                    mLastTrackedArticle = hpArticleAdapter.getCurrArticle();
                    FAZTrackingManager.get().trackArticlePage(mLastTrackedArticle);
                }
                this.showTopbar();
            }


            // On tablets the subheader fades out and the section strip fades in, unless the page
            // progress is showing.
            if (isTabletUi() && mSubheader != null && mSubheader.getAlpha()!=0 && !isPPDProgressVisible()) {
                if (mSubheader != null && mSubheader.getAlpha()!=0) {
                    mSubheader.animate().alpha(0F).setDuration(ANIM_TIME).start();
                }
                if (mRessortsScroll != null && mRessortsScroll.getAlpha()!=1) {
                    mRessortsScroll.animate().alpha(1F).setDuration(ANIM_TIME).start();
                }
            }

            // The first article display sends the in-app message, unless a section page past the
            // first has already sent it.
            if (!this.mSentInAppMessage) {
                FAZTrackingManager.get().triggerInAppMessage("secondimpression");
                this.mSentInAppMessage = true;
            }
            // Reading time runs for the current article; section pages pass null instead.
            this.getTimeTracker().startReading(hpArticleAdapter.getCurrArticle());

        } else if (activeAdapter instanceof HtmlPageAdapter) {
            // Clearing the tracked article means that returning to any article later tracks it
            // again.
            mLastTrackedArticle = null;
            HtmlPageAdapter hpPageAdapter = (HtmlPageAdapter)activeAdapter;
            FAZHtmlPage currPage = hpPageAdapter.mPages.get(currPageIdx);

            if (currPage.isAdvertPage()) {
                final int vWidth = mScreenWidthPx;
                this.mTopBar.setTranslationX(vWidth);
                if (mBottomBar != null) {
                    this.mBottomBar.setTranslationX(vWidth);
                }
                Fragment audioPlayerFragment = getSupportFragmentManager().findFragmentById(R.id.readerAudioPlayer);
                if (audioPlayerFragment != null && audioPlayerFragment.getView() != null) {
                    audioPlayerFragment.getView().setTranslationX(vWidth);
                }
                this.hideTopbar();
            } else {
                mTopBar.setTranslationX(0);
                if (mBottomBar != null) {
                    this.mBottomBar.setTranslationX(0);
                }

                Fragment audioPlayerFragment = getSupportFragmentManager().findFragmentById(R.id.readerAudioPlayer);
                if (audioPlayerFragment != null && audioPlayerFragment.getView() != null) {
                    audioPlayerFragment.getView().setTranslationX(0);
                }

                selectRessort(currPage);
                // Section pages are tracked once per distinct page, and only on a new display.
                boolean pageChanged = (mLastTrackedPage != currPage);

                if (pageChanged && newFly) {

                    mLastTrackedPage = currPage;
                    FAZTrackingManager.get().trackRessortPage(mLastTrackedPage);
                }
                // Remembers this section page, so back from an article opened here returns to it.
                this.setHistoryStartPage(currPage);

                // Reaching any section page after the first sends the in-app message once.
                if (!mSentInAppMessage && currPage != null) {
                    if (currPage.getIdx() >= 1) {
                        FAZTrackingManager.get().triggerInAppMessage("secondimpression");
                        this.mSentInAppMessage = true;
                    }
                }

                if (this.readerTopBarTransitions != null) {
                    this.readerTopBarTransitions.hideArticleTopBar();
                }
                this.showTopbar();
            }

            // The large logo is shown on every section page, advert or not.
            HtmlActivity.this.mTopBarLogoLarge.setVisibility(View.VISIBLE);

            updateAudioButton();

            // On tablets the first section page shows its subheader for 3 seconds before the strip
            // replaces it, provided the progress is still hidden at that point.
            if (isTabletUi() && currPageIdx == 0 && mSubheader!=null && !isPPDProgressVisible()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isPPDProgressVisible()) {
                            if(mSubheader != null && mSubheader.getAlpha()!=0)mSubheader.animate().alpha(0F).setDuration(ANIM_TIME).start();
                            if(mRessortsScroll != null &&mRessortsScroll.getAlpha()!=1)mRessortsScroll.animate().alpha(1F).setDuration(ANIM_TIME).start();
                        }
                    }
                }, 3000L);
            }

            // The top bar expands for the section page's web view when its view holder is present.
            if (!currPage.isAdvertPage() && hpPageAdapter.getCurrentView() != null && (hpPageAdapter.getCurrentView().getTag() instanceof HtmlPageAdapter.PageViewHolder)) {
                HtmlPageAdapter.PageViewHolder holder = (HtmlPageAdapter.PageViewHolder) hpPageAdapter.getCurrentView().getTag();
                transformTopBarMenu(holder.webView, true, false);
            }

            this.getTimeTracker().startReading(null);

        }
    }

    /**
     * Handles the events registered in onResume. Returns false only while paused, when every event
     * is ignored; otherwise it returns true.
     */
    @Override
    public boolean uiEvent(String event, Object data) {

        if (!isResumedAux()) return false;

        // Share events carry the article to share as their data.
        if (event.equals(EV_ARTICLE_ACTION_BOOKMARK)) {
            this.bookmarkBtnAction();
        } else if (event.equals(EV_ARTICLE_ACTION_FACEBOOK)) {
            FAZHtmlArticle article = (FAZHtmlArticle)data;
            this.mShareHelper.shareToFacebook(article);
        } else if (event.equals(EV_ARTICLE_ACTION_TWITTER)) {
            FAZHtmlArticle article = (FAZHtmlArticle)data;
            this.mShareHelper.shareToTwitter(article);
        } else if (event.equals(EV_ARTICLE_ACTION_WHATSAPP)) {
            FAZHtmlArticle article = (FAZHtmlArticle)data;
            this.mShareHelper.shareToWhatsApp(article);
        } else if (event.equals(EV_ARTICLE_ACTION_MAIL)) {
            FAZHtmlArticle article = (FAZHtmlArticle)data;
            this.mShareHelper.shareToMail(article);
        } else if (event.equals("eventUnavailableAdvertRemoved")) {
            // When an unavailable advert was removed and the current page or article is not an
            // advert, the bars that had been moved off-screen return to 0.
            if (getCurrentHtmlPagerAdapter() instanceof HtmlPageAdapter) {
                HtmlPageAdapter hpapage = (HtmlPageAdapter)getCurrentHtmlPagerAdapter();
                if (!hpapage.mPages.get(hpapage.getCurrPageIdx()).isAdvertPage()) {
                    this.mTopBar.setTranslationX(0);
                    if (mBottomBar != null) {
                        this.mBottomBar.setTranslationX(0);
                    }
                    Fragment audioPlayerFragment = getSupportFragmentManager().findFragmentById(R.id.readerAudioPlayer);
                    if (audioPlayerFragment != null && audioPlayerFragment.getView() != null) {
                        audioPlayerFragment.getView().setTranslationX(0);
                    }
                }
            } else if (getCurrentHtmlPagerAdapter() instanceof HtmlArticleAdapter) {
                if (!((HtmlArticleAdapter) getCurrentHtmlPagerAdapter()).getCurrArticle().isAdvertPage()) {
                    this.mTopBar.setTranslationX(0);
                    if (mBottomBar != null) {
                        this.mBottomBar.setTranslationX(0);
                    }

                    Fragment audioPlayerFragment = getSupportFragmentManager().findFragmentById(R.id.readerAudioPlayer);
                    if (audioPlayerFragment != null && audioPlayerFragment.getView() != null) {
                        audioPlayerFragment.getView().setTranslationX(0);
                    }
                }
            }
        } else if (event.equals(EV_DISPLAYED_WEBVIEW_CHANGED)) {

            // "Article read" fires when a different non-advert article id follows a previous one,
            // or when a section pager shows after an article was read. The first article opened
            // does not fire it.
            if (this.getCurrentHtmlPagerAdapter() instanceof HtmlArticleAdapter) {
                HtmlArticleAdapter hpArticleAdapter = (HtmlArticleAdapter)getCurrentHtmlPagerAdapter();

                if (!hpArticleAdapter.getCurrArticle().isAdvertPage()) {
                    String artId = hpArticleAdapter.getCurrArticle().getId();
                    if (mLastReadArticleId != null) {
                        if (!mLastReadArticleId.equals(artId)) {
                            FAZTrackingManager.get().triggerInAppMessage("Article read");
                        }
                    }
                    if (artId != null) {
                        mLastReadArticleId = artId;
                    }
                }
            } else if (this.getCurrentHtmlPagerAdapter() instanceof HtmlPageAdapter) {
                if (mLastReadArticleId != null) {
                    mLastReadArticleId = null;
                    FAZTrackingManager.get().triggerInAppMessage("Article read");
                }
            }
        } else if (event.equals("ContentUpdateFinished")) {
            // Resolves a pending podcast request. The event item's guid is turned into its podcast
            // URL, which is compared case-insensitively with each pending key.
            FAZAudioItem item = null;
            if (data instanceof FAZAudioItem) {
                item = (FAZAudioItem) data;
            }

            synchronized(this) {
                for (String key : mAudioPodcastUpdateInProgress.keySet()) {
                    if (item != null && key.equalsIgnoreCase(FAZAudioContentManager.Companion.podcastUrl(item.getGuid()))) {
                        FAZHtmlInhaltItem itemRef = mAudioPodcastUpdateInProgress.get(key);
                        if (itemRef instanceof FAZHtmlArticle) {
                            // Requests from articles remember their podcast, so updateAudioButton
                            // can show the podcast button.
                            mCurrentPodcastItems.put((FAZHtmlArticle)itemRef, item);
                        }
                        AudioPlayer player = BaseMediaBrowserService.getPlayer();

                        // With load-player set, an item other than the one the player holds is
                        // started by media id, and playback begins only if autoplay was requested.
                        if (mAudioPodcastLoadPlayer && (player == null || player.getCurrentItem() == null || !player.getCurrentItem().equals(item))) {
                            Bundle extra = new Bundle();
                            extra.putLong("playback_position", -2L);
                            extra.putBoolean("playback_autoplay", mAudioPodcastAutoPlay);

                            getMediaController().getTransportControls().playFromMediaId(item.getGuid(), extra);
                        } else if (mAudioPodcastLoadPlayer && (!player.isPlaying())) {
                            // Reaching here means the player already holds this item; it resumes
                            // only when autoplay was requested and playback is paused.
                            if (mAudioPodcastAutoPlay) {
                                getMediaController().getTransportControls().play();
                            }
                        } else {
                            // Reached without load-player, or when the item is already playing;
                            // only a state-change event is posted, so listeners refresh.
                            EV.postMultiProcess("evAudioPlayerStateChanged", null);
                        }

                        // Returning right after the removal stops the loop from continuing over a
                        // key set that was just modified.
                        mAudioPodcastUpdateInProgress.remove(key);

                        updateAudioButton();

                        return true;
                    }
                }
            }
        } else if (event.equals("ContentUpdateFailed")) {
            // The failed event carries the podcast URL. A matching pending request is dropped,
            // with an error dialog only if playback had been requested.
            String url = null;
            if (data instanceof String) {
                url = (String)data;
            }

            synchronized(this) {
                for (String key : mAudioPodcastUpdateInProgress.keySet()) {
                    if (key.equalsIgnoreCase(url)) {
                        if (mAudioPodcastAutoPlay) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(R.string.p4p_audio_player_error_message)
                                    .setNeutralButton(R.string.p4p_audio_player_error_button, null);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }

                        mAudioPodcastUpdateInProgress.remove(key);
                        return true;
                    }
                }
            }
        }else if(event.equalsIgnoreCase("playerVisibilityChanged")) {
            // When the player shows or hides, the bars are laid out again. An article gets its bar
            // shown again. A section page keeps its expanded or shrunk state, judged by whether
            // the top bar's height exceeds the deflated height.
            HtmlPagerAdapter adapter = null;
            try {
                adapter = getCurrentHtmlPagerAdapter();

                if ((adapter instanceof HtmlArticleAdapter)) {
                    if(!((HtmlArticleAdapter)adapter).getCurrArticle().isAdvertPage()) {
                        if (readerTopBarTransitions != null) {
                            readerTopBarTransitions.showArticleTopBar();
                        }
                    }

                } else if (adapter instanceof HtmlPageAdapter) {

                    if(!((HtmlPageAdapter)adapter).getCurrPage().isAdvertPage()) {
                        if (readerTopBarTransitions != null) {
                            if(mTopBar.getHeight()>getResources().getDimensionPixelOffset(R.dimen.readerTopBarDeflatedHeight)){
                                readerTopBarTransitions.expandTopBar();
                            }else{
                                readerTopBarTransitions.shrinkTopBar();
                            }

                        }
                    }
                }

            }catch(Throwable e) {}
        }

        return true;
    }

    /**
     * Runs when the pager selects a position. In page-by-page mode, a missing page triggers a
     * download, and a view built before its file existed is filled now. The overlay refresh is
     * posted so it runs after this callback returns.
     */
    @Override
    public void onPageSelected(int position) {
        final HtmlPagerAdapter activePagerAdapter = this.getCurrentHtmlPagerAdapter();
        if ((activePagerAdapter instanceof BaseHtmlPagerAdapter) && this.isPPDMode()) {
            BaseHtmlPagerAdapter basePagerAdapter = (BaseHtmlPagerAdapter)activePagerAdapter;
            WebView selectedWebView = WebViewBasePagerAdapter.findWebView(basePagerAdapter.getCurrentView());
            if ( basePagerAdapter.needsDownloadPage(position) ) {
                // fehlende Seite und die folgende im Page-by-Page-Modus anfordern
                int rawPageIdx = basePagerAdapter.getRawPageIndex(position);
                if (rawPageIdx != -1) {
                    // The values passed are rawPageIdx + 1 and rawPageIdx + 2, so raw index 4
                    // gives 5 and 6; a raw index of -1 requests nothing.
                    PdfPPDService.requestDownloadCurrentPages(this, mHtmlRootDirFile, mPPDAkamaiZipUrlTemplate, mPPDZipUrlTemplate, mSecureDownload, rawPageIdx + 1, rawPageIdx + 2 );
                }
            } else if (selectedWebView != null && selectedWebView.getTag(WEBVIEW_HTML_WAS_NOT_READY_TO_LOAD_TAG_ID) != null) {
                // its view was built before its file arrived: load it now that the file is there
                basePagerAdapter.loadContentToView(basePagerAdapter.getCurrentView(), position);
            }
        }

        // aktualisiere Top-Bar
        mPager.post(new Runnable() {
            @Override
            public void run() {
                HtmlPagerAdapter adapter = getCurrentHtmlPagerAdapter();
                setupOverlay(adapter, adapter.getCurrPageIdx());
            }
        });
        // Makes the child at the current index fully opaque again after fades; errors are ignored.
        try {
            mPager.getChildAt(mPager.getCurrentItem()).setAlpha(1);
        } catch (Throwable e) {
        }

        mPager.postInvalidate();

        // The margin update is skipped for isWoche groups.
        if (!this.isWoche()) {
            this.updateWebViewTopMarginTask();
        }
    }

    /**
     * Creates the HTML interface for the issue, reading "content.xml" under the HTML root.
     */
    @Override
    protected HtmlInterface initHtmlInterface(Group group, Issue doc, String htmlRootDirPath) {
        return new FAZHtmlInterface(doc, this, htmlRootDirPath, "content.xml");
    }

    /**
     * Runs once the issue HTML has loaded; an issue without pages closes the reader. It rebuilds
     * the section strip, menu and external-link prefixes, then opens the cloud bookmark or the
     * requested article. The overlay is refreshed here only when no bookmark was opened, because a
     * bookmark navigation pushes an article pager, and that push refreshes the overlay itself.
     */
    @Override
    protected void onHtmlLoadingDone(boolean loaded) {
        if (loaded) {

            List<FAZHtmlPage> pages = this.getHtmlInterface().getPages();

            if (pages.isEmpty()) {
                this.finish();
                return;
            }

            // Clears the old entries so a reload does not duplicate them.
            mRessortsContainer.removeAllViews();
            mRessorts.clear();

            for (int i = 0; i < pages.size(); i++) {
                FAZHtmlPage page = pages.get(i);

                if (page.isAdvertPage()) continue;

                RessortItem ressortItem = new RessortItem(mRessortsContainer, page);
                mRessorts.add(ressortItem);
            }

            this.loadMenuContent(pages);
            mUrlBlackList = FAZApp.get().getHtmlExternalBrowserUrlPreffixes();

            if (!navigateToBookmarkedArticle()) {
                navigateToArticle();
                final HtmlPagerAdapter adapter = getCurrentHtmlPagerAdapter();
                setupOverlay(adapter, mPager.getCurrentItem());
            }

            // The pager background turns white in a posted step that runs after this callback.
            mPager.post(new Runnable() {
                @Override
                public void run() {
                    mPager.setBackgroundColor(0xFFFFFFFF);
                }
            });
        }
    }

    /**
     * Highlights the entry whose page is the given page (compared by identity) and puts that
     * page's title into the dropdown; with no entries the dropdown text is left unchanged.
     */
    public void selectRessort(FAZHtmlPage page) {
        for (int i = 0; i < mRessorts.size(); i++) {
            RessortItem item = mRessorts.get(i);
            item.setSelected(item.page == page);
            mResortsDropdown.setText(page.getTitle());

        }
    }

    /**
     * Section entries in page order, advert pages excluded; filled in onHtmlLoadingDone.
     */
    protected List<RessortItem> mRessorts = new ArrayList<RessortItem>();

    protected String mArticleIdToOpen = null;

    /**
     * Pushes an article pager on the UI thread and clears the history start, so back from this
     * article does not return to a section page.
     */
    public void navigateToArticle(final FAZHtmlPage page, final int idx) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HtmlPagerAdapter adapter = new HtmlArticleAdapter(getHtmlInterface(), page, getHtmlInterface().getPages());
                pushPagerAdapter(adapter, idx);
                setHistoryStartPage(null);
            }
        });
    }

    /**
     * Opens the article named by the intent's article-id extra. Each non-advert article is matched
     * by getId and then by getHermesId; pages and articles are searched in order and the first
     * match wins. Returns false when the extra is absent, empty or unmatched.
     */
    public boolean navigateToArticle() {
        mArticleIdToOpen = this.getIntent().getStringExtra(EXTRA_ARTICLE_ID_TO_OPEN);
        if (mArticleIdToOpen != null && mArticleIdToOpen.length() != 0 && mArticleIdToOpen != null) {
            for (int pa = 0; pa < this.getHtmlInterface().getPages().size(); pa++) {
                FAZHtmlPage page = (FAZHtmlPage)this.getHtmlInterface().getPages().get(pa);

                for (int ar = 0; ar < page.getArticles().size(); ar++) {
                    final FAZHtmlArticle article = page.getArticles().get(ar);
                    if(!article.isAdvertPage()) {
                        if (article.getId().equals(mArticleIdToOpen)) {
                            navigateToArticle(page, ar);
                            return true;
                        }
                    }

                    //backup
                    if(!article.isAdvertPage()) {
                        if(article.getHermesId().equals(mArticleIdToOpen)){
                            navigateToArticle(page, ar);
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Opens the cloud bookmark's article, looking first in the bookmark's raw page and then across
     * all pages. Returns false without a bookmark article id, or when no non-advert article
     * matches.
     */
    public boolean navigateToBookmarkedArticle() {
        int pageIdx = 0;
        String articleId = null;

        if (this.mCloudBookmark != null && this.mCloudBookmark.getArticleId() != null) {
            pageIdx = this.mCloudBookmark.getRawPageIdx();
            articleId = this.mCloudBookmark.getArticleId();
        }

        if (articleId == null) return false;

        // A section pager first moves to the bookmark's page index without animation.
        if (this.getCurrentHtmlPagerAdapter() instanceof HtmlPageAdapter) {
            mPager.setCurrentItem(pageIdx, false);
        }

        // The fast path skips index 0 and out-of-range indexes; the full scan below still covers
        // them.
        if ((pageIdx > 0) && (pageIdx < this.getHtmlInterface().getPages().size())) {
            FAZHtmlPage page = (FAZHtmlPage)this.getHtmlInterface().getPages().get(pageIdx);

            for (int ar = 0; ar < page.getArticles().size(); ar++) {
                FAZHtmlArticle article = page.getArticles().get(ar);
                if(!article.isAdvertPage()) {
                    if (article.getId().equals(articleId)) {
                        navigateToArticle(page, ar);
                        return true;
                    }
                }
            }
        }

        for (int pa = 0; pa < this.getHtmlInterface().getPages().size(); pa++) {
            FAZHtmlPage page = (FAZHtmlPage)this.getHtmlInterface().getPages().get(pa);

            for (int ar = 0; ar < page.getArticles().size(); ar++) {
                final FAZHtmlArticle article = page.getArticles().get(ar);
                if(!article.isAdvertPage()) {
                    if (article.getId().equals(articleId)) {
                        navigateToArticle(page, ar);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Toggles the bookmark at the current position if the adapter allows it; the overlay refresh
     * then updates the bookmark button's activated state.
     */
    private void bookmarkBtnAction() {
        final HtmlPagerAdapter adapter = this.getCurrentHtmlPagerAdapter();
        int pageIdx = adapter.getCurrPageIdx();

        if (adapter.bookmarksEnabled(pageIdx)) {
            adapter.setBookmark(pageIdx, !adapter.isBookmarked(pageIdx));

            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HtmlActivity.this.setupOverlay(adapter, pageIdx);
                }
            });
        }
    }

    /**
     * Formats in German with GMT, so "EEEE dd.MM.yyyy" yields a German weekday name followed by
     * the numeric date.
     */
    private String formatIssueDate(Date date, String format) {
        SimpleGMTDateFormat dateFormat = new SimpleGMTDateFormat(format, Locale.GERMAN);
        return dateFormat.format(date);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Forwards the start of the lifecycle to the audio helper; onStop forwards the stop.
        AudioActivityCompat.onStartAudioActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        AudioActivityCompat.onStopAudioActivity(this);
    }

    /**
     * Tablet UI is simply the inverse of the smartphone resource flag.
     */
    @Override
    public boolean isTabletUi() {
        return !this.isSmartphoneUi();
    }

    @Override
    public boolean isSmartphoneUi() {
        return this.getResources().getBoolean(R.bool.isSmartphoneUi);
    }

    /**
     * Stops event handling through mActivityResumed, unregisters the content receiver and stops
     * the reading timer; onResume reverses each step.
     */
    @Override
    protected void onPause() {
        super.onPause();

        this.mActivityResumed = false;

        if (mHtmlInterface != null) {
            ((FAZHtmlInterface) mHtmlInterface).unregisterReceiver();
        }

        this.getTimeTracker().stopReading();
    }

    /**
     * Registers every event uiEvent handles, asks for insets again for the main view and pager,
     * and reconnects the audio and content receivers. It restarts reading time when an article is
     * shown and refreshes the related-article state from the intent.
     */
    @Override
    protected void onResume() {
        super.onResume();

        this.mActivityResumed = true;

        EV.register(EV_ARTICLE_ACTION_BOOKMARK, this);
        EV.register(EV_ARTICLE_ACTION_FACEBOOK, this);
        EV.register(EV_ARTICLE_ACTION_TWITTER, this);
        EV.register(EV_ARTICLE_ACTION_WHATSAPP, this);
        EV.register(EV_ARTICLE_ACTION_MAIL, this);
        EV.register("eventUnavailableAdvertRemoved", this);
        EV.register("eventDisplayedWebViewChanged", this);
        EV.register("ContentUpdateFinished", this);
        EV.register("ContentUpdateFailed", this);
        EV.register("playerVisibilityChanged", this);

        ViewCompat.requestApplyInsets(mMainView);
        ViewCompat.requestApplyInsets(mPager);

        AudioActivityCompat.onResumeAudioActivity(this);

        if (mHtmlInterface != null) {
            ((FAZHtmlInterface) mHtmlInterface).registerReceiver();
        }
        if (this.getCurrentHtmlPagerAdapter() instanceof HtmlArticleAdapter) {
            HtmlArticleAdapter activeAdapter = (HtmlArticleAdapter)getCurrentHtmlPagerAdapter();
            FAZHtmlArticle articleToSort = activeAdapter.getCurrArticle();
            this.getTimeTracker().startReading(articleToSort);

        }
        updateRelatedArticleState(this.getIntent());
    }

    /**
     * Shows the web content's full screen view, such as a video, at full size in the full screen
     * layer, and keeps the callback needed to report hiding it.
     */
    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mFullScreenLayer.addView(view, layoutParams);
        mCurrCustomView = view;
        mCurrCustomViewCallback = callback;
        mFullScreenLayer.setVisibility(View.VISIBLE);
        mFullScreenLayer.postInvalidate();
        mCurrCustomView.setVisibility(View.VISIBLE);
        mCurrCustomView.postInvalidateDelayed(100);
    }

    /**
     * Removes the custom view and tells the web content it was hidden. Both references are
     * cleared, so a later call does nothing.
     */
    @Override
    public void onHideCustomView() {
        if (mCurrCustomView != null) {
            mFullScreenLayer.removeView(mCurrCustomView);
        }

        if (mCurrCustomViewCallback != null) {
            mCurrCustomViewCallback.onCustomViewHidden();
        }

        mCurrCustomView = null;
        mCurrCustomViewCallback = null;
    }

    /**
     * Switches the active web view: the old one is paused, the change event is posted, then the
     * new one is stored and resumed. Passing the current view again does nothing.
     */
    public void postWebViewChanged(WebView activeWebView) {
        if (activeWebView != mCurrentWebView) {

            if (mCurrentWebView != null) {
                mCurrentWebView.onPause();
            }

            EV.post(EV_DISPLAYED_WEBVIEW_CHANGED,activeWebView);
            mCurrentWebView = activeWebView;

            if (mCurrentWebView != null) {
                mCurrentWebView.onResume();
            }
        }
    }

    /**
     * The web view currently on screen; set only through postWebViewChanged.
     */
    protected WebView mCurrentWebView = null;

    /**
     * The permission handler gets the first chance; super only sees results the handler did not
     * consume.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (!PermissionHandler.get().processOnRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Gestures are evaluated only when no scroll transform happened or the last one is more than
     * 800 ms old, so scrolling that collapses the top bar is not read as a double tap.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // kurz nach einer Scroll-Transformation keine Gesten auswerten
        if (this.mLastScrollEvent == -1 || System.currentTimeMillis() - this.mLastScrollEvent > 800) {
            return this.mGestureDetector.onTouchEvent(event);
        }

        return false;
    }

    /**
     * Created lazily; the tracker's document id is the current issue id.
     */
    public HtmlArticleTimeTracker getTimeTracker() {
        if (this.articleTimeTracker == null)
            this.articleTimeTracker = new HtmlArticleTimeTracker() {
                @Override
                public int getArticleDocId() {
                    return HtmlActivity.this.getIssueId();
                }
            };
        return this.articleTimeTracker;
    }


    private HtmlArticleTimeTracker articleTimeTracker = null;


    /**
     * Article pagers receive an article index within its page. The index is shifted by the page's
     * first-article offset and passed to addAdverts, whose return value becomes the position to
     * show: offset 5 and index 2 hand 7 to addAdverts. The overlay refresh uses the adjusted
     * index.
     */
    @Override
    public void pushPagerAdapter(HtmlPagerAdapter adapter, int idx) {
        if (adapter instanceof HtmlArticleAdapter) {
            HtmlArticleAdapter articleAdapter = (HtmlArticleAdapter) adapter;
            idx = articleAdapter.addAdverts(idx + articleAdapter.getSelectedPageFirstArticleOffset());
        }
        super.pushPagerAdapter(adapter, idx);
        setupOverlay(adapter, idx);
    }

    /**
     * A successful pop refreshes the overlay for the adapter now on top.
     */
    @Override
    public boolean popPagerAdapter() {
        if (super.popPagerAdapter()) {
            HtmlPagerAdapter hpAdapter = this.getCurrentHtmlPagerAdapter();
            setupOverlay(hpAdapter, hpAdapter.getCurrPageIdx());
            return true;
        } else
            return false;
    }

    /**
     * The overlay is refreshed here only when the pager already sits at the requested item.
     */
    @Override
    public boolean popPagerAdapter(int newCurrentItem) {
        boolean popped = super.popPagerAdapter(newCurrentItem);
        if (popped) {
            if (newCurrentItem == mPager.getCurrentItem()) {
                HtmlPagerAdapter hpAdapter = this.getCurrentHtmlPagerAdapter();
                setupOverlay(hpAdapter, hpAdapter.getCurrPageIdx());
            }
        }
        return popped;
    }

    /**
     * Related articles disable both the section label and the logo.
     */
    private void updateRelatedArticleState(Intent intent) {
        if (intent == null) return;
        boolean wasRelated = this.isRelatedArticleOpened(intent);
        this.mArticleResortTextView.setEnabled(!wasRelated);
        this.mTopBarLogoLarge.setEnabled(!wasRelated);
    }

    /**
     * Reads the flag from the given intent; false when absent.
     */
    public boolean isRelatedArticleOpened(Intent intent) {
        return intent.getBooleanExtra(EXTRA_RELATED_ARTICLE, false);
    }

    /**
     * A new intent for the same issue, group and HTML root only navigates to its article; any
     * other intent triggers a document jump. In both cases the article id is copied into the
     * activity's own intent, where navigateToArticle reads it. The related-article state comes
     * from the new intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        FAZTrackingManager.get().onNewIntent(this, intent);

        int issueId = intent.getIntExtra("HTML_ISSUE_ID", -1);
        int groupId = intent.getIntExtra("HTML_GROUP_ID", -1);
        String indexFilePath = intent.getStringExtra("HTML_INDEX_FILE_PATH");
        String ppdZipUrlTemplate = intent.getStringExtra("ppdUrlTemplate");
        String ppdAkamaiZipUrlTemplate = intent.getStringExtra("ppdAkamaiUrlTemplate");
        boolean secureDownload = intent.getBooleanExtra("ppdSecureDownload", false);
        String documentTitle = intent.getStringExtra("HTML_TITLE");

        if ((this.getIssueId() == issueId) && (this.getGroupId() == groupId) && (this.mHtmlRootDirPath != null) && (this.mHtmlRootDirPath.equals(indexFilePath))) {
            this.getIntent().putExtra(EXTRA_ARTICLE_ID_TO_OPEN, intent.getStringExtra(EXTRA_ARTICLE_ID_TO_OPEN));
            this.navigateToArticle();
        } else {
            this.getIntent().putExtra(EXTRA_ARTICLE_ID_TO_OPEN, intent.getStringExtra(EXTRA_ARTICLE_ID_TO_OPEN));
            this.jumpToDocument(groupId, issueId, indexFilePath, ppdAkamaiZipUrlTemplate, ppdZipUrlTemplate, secureDownload, documentTitle);
        }

        this.updateRelatedArticleState(intent);
    }

    /**
     * Dark mode support comes from an extra of the starting intent, false by default.
     */
    public boolean supportsDarkMode() {
        return this.getIntent().getBooleanExtra(EXTRA_DARK_MODE_SUPPORTED, false);
    }

    public FAZHtmlInterface getHtmlInterface() {
        return (FAZHtmlInterface) this.mHtmlInterface;
    }

    /**
     * Opens the search screen for the current issue, marked as opened from the reader.
     */
    public void showSearch() {
        Intent intent = new Intent(this, ReaderSearchActivity.class);
        intent.putExtra("ARG_DOCUMENT_ID", this.getIssueId());
        intent.putExtra("ARG_OPENED_FROM_READER", true);
        startActivity(intent);
    }

    /**
     * Reports every interaction to the rate popup.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        RatePopup.onUserInteraction(this);
    }

    /**
     * True between onResume and onPause.
     */
    public boolean isResumedAux() {
        return this.mActivityResumed;
    }

}
