/*
 * Runs a PDF reader screen: an AsyncTask opens the file into a static PdfLib, and the pages are
 * grouped into view pages that back a ViewPager. The static PdfLib, PdfMedia, PdfTileManager and
 * controllers outlive a single activity instance, so onCreate reuses a lib whose path matches
 * instead of reloading it. They are dropped in onDestroy only after unload() has set the closing
 * flag. Page changes reach the activity through PdfPagerAdapter.setPrimaryItem, which updates the
 * current page indices and dispatches the selection hooks. Those hooks save the last read page and
 * ask the PPD service to fetch page files. Saved state is held back until loading finishes and is
 * then replayed.
 */
package com.obnomex.pdf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmarksManager;
import com.obnomex.p4p.tracking.PdfMediaGestureTracker;
import com.obnomex.p4p.tracking.PdfMediaItemArticleGestureTracker;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.components.PPDProgressController;
import com.obnomex.pdf.components.PdfBookmarkController;
import com.obnomex.pdf.components.PdfCutOutController;
import com.obnomex.pdf.components.PdfShareController;
import com.obnomex.pdf.components.PdfTextSearchController;
import com.obnomex.pdf.components.search.PdfServerWordIndexSearchProvider;
import com.obnomex.pdf.components.search.PdfTextSearchResult;
import com.obnomex.pdf.engine.GalleryRect;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PPDCore;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTileManager;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.engine.PdfViewPage;
import com.obnomex.pdf.engine.PdfViewPageFragment;
import com.obnomex.pdf.interactive.android.InteractiveObjectsManager;
import com.obnomex.util.TextImageRenderer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Subclasses supply the layout and overlay through the abstract methods; the other protected hooks
 * have defaults and can be overridden. Most collaborators are static fields, so their lifetime is
 * tied to the document being read rather than to this instance.
 */
public abstract class PdfReaderActivity extends PdfReaderBaseActivity implements PdfPPDService.PPDListener, EvReceiver, View.OnSystemUiVisibilityChangeListener {



    // ------------------------------------------------------------------------------------
    //
    // Constants
    //
    // ------------------------------------------------------------------------------------

    public static final String TAG = "PdfReaderActivity";

    /**
     * Keys written by onSaveInstanceState and read back by onRestoreInstanceState;
     * onActivityResult also edits the raw and logical keys in a pending bundle.
     */
    public static final String EXTRA_IS_OVERLAY_SHOWN = "isOverlayShown";
    public static final String EXTRA_RAW_PAGE_IDX = "rawPageIdx";
    public static final String EXTRA_LOGICAL_PAGE_IDX = "logicalPageIdx";

    // ------------------------------------------------------------------------------------
    //
    // Members
    //
    // ------------------------------------------------------------------------------------

    private static PdfReaderActivity mInstance = null;
    /** PdfLib instance - the work horse of the pdf reader */
    protected static PdfLib mPdfLib = null;
    /** Pdf Bookmarks manager instance - can be created in subclass to support PDF bookmarks */
    protected static PdfBookmarkController mBookmarkController = null;
    /** Pdf Text Search manager instance - can be created in subclass to support PDF text search */
    protected static PdfTextSearchController mTextSearchController = null;
    /** Pdf Media manager instance - can be created in subclass to support PDF rich media */
    protected static PdfMedia mPdfMedia = null;
    /** Pdf share controller - will be created generally [except pdf preview mode] */
    protected static PdfShareController mShareController = null;
    /** PdfTileManager, controlling tile loading and thumb rendering */
    protected static PdfTileManager mTileManager = null;

    /** PdfLoading task */
    protected PdfLoadTask mPdfLoadingTask = null;
    /** PdfViewPage container, each view page holds one or two raw pages to view, depending on layout (single, double) */
    protected List<PdfViewPage> mPages;

    /** ViewPager instance */
    protected ViewPager mPager;
    /** ViewPagerAdapter instance */
    protected PdfPagerAdapter mAdapter;

    /** PPD download progress controller */
    protected PPDProgressController mPPDProgressController = null;
    /** PPD broadcast receiver */
    private PdfPPDService.PPDBroadcastReceiver mPPDBroadcastReceiver;

    /** Cut-Out controller */
    protected PdfCutOutController mCutOutController = null;

    /**
     * This member holds the current WindowInsetsCompat, as delivered to the OnApplyWindowInsetsListener.
     */
    protected WindowInsetsCompat mCurrentWindowInsets;

    /** Thumb dimensions */
    protected int mPdfPageThumbWidth,
            mPdfPageThumbHeight,
            mPdfPageDoubleThumbWidth,
            mPdfSinglePageThumbMinPixelWidth;

    /** Overlay toggle enabled */
    protected boolean mOverlayToggleEnabled = true;

    /** Rich media helper */
    protected PdfMediaGestureTracker mPdfMediaGestureTracker;
    /**
     * Created on first use by getPhotoDescriptionImageRenderer and then shared by all media items,
     * whichever item is passed.
     */
    protected TextImageRenderer mPhotoDescriptionImageRenderer;

    /**
     * Keeps trackOpeningIssue from reporting the same opening twice within this instance.
     */
    protected boolean mOpeningIssueTracked = false;
    /** Is portrait orientation? */
    protected boolean mIsPortrait = true;
    /** Is activity loaded? */
    private boolean mIsLoaded = false;
    /**
     * Snapshot of the current logical indices, taken by insertPage and removePage and used by
     * notifyPagesDataChanged to return to the same content after the list changes.
     */
    protected int[] mPreModificationLogicalPageIdx;
    /**
     * Holds a bundle that arrived in onRestoreInstanceState before the pages existed;
     * fireOnPdfLoadingFinished replays it once and then clears it.
     */
    private Bundle mStateToRestoreOnLoadingFinished = null;

    /** Atomic Boolean to track close state synchronized - needed for multiple thread communication */
    protected AtomicBoolean mIsClosing = new AtomicBoolean(false);


    // ------------------------------------------------------------------------------------
    //
    // Methods
    //
    // ------------------------------------------------------------------------------------

    public static PdfReaderActivity get() {
        // Set in onCreate and nulled in onDestroy, so callers must handle null between instances.
        return mInstance;
    }

    @SuppressWarnings("unused")
    public static PdfLib getPdfLib() {
        // Holds the lib of the open document, set in PdfLoadTask.onPostExecute; it stays null
        // until the first successful load and again after a closing onDestroy.
        return mPdfLib;
    }


    // ------------------------------------------------------------------------------------
    //
    // Abstraction Methods - Interactive Objects
    //
    // ------------------------------------------------------------------------------------

    public boolean windowSoftInputAdjustResize() {
        // The default false selects pan mode in onCreate; returning true switches to resize mode
        // and starts recording window insets in mCurrentWindowInsets.
        return false;
    }

    /**
     * The default draws nothing, so rich media areas carry no visual cue unless a subclass adds
     * one.
     */
    public void drawRichMediaRectDecoration(@SuppressWarnings("unused") Canvas c, @SuppressWarnings("unused") PdfMedia.PdfMediaItem item, @SuppressWarnings("unused") RectF pageRect, @SuppressWarnings("unused") float zoomScale) {
        // can be implemented for drawing a visual cue for rich media which is present on a page, if desired
    }

    /**
     * Both gesture overrides return false by default; a subclass returns true to claim the gesture
     * for itself.
     */
    public boolean pdfView2FingerTapOverride(@SuppressWarnings("unused") PdfView view) {
        return false;
    }

    public boolean pdfViewLongPressOverride(@SuppressWarnings("unused") PdfView view) {
        return false;
    }


    // ------------------------------------------------------------------------------------
    //
    // Lifecycle Methods
    //
    // ------------------------------------------------------------------------------------

    /**
     * Android Activity callback lifecycle method:
     * The implementation holds various initialization methods like dimension setup, soft input setup,
     * layout and controller initialization.
     * It's also here, where a {@link PdfLib} is loaded
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: dimensions and the soft input mode come first, then the layout
        // that creates mPager, then the controllers that look up views from that layout, and last
        // the loading.
        super.onCreate(savedInstanceState);

        // finish if a lib for a different pdf is loaded already
        if ((mPdfLib != null && (mPdfLib.getPdfFilePath() == null || !mPdfLib.getPdfFilePath().equals(getPdfFilePath())))) {
            finish();
        }

        // postInit
        mIsLoaded = false;
        // Clears the instance flags before loading, so that any restore request waits for
        // fireOnPdfLoadingFinished.
        mStateToRestoreOnLoadingFinished = null;

        // initialize templates
        mPdfPageDoubleThumbWidth = getResources().getDimensionPixelSize(R.dimen.pdfPageDoubleThumbWidth);
        mPdfPageThumbWidth = getResources().getDimensionPixelSize(R.dimen.pdfPageThumbWidth);
        mPdfPageThumbHeight = getResources().getDimensionPixelSize(R.dimen.pdfPageThumbHeight);
        mPdfSinglePageThumbMinPixelWidth = getResources().getInteger(R.integer.pdfSinglePageThumbMinPixelWidth);
        // Scales the thumb up to the configured minimum width while keeping its aspect ratio.
        // Example: width 100, height 140 and minimum 150 give height 150*140/100 = 210, width 150
        // and double width 300.
        if (mPdfSinglePageThumbMinPixelWidth > mPdfPageThumbWidth) {
            mPdfPageThumbHeight = (mPdfSinglePageThumbMinPixelWidth * mPdfPageThumbHeight) / mPdfPageThumbWidth;
            mPdfPageThumbWidth = mPdfSinglePageThumbMinPixelWidth;
            // The double-page thumb is exactly two minimum widths, since the shift left by one
            // doubles the value.
            mPdfPageDoubleThumbWidth = (mPdfSinglePageThumbMinPixelWidth << 1);
        }
        // The resource flag also sets the default of canDismissOverlayWithBackButton.
        mOverlayToggleEnabled = getResources().getBoolean(R.bool.pdfOverlayToggleEnabled);

        // update instance
        mInstance = this;

        // set soft input mode early
        if (getWindow() != null) {
            // The soft input mode is applied before setupLayoutOnCreate inflates the views, so the
            // first layout pass already uses it.
            boolean resize = windowSoftInputAdjustResize();
            if (resize) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                // hook in window insets listener
                ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView().getRootView(), new OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                        // Keeps the latest insets for getCurrentWindowInsets and returns the
                        // default handling, so views still get insets as before.
                        mCurrentWindowInsets = insets;
                        return ViewCompat.onApplyWindowInsets(v, insets);
                    }
                });
            }
            else {
                // pan the window instead of resizing it
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        }

        // layouts
        setupLayoutOnCreate();

        // view pager setup
        mPager.setSaveEnabled(false);
        // Without a pager no pages can be shown, so the activity ends here before any controller
        // or loading is set up.
        if (mPager == null) {
            finish();
            return;
        }

        // determine pdf orientation
        boolean isPotrait = determineIsPortrait();
        // The orientation captured here decides whether fireOnPdfLoadingFinished builds portrait
        // or landscape view pages.
        mIsPortrait = isPotrait;

        // PPD controller
        mPPDProgressController = initPPDProgressController();
        // The subclass hook runs before hideProgress, so a customized controller is hidden as well
        // when the document is not in PPD mode.
        customizePPDProgressController(mPPDProgressController);
        if (!isPPDMode())
            mPPDProgressController.hideProgress();

        // overlay
        initOverlay();

        // initialize cut out controller and delegate
        mCutOutController = initPdfCutOutController();
        // customizePdfCutOutController looks up views by id, so it has to run after
        // setupLayoutOnCreate has built the layout.
        customizePdfCutOutController(mCutOutController);

        // if lib is not set yet, start pdf loading or finish the activity if error
        if (mPdfLib == null) {
            // Starts the asynchronous load; a false result means the file is missing or the task
            // could not start, and the activity then finishes.
            if (!firePdfLoadingStart()) {
                finish();
                return;
            }
        }
        // if the loaded lib is the lib for the current activity, finish loading directly
        else if (mPdfLib != null && mPdfLib.getPdfFilePath() != null && mPdfLib.getPdfFilePath().equals(getPdfFilePath())) {
            // A lib kept from an earlier instance for the same path is reused at once, with no
            // background load, so pages are built within onCreate.
            fireOnPdfLoadingFinished(true);
        }

    }

    @Override
    public void finish() {
        // unload() sets mIsClosing before the activity goes away, which lets onDestroy release the
        // static lib, media and tile manager.
        unload();
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back presses are handled in order: close the overlay if allowed, otherwise let the
        // current fragment consume it, otherwise finish.
        if (canDismissOverlayWithBackButton() && isOverlayShown())
            hideOverlay(true);
        else {
            // check if fragment was capable of handling the backpress. if so, don't handle it globally
            PageFragment currFragment = null;
            // The empty body is deliberate: when the fragment reports the press as handled,
            // nothing else happens.
            if (mAdapter != null && (currFragment = mAdapter.currentFragment) != null && currFragment.onBackPressed()) {}
            else
                finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A restarted activity is no longer closing, so the flag is cleared here and onDestroy
        // keeps the static objects.
        mIsClosing.set(false);

        CloudBookmarksManager.init();

        // init PPD service, if enabled
        if (isPPDMode()) {
            // The receiver delivers ppdPagePdfReady callbacks to this activity and is unregistered
            // in onStop; the request then checks the page files and downloads the missing ones.
            mPPDBroadcastReceiver = PdfPPDService
                    .registerPPDBroadcastReceiver(this, getPdfFile(), this);
            PdfPPDService.requestVerifyAndDownloadPagePdfs(this, getPdfFile(), getPPDAkamaiZipUrlTemplate(), getPPDZipUrlTemplate(), isSecureDownload(), true);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Listens for these three events; uiEvent ignores them while the activity is not resumed.
        EV.register("evCloudBookmarksUpdated", this);
        EV.register("evThumbSelected", this);
        EV.register("evSearchResultSelected", this);

        // register ourself as systemui visibility change listener
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // shutdown cloud bookmarks
        CloudBookmarksManager.get().shutdown();

        // shutdown PPD stuff
        if (mPPDBroadcastReceiver != null) {
            // Pairs with the registration in onStart; the field is nulled so a second onStop does
            // not unregister twice.
            unregisterReceiver(mPPDBroadcastReceiver);
            mPPDBroadcastReceiver = null;
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 0 carries no page; any other value is a one-based raw page. Example: result
        // 5 selects raw index 4.
        if (requestCode == 1002 && resultCode != 0) {
            int rawIdx = resultCode - 1;
            boolean isSuccess = selectRawPageIdx(new int[] {rawIdx}, true);
            // Selection fails while the pages are not built yet. The index is then stored as a
            // start extra and in the pending bundle, and the logical key is removed because it
            // would otherwise take precedence when the bundle is replayed.
            if (!isSuccess) {
                if (getIntent() != null)
                    getIntent().putExtra("PDF_START_RAW_PAGE_IDX", rawIdx);
                if (mStateToRestoreOnLoadingFinished != null) {
                    mStateToRestoreOnLoadingFinished.remove(EXTRA_LOGICAL_PAGE_IDX);
                    mStateToRestoreOnLoadingFinished.putIntArray(EXTRA_RAW_PAGE_IDX, new int[] { rawIdx });
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        // keep the state until loading has finished
        if (!mIsLoaded) {
            // Restoring now would find no pages, so the bundle is kept and
            // fireOnPdfLoadingFinished calls this method again once mIsLoaded is true.
            mStateToRestoreOnLoadingFinished = bundle;
            return;
        }

        int[] logicalPageIdx = bundle.getIntArray(EXTRA_LOGICAL_PAGE_IDX);
        int[] rawPageIdx = bundle.getIntArray(EXTRA_RAW_PAGE_IDX);
        // The logical index takes precedence; the raw index is used only when no logical one was
        // saved.
        if (logicalPageIdx != null)
            selectLogicalPageIdx(logicalPageIdx, false);
        else if (rawPageIdx != null)
            selectRawPageIdx(rawPageIdx, false);

        if (bundle.getBoolean(EXTRA_IS_OVERLAY_SHOWN, false))
            showOverlay(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both index forms are saved so that the restore can fall back from logical to raw.
        outState.putIntArray(EXTRA_LOGICAL_PAGE_IDX, getCurrLogicalPageIdx());
        outState.putIntArray(EXTRA_RAW_PAGE_IDX, getCurrRawPageIdx());
        outState.putBoolean(EXTRA_IS_OVERLAY_SHOWN, isOverlayShown());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the static instance before the gallery cache and the static objects are dealt
        // with.
        mInstance = null;

        // clear static map of rects
        try {
        	// Exceptions are swallowed so that a failing gallery cache cannot interrupt
        	// destruction.
        	GalleryRect activeGallery = GalleryRect.getCurrActiveFullscreenGallery();
        	if (activeGallery != null)
        		activeGallery.destroyCache();
        } catch (Throwable t) {}

        // delete lib instance and media only in case we detect we are closing the current issue
        // to close it completely for the activity
        // -> the tile manager also needs to go, as here we know the issue needs a reload anyway
        if (mIsClosing.get()) {
            // Only when unload() has run are the static objects released; otherwise, as in a
            // recreation without finish, they stay for the next instance to reuse.
            mPdfLib = null;
            mPdfMedia = null;
            mTileManager = null;
        }

    }


    // ------------------------------------------------------------------------------------
    //
    // Methods to override in subclasses or can be referenced (or overridden)
    //
    // ------------------------------------------------------------------------------------

    protected abstract void setupLayoutOnCreate();

    /**
     * The overlay contract is used by back presses, system UI visibility changes, the restore of
     * saved state and PPD progress updates.
     */
    public abstract boolean isOverlayShown();

    public abstract void hideOverlay(boolean allowAnimations);

    public abstract void showOverlay(boolean allowAnimations);

    public abstract void refreshOverlayState();

    /**
     * By default the back button may close the overlay only when overlay toggling is enabled in
     * resources.
     */
    public boolean canDismissOverlayWithBackButton() {
        // default implementation
        return mOverlayToggleEnabled;
    }

    protected void customizePPDProgressController(@SuppressWarnings("unused") PPDProgressController controller) {
        // can be overridden
    }

    protected void customizeTextSearch(@SuppressWarnings("unused") PdfTextSearchController ts) {
        // can be overridden
    }

    protected void customizeBookmarksManager(@SuppressWarnings("unused") PdfBookmarkController c) {
        // can be overridden
    }

    protected void customizeShareController(@SuppressWarnings("unused") PdfShareController c) {
    }

    public void customizePdfCutOutController(PdfCutOutController controller) {
        // Connects the cut-out controller to its overlay, options container and action menu; these
        // views must exist in the layout from setupLayoutOnCreate.
        controller.initializeInterface(
                findViewById(R.id.pdfReaderCutModeOverlay),
                findViewById(R.id.pdfCutFinalOptsContainer),
                (ActionMenuView) findViewById(R.id.pdfCutFinalOptsActionMenu)
        );
    }

    /**
     * The default returns no fragment; subclasses that put custom pages into mPages must override
     * this to provide one.
     */
    protected PageFragment getCustomFragment(@SuppressWarnings("unused") int index, @SuppressWarnings("unused") PdfViewPage page) {
        return null;
    }

    protected PdfViewPageFragment getFragment(int index) {
        // Each normal view page gets a fresh fragment bound to its adapter position.
        return new PdfViewPageFragment(index);
    }

    protected void onPdfLoadingFinished(@SuppressWarnings("unused") boolean success) {
        // can be overridden
    }

    protected void onUnload() {
        // can be overridden in subclass for custom unload
    }

    /**
     * Should the activity process the rich media object underneath a user gesture further - can be a double-tap or long press for example?
     * @param mediaItem
     * @return True if the gesture has been handled and the activity should stop further processing of this event. False if nothing happened and the caller may perform further event handling.
     */
    public boolean onPdfMediaClick(List<PdfMedia.PdfMediaItem> mediaItem) {
        // Only the first item of the list is handled; the rest are ignored.
        if (mediaItem != null && !mediaItem.isEmpty()) {
            PdfMedia.PdfMediaItem item = mediaItem.get(0);

            if (item != null) {

                // The tracker is created on first use, and createPdfMediaGestureTracker lets
                // subclasses swap in their own.
                if (mPdfMediaGestureTracker == null)
                    mPdfMediaGestureTracker = createPdfMediaGestureTracker();


                if (item instanceof PdfMedia.PdfVideo) {
                    // A video click always counts as handled, but it is tracked only if a player
                    // was actually launched.
                    boolean isLaunched = ((PdfMedia.PdfVideo) item).launchVideo(this, getText(R.string.pdf_pick_video_player));
                    if (isLaunched)
                        mPdfMediaGestureTracker.trackRichMedia(item, false);
                    return true;
                }
                else if (item instanceof PdfMedia.PdfArticleHtml || item instanceof PdfMedia.PdfArticleJson) {
                    // Articles need a configured article activity class; if the class exists but
                    // no box is shown, control falls through to the final false.
                    boolean hasArticleViewActivity = PdfReader.get().mArticleViewActivityClass != null;
                    if (hasArticleViewActivity) {
                        boolean showedBox = PdfArticleViewActivity.showArticle(this, item, mPdfMedia);
                        if (showedBox) {
                            mPdfMediaGestureTracker.trackRichMedia(item, true);
                            return true;
                        }
                    } else
                        return false;
                }
                else if (item instanceof PdfMedia.PdfHtml5) {
                    // For HTML5 boxes the result depends on whether the box was shown, so an
                    // unshown box leaves the gesture to the caller.
                    boolean showedBox = PdfHTML5Activity.showHtml5Box(this, (PdfMedia.PdfHtml5) item, getPdfMedia());
                    if (showedBox)
                        mPdfMediaGestureTracker.trackRichMedia(item, true);
                    return showedBox;
                }
                else if (item instanceof PdfMedia.PdfViewable) {
                    // A viewable item is treated as handled even when view() reports no viewing;
                    // only a successful view is tracked.
                    boolean isViewing = ((PdfMedia.PdfViewable)item).view(this);
                    if (isViewing)
                        mPdfMediaGestureTracker.trackRichMedia(item, false);
                    return true;
                }
                else if (item instanceof PdfMedia.PdfPage) {
                    PdfMedia.PdfPage page = (PdfMedia.PdfPage)item;
                    // An internal link jumps without animation to the logical page it names.
                    int logicalPageIdx = page.getGotoPageLogicalIdx();
                    selectLogicalPageIdx(new int[] {logicalPageIdx}, false);
                    mPdfMediaGestureTracker.trackRichMedia(item, true);
                    return true;
                }
                else if (item instanceof PdfMedia.PdfVideoBrightcove) {
                    // The exception handler covers URL lookup, the browser launch and tracking, so
                    // a broken video link still counts as handled.
                    try { // hide throwables to not crash app in case video service is not available
                        PdfMedia.PdfVideoBrightcove bc = (PdfMedia.PdfVideoBrightcove)item;
                        String url = bc.getVideoUrl();
                        openUrlInBrowser(url);
                        mPdfMediaGestureTracker.trackRichMedia(item, false);
                    } catch (Throwable t) {}
                    return true;
                }
            }
        }
        // Reached for an empty or null list, a null first item, an unmatched type or an article
        // whose box was not shown.
        return false;
    }

    public void openUrlInBrowser(String url) {
        // The URL is handed to any app that can view it, usually a browser.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    public boolean onPdfMediaGestureEvent(List<PdfMedia.PdfMediaItem> mediaItem, String gesture) {
        if (mPdfMediaGestureTracker == null)
            mPdfMediaGestureTracker = createPdfMediaGestureTracker();

        // Items are offered to the tracker in order and the loop stops at the first one it tracks.
        for (PdfMedia.PdfMediaItem item : mediaItem) {
            boolean didTrack = mPdfMediaGestureTracker.trackGesture(item, gesture);
            if (didTrack)
                return true;
        }
        return false;
    }

    public PdfMediaGestureTracker createPdfMediaGestureTracker() {
        // The default tracker covers articles; subclasses override this method to change tracking.
        PdfMediaGestureTracker defaultInstance = new PdfMediaItemArticleGestureTracker(this);
        return defaultInstance;
    }

    protected void onCustomPageSelected(@SuppressWarnings("unused") PageFragment f, @SuppressWarnings("unused") int position) {}

    /**
     * Returning true tells fireOnLastPageSelected that the subclass handled the last page, which
     * suppresses the preview dialog.
     */
    protected boolean onLastPageSelected(@SuppressWarnings("unused") PageFragment f) {
        return false;
    }

    protected void onPdfPageSelected(@SuppressWarnings("unused") PdfViewPageFragment f, @SuppressWarnings("unused") int position,
                                     @SuppressWarnings("unused") int[] selectedRawIdx, @SuppressWarnings("unused") int[] selectedLogicalPageIdx, @SuppressWarnings("unused") int[] selectedLogicalPageNo) {
    }

    protected boolean onPdfPageCheckAutoLaunchMedia(@SuppressWarnings("unused") PdfViewPageFragment f, @SuppressWarnings("unused") int position,
                                                 int[] selectedRawIdx, @SuppressWarnings("unused") int[] selectedLogicalPageIdx, @SuppressWarnings("unused") int[] selectedLogicalPageNo) {
        // check if any HTML5 media should auto-launch for which page
        for (int i=0; i<selectedRawIdx.length; i++) {
            // Scans the shown raw pages in order and opens only the first HTML5 item found,
            // returning whether its box was shown.
            List<PdfMedia.PdfMediaItem> items = f.getMediaForPage(selectedRawIdx[i]);
            if (items != null) {
                for (int j=0; j<items.size(); j++) {
                    PdfMedia.PdfMediaItem item = items.get(j);
                    if (item instanceof PdfMedia.PdfHtml5) {
                        return PdfHTML5Activity.showHtml5Box(this, (PdfMedia.PdfHtml5)item, getPdfMedia());
                    }
                }
            }
        }
        return false;
    }


    private void fireOnCustomPageSelected(PageFragment f, int position) {
        onCustomPageSelected(f, position);
    }

    private void fireOnLastPageSelected(PageFragment f) {
        // The preview dialog appears only if the subclass hook did not handle the last page.
        boolean didMod = onLastPageSelected(f);
        if (didMod)
            return;

        // in preview mode, offer the preview dialog on the last page
        if (isPdfPreviewMode()) {
            // Showing the dialog is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getPreviewModeDialog().show();
                }
            });
        }
    }

    private void fireOnPdfPageSelected(PdfViewPageFragment f, int adapterPosition,
                                      int[] selectedRawIdx, int[] selectedLogicalPageIdx, int[] selectedLogicalPageNo) {
        // Redraws the newly selected page after a 500 ms delay.
        f.postInvalidate(500);

        onPdfPageSelected(f, adapterPosition, selectedRawIdx, selectedLogicalPageIdx, selectedLogicalPageNo);
        // The result of the auto-launch check is not used here; it only opens media as a side
        // effect.
        onPdfPageCheckAutoLaunchMedia(f, adapterPosition, selectedRawIdx, selectedLogicalPageIdx, selectedLogicalPageNo);

        // update cloud bookmark
        if (getIssueId() >= 0) {
            // save last read page
            if (CloudBookmarksManager.get() != null)
                CloudBookmarksManager.get().setLastReadPage(getIssueId(), selectedRawIdx[0]);

            // The cloud bookmark stores the first raw index, while the local reader state stores
            // the first logical index.
            PdfReader.get().setLastReadPageIdx(getIssueId(), selectedLogicalPageIdx[0]);
        }

        // if in ppd mode, order dl of current pages
        if (mPdfLib != null && mPdfLib instanceof PPDCore && getCurrRawPageIdx() != null) {
            // In PPD mode each raw page lives in its own downloadable file, so downloads are
            // requested for the pages on screen and the same number of following pages.
            PPDCore ppdCore = (PPDCore) mPdfLib;
            // The array holds the current PPD pages and then as many following ones. Example:
            // shown raw pages [4,5] give 4 slots, for raw 4, 5, 6 and 7.
            int[] pages = new int[getCurrRawPageIdx().length * 2];
            boolean doDownload = false;
            int maxPageIdx = -1;

            // 1. fill currently needed ppd document page map
            for (int i=0; i<getCurrRawPageIdx().length; i++) {
                pages[i] = ppdCore.getPPDPageNo(getCurrRawPageIdx()[i]);
                // Pages already on disk are marked -1, so only the remaining entries make
                // doDownload true.
                if (ppdCore.isPageReady(pages[i]))
                    pages[i] = -1;
                if (pages[i] > -1)
                    doDownload = true;
                // keep track of maximum raw page idx
                if (getCurrRawPageIdx()[i] > maxPageIdx)
                    maxPageIdx = getCurrRawPageIdx()[i];
            }

            // 2. fill next pages
            if (maxPageIdx > -1) {
                // The following pages continue after the highest shown raw index, whatever order
                // the current indices are in.
                for (int i=getCurrRawPageIdx().length; i<getCurrRawPageIdx().length * 2; i++) {
                    // Pre-increments so the first following page is max+1, not the page already
                    // covered above.
                    pages[i] = ppdCore.getPPDPageNo(++maxPageIdx);
                    if (ppdCore.isPageReady(pages[i]))
                        pages[i] = -1;
                    if (pages[i] > -1)
                        doDownload = true;
                }
            }

            // 3. dl only if there are pages in the list
            if (doDownload)
                PdfPPDService.requestDownloadCurrentPages(this, getPdfFile(), getPPDAkamaiZipUrlTemplate(),
                        getPPDZipUrlTemplate(), isSecureDownload(), pages);
        }
    }


    static void dispatchCustomPageSelected(PdfReaderActivity activity, PageFragment f, int position) {
        // These static dispatchers let PdfPagerAdapter reach the private fire methods of the
        // activity that owns it.
        activity.fireOnCustomPageSelected(f, position);
    }

    static void dispatchLastPageSelected(PdfReaderActivity activity, PageFragment f) {
        activity.fireOnLastPageSelected(f);
    }

    static void dispatchPdfPageSelected(PdfReaderActivity activity, PdfViewPageFragment f, int adapterPosition,
                                               int[] selectedRawIdx, int[] selectedLogicalPageIdx, int[] selectedLogicalPageNo) {
        activity.fireOnPdfPageSelected(f, adapterPosition, selectedRawIdx, selectedLogicalPageIdx, selectedLogicalPageNo);
    }

    protected boolean determineIsPortrait() {
        // Reads the orientation from the current resource configuration, not from the device
        // sensor.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    protected boolean firePdfLoadingStart() {
        try {
            // Any failure, including a missing file, a null path or a failed task start, is
            // reported as false so that onCreate finishes the activity.
            File pdfFile = new File(getPdfFilePath());
            if (!pdfFile.exists())
                return false;

            mPdfLoadingTask = new PdfLoadTask();
            mPdfLoadingTask.execute(pdfFile);
            return true;

        } catch (Throwable t) {
            return false;
        }
    }

    protected void fireOnPdfLoadingFinished(boolean success) {
        // A failed load ends the activity; no pages or adapter are built.
        if (!success) {
            finish();
            return;
        }

        // build view pages for the current orientation
        if (mIsPortrait)
            mPages = pdfProcessPagesForPortrait(mPdfLib);
        else
            mPages = pdfProcessPagesForLandscape(mPdfLib);

        // Hides the cut menu without animation before the new adapter is attached.
        mCutOutController.hideCutMenu(false);

        mAdapter = new PdfPagerAdapter();
        // Attaching the adapter makes the pager create the first fragment, and setPrimaryItem then
        // sets the current page indices.
        mPager.setAdapter(mAdapter);

        // The tile manager is created in the load task or kept from an earlier instance, so all
        // thumbs can be pre-rendered now.
        mTileManager.requestPreRenderAllThumbs();
        // The search controller is built on the background thread, while this customization hook
        // runs here on the UI thread.
        customizeTextSearch(mTextSearchController);

        // select start page, if passed
        if (getIntent() != null) {
            // A logical start page takes precedence over a raw one; both extras are removed
            // afterwards so a later reload does not jump there again.
            if (getIntent().hasExtra("PDF_START_LOGICAL_PAGE_IDX"))
                selectLogicalPageIdx(new int[] { getIntent().getIntExtra("PDF_START_LOGICAL_PAGE_IDX", 0) }, false);
            else if (getIntent().hasExtra("PDF_START_RAW_PAGE_IDX"))
                selectRawPageIdx(new int[] { getIntent().getIntExtra("PDF_START_RAW_PAGE_IDX", 0) }, false);
            getIntent().removeExtra("PDF_START_LOGICAL_PAGE_IDX");
            getIntent().removeExtra("PDF_START_RAW_PAGE_IDX");
            // Runs after the start page is selected, so the tracked page number matches the page
            // shown.
            trackOpeningIssue();
        }

        // The flag is set before the replay so that onRestoreInstanceState applies the bundle
        // instead of storing it again.
        mIsLoaded = true;
        if (mStateToRestoreOnLoadingFinished != null) {
            onRestoreInstanceState(mStateToRestoreOnLoadingFinished);
            mStateToRestoreOnLoadingFinished = null;
        }

        // refresh the overlay now and once more after a delay
        refreshOverlayState();
        // Refreshes the overlay a second time after one second, with exceptions swallowed, so it
        // catches state that was not yet set on the first refresh.
        mPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    refreshOverlayState();
                } catch (Throwable t) {}
            }
        }, 1000);

        // The subclass hook runs last, after pages, adapter, start page and restored state are all
        // in place.
        onPdfLoadingFinished(success);
    }


    protected List<PdfViewPage> pdfProcessPagesForPortrait(PdfLib pdfLib) {
        // Portrait keeps one view page per raw page; each view page reports the logical index that
        // follows it, so the count stays right even when a raw page covers two logical pages.
        ArrayList<PdfViewPage> pagepositions = new ArrayList<>();
        int logicalPageIdx = 0;
        for (int i=0; i<pdfLib.getPageCount(); i++) {
            PdfRawPage rawPage = pdfLib.getPage(i);
            PdfViewPage viewPage = new PdfViewPage(rawPage, logicalPageIdx);
            pagepositions.add(viewPage);
            logicalPageIdx = viewPage.getNextLogicalPageIdx();
        }
        return pagepositions;
    }

    protected List<PdfViewPage> pdfProcessPagesForLandscape(PdfLib pdfLib) {

        ArrayList<PdfViewPage> viewpages = new ArrayList<>();
        PdfRawPage rawPage;
        PdfViewPage viewPage;
        int logicalPageIdx = 0;

        for (int i=0; i<pdfLib.getPageCount(); i++) {
            rawPage = pdfLib.getPage(i);
            // In this mode landscape, like portrait, shows one raw page per view page.
            if (getPdfLandscape50Zoom()) {
                // add only the single raw page
                viewPage = new PdfViewPage(rawPage, logicalPageIdx);
                viewpages.add(viewPage);
                logicalPageIdx = viewPage.getNextLogicalPageIdx();
            }
            else if (rawPage.isDoublePage() || i == 0 || (i == (pdfLib.getPageCount() - 1))) {
                // add only the single raw page - produces one view page
                viewPage = new PdfViewPage(rawPage, logicalPageIdx);
                // Double pages, the first page and the last page always stand alone. Example: six
                // single pages give the groups 0, 1+2, 3+4 and 5.
                viewpages.add(viewPage);
                logicalPageIdx = viewPage.getNextLogicalPageIdx();
            }
            else if (i < (pdfLib.getPageCount() - 1)) {
                // combine with the next page if it is a single page
                PdfRawPage nextRawPage = pdfLib.getPage(i + 1);
                // A single page is paired with the next one only if that page is single as well;
                // if it is a double page, the current page stands alone.
                if (nextRawPage.isSinglePage()) {
                    viewPage = new PdfViewPage(rawPage, nextRawPage, logicalPageIdx);
                    viewpages.add(viewPage);
                    logicalPageIdx = viewPage.getNextLogicalPageIdx();
                    // Skips the partner page, since it is already part of this view page.
                    i++;
                }
                else {
                    // next page is a double page, so show the current one alone
                    viewPage = new PdfViewPage(rawPage, logicalPageIdx);
                    viewpages.add(viewPage);
                    logicalPageIdx = viewPage.getNextLogicalPageIdx();
                }
            }
        }
        return viewpages;
    }


    // ------------------------------------------------------------------------------------
    //
    // UTILS
    //
    // ------------------------------------------------------------------------------------

    public void notifyPagesDataChanged() {
        // Does nothing before loading has created the adapter.
        if (mAdapter == null)
            return;

        // finishUpdate closes the startUpdate opened by insertPage before the adapter is notified.
        mAdapter.finishUpdate(mPager);
        mAdapter.notifyDataSetChanged();
        if (mPreModificationLogicalPageIdx != null) {
            selectLogicalPageIdx(mPreModificationLogicalPageIdx, false);
        }
    }

    /**
     * Records the current position so notifyPagesDataChanged can select it again; startUpdate runs
     * even when the insert is then rejected.
     */
    public boolean insertPage(int position, PdfViewPage rawPage) {
        mPreModificationLogicalPageIdx = getCurrLogicalPageIdx();
        mAdapter.startUpdate(mPager);
        // An index equal to the size appends the page; larger indices are rejected and the list is
        // left as it was.
        if (position <= mPages.size()) {
            mPages.add(position, rawPage);
            return true;
        }
        return false;
    }

    public void removePage(PdfViewPage page) {
        mPreModificationLogicalPageIdx = getCurrLogicalPageIdx();
        // Removes the given view page if it is in the list; callers then need
        // notifyPagesDataChanged for the pager to see the change.
        mPages.remove(page);
    }

    public void removePage(int position) {
        mPreModificationLogicalPageIdx = getCurrLogicalPageIdx();
        // The position snapshot is taken before this bounds check, whether or not anything is
        // removed.
        if (position <= 0 || position >= mPages.size())
            return;
        mPages.remove(position);
    }

    /**
     * Selects the passed (logical) page index and navigates to it.
     * @param idx Needs to be a page starting with 0 up to count(pdf pages) - 1. If there are facing pages - two pages are shown at once, two idx need to be passed. In any case the arrays length indicates the number of single logical pages, which should be displayed (0-2)
     */
    public boolean selectLogicalPageIdx(int[] idx, boolean animated) {
        // Nothing can be selected before the pages are built; callers such as onActivityResult use
        // false to store the request for later.
        if (mPages == null || mPages.size() == 0)
            return false;

        // With one index, a single view page must match exactly, while a double view page matches
        // if either of its halves does.
        if (idx.length == 1) {
            for (int i=0; i<mPages.size(); i++) {
                PdfViewPage p = mPages.get(i);
                if (p.isCustomPage())
                    continue;
                int[] logicalIdx = p.getLogicalPageIdx();
                if (logicalIdx.length == 1 && logicalIdx[0] == idx[0]) {
                    mCurrRawPagesIdx = p.getRawPageIdx();
                    mCurrLogicalPagesIdx = p.getLogicalPageIdx();
                    mCurrLogicalPagesNo = p.getLogicalPageNo();
                    mPager.setCurrentItem(i, animated);
                    return true;

                }
                else if (logicalIdx.length == 2) {
                    if (logicalIdx[0] == idx[0] || logicalIdx[1] == idx[0]) {
                        mCurrRawPagesIdx = p.getRawPageIdx();
                        mCurrLogicalPagesIdx = p.getLogicalPageIdx();
                        mCurrLogicalPagesNo = p.getLogicalPageNo();
                        mPager.setCurrentItem(i, animated);
                        return true;
                    }
                }
            }
        }
        else if (idx.length == 2) {
            // With two indices only the second one is searched for. Example: [3,4] selects the
            // view page that contains logical page 4.
            for (int i=0; i<mPages.size(); i++) {
                PdfViewPage p = mPages.get(i);
                if (p.isCustomPage())
                    continue;
                int[] logicalIdx = p.getLogicalPageIdx();
                if (logicalIdx.length == 1 && logicalIdx[0] == idx[1]) {
                    mCurrRawPagesIdx = p.getRawPageIdx();
                    mCurrLogicalPagesIdx = p.getLogicalPageIdx();
                    mCurrLogicalPagesNo = p.getLogicalPageNo();
                    mPager.setCurrentItem(i, animated);
                    return true;

                }
                else if (logicalIdx.length == 2) {
                    if (logicalIdx[0] == idx[1] || logicalIdx[1] == idx[1]) {
                        mCurrRawPagesIdx = p.getRawPageIdx();
                        mCurrLogicalPagesIdx = p.getLogicalPageIdx();
                        mCurrLogicalPagesNo = p.getLogicalPageNo();
                        mPager.setCurrentItem(i, animated);
                        return true;
                    }
                }
            }
        }
        else { // this is a special page - can be custom page, webview or whatever
            // Any other length is matched only against custom pages, and only when the first
            // element is CUSTOM_VIEW_PAGE_ID and the whole array equals the page's logical index.
            if (idx[0] == CUSTOM_VIEW_PAGE_ID) {
                // Any other array length can match only custom pages, and only when the first
                // element is CUSTOM_VIEW_PAGE_ID and the whole array equals the page's logical
                // index.
                for (int i=0; i<mPages.size(); i++) {
                    PdfViewPage p = mPages.get(i);
                    if (!p.isCustomPage())
                        continue;
                    int[] logicalIdx = p.getLogicalPageIdx();
                    if (Arrays.equals(idx, logicalIdx)) {
                        mCurrRawPagesIdx = p.getRawPageIdx();
                        mCurrLogicalPagesIdx = p.getLogicalPageIdx();
                        mCurrLogicalPagesNo = p.getLogicalPageNo();
                        mPager.setCurrentItem(i, animated);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Selects the passed (raw) page index and navigates to it.
     * @param idx Needs to be a page starting with 0 up to count(pdf pages) - 1. If there are facing pages - two pages are shown at once, two idx need to be passed. In any case the arrays length indicates the number of single logical pages, which should be displayed (0-2)
     */
    public boolean selectRawPageIdx(int[] idx, boolean animated) {
        // Works like selectLogicalPageIdx but compares raw PDF page indices; custom pages are
        // skipped for arrays of one or two.
        if (mPages == null || mPages.size() == 0)
            return false;

        if (idx.length == 1) {
            for (int i=0; i<mPages.size(); i++) {
                PdfViewPage p = mPages.get(i);
                if (p.isCustomPage())
                    continue;
                int[] rawPageIdx = p.getRawPageIdx();
                if (rawPageIdx.length == 1 && rawPageIdx[0] == idx[0]) {
                    mCurrRawPagesIdx = p.getRawPageIdx();
                    mCurrLogicalPagesIdx = p.getLogicalPageIdx();
                    mCurrLogicalPagesNo = p.getLogicalPageNo();
                    mPager.setCurrentItem(i, animated);
                    return true;
                }
                else if (rawPageIdx.length == 2) {
                    if (rawPageIdx[0] == idx[0] || rawPageIdx[1] == idx[0]) {
                        mCurrRawPagesIdx = p.getRawPageIdx();
                        mCurrLogicalPagesIdx = p.getLogicalPageIdx();
                        mCurrLogicalPagesNo = p.getLogicalPageNo();
                        mPager.setCurrentItem(i, animated);
                        return true;
                    }
                }
            }
        }
        else if (idx.length == 2) {
            for (int i=0; i<mPages.size(); i++) {
                PdfViewPage p = mPages.get(i);
                if (p.isCustomPage())
                    continue;
                int[] rawPageIdx = p.getRawPageIdx();
                if (rawPageIdx.length == 1 && rawPageIdx[0] == idx[1]) {
                    mCurrRawPagesIdx = p.getRawPageIdx();
                    mCurrLogicalPagesIdx = p.getLogicalPageIdx();
                    mCurrLogicalPagesNo = p.getLogicalPageNo();
                    mPager.setCurrentItem(i, animated);
                    return true;

                }
                else if (rawPageIdx.length == 2) {
                    if (rawPageIdx[0] == idx[1] || rawPageIdx[1] == idx[1]) {
                        mCurrRawPagesIdx = p.getRawPageIdx();
                        mCurrLogicalPagesIdx = p.getLogicalPageIdx();
                        mCurrLogicalPagesNo = p.getLogicalPageNo();
                        mPager.setCurrentItem(i, animated);
                        return true;
                    }
                }
            }
        }
        else { // this is a special page - can be custom page, webview or whatever
            // Other lengths match custom pages only, when the first element is CUSTOM_VIEW_PAGE_ID
            // and the whole array equals the page's raw index array.
            if (idx[0] == CUSTOM_VIEW_PAGE_ID) {
                for (int i=0; i<mPages.size(); i++) {
                    PdfViewPage p = mPages.get(i);
                    if (!p.isCustomPage())
                        continue;
                    int[] rawIdx = p.getRawPageIdx();
                    if (Arrays.equals(idx, rawIdx)) {
                        mCurrRawPagesIdx = p.getRawPageIdx();
                        mCurrLogicalPagesIdx = p.getLogicalPageIdx();
                        mCurrLogicalPagesNo = p.getLogicalPageNo();
                        mPager.setCurrentItem(i, animated);
                        return true;
                    }
                }
            }
        }
        return false;
    }


    @Override
    public void onSystemUiVisibilityChange(int visibility) {

        // The overlay follows the fullscreen flag: when the system bars come back, the overlay is
        // shown, and when they hide, it is hidden too.
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            // display overlay
            showOverlay(true);
        }
        else {
            hideOverlay(true);
        }
    }


    /* AsyncTask for loading the pdf */
    public class PdfLoadTask extends AsyncTask<File, Void, Boolean> {

        /**
         * Set on the background thread and handed to the static field only in onPostExecute on the
         * UI thread.
         */
        PdfLib lib = null;

        @Override
        protected Boolean doInBackground(File... params) {
            try {
                // A null lib means the file could not be loaded, and the caller then finishes the
                // activity.
                lib = pdfLoadLibInstanceForFile(params[0]);
                if (lib == null)
                    return false;

                // pre-create pdf media instance early
                if (getPdfHasMedia()) {
                    // The media manager is set up with the parent of the PDF directory, while the
                    // media itself is looked up by the PDF directory.
                    File cpdfDir = lib.getPdfDir();
                    cpdfDir = cpdfDir.getParentFile();
                    PdfMediaManager.init(cpdfDir);
                    mPdfMedia = PdfMediaManager.getMedia(lib.getPdfDir());
                }

                // init bookmarks
                mBookmarkController = initBookmarksManager(lib);
                customizeBookmarksManager(mBookmarkController);

                // init text search only after loading was successfully finished
                mTextSearchController = initTextSearch(lib);

                // init share controller
                mShareController = initShareController(lib);
                customizeShareController(mShareController);

                // init tile manager
                if (mTileManager == null)
                    mTileManager = new PdfTileManager(getPdfDir(), getMaxAllTilesSizeBytes(), getMaxSingleTileSizeBytes());

                // Any exception while building the controllers turns into a failed load.
                return true;
            }
            catch (Throwable t) {
                return false;
            }
        }


        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // The static lib is published only on the UI thread, after all controllers exist.
                mPdfLib = lib;
            }
            else {
                mPdfLib = null;
                mPdfMedia = null;
            }
            // Pages are built and the adapter is attached on the UI thread; the task field is
            // cleared afterwards.
            fireOnPdfLoadingFinished(result);
            mPdfLoadingTask = null;
        }


        protected PdfLib pdfLoadLibInstanceForFile(File file) {

            // init PdfLib
            if (file.isDirectory() && getPPDZipUrlTemplate() != null) {
                // A directory combined with a PPD template is loaded as separate page files, and a
                // background check of those files starts right after loading.
                PPDCore ppdCore = new PPDCore(file);
                if (!ppdCore.load()) {
                    return null;
                }
                else {
                    // init PPD service, if enabled
                    PdfPPDService.requestVerifyAndDownloadPagePdfs(PdfReaderActivity.this, getPdfFile(), getPPDAkamaiZipUrlTemplate(),
                            getPPDZipUrlTemplate(), PdfReaderActivity.this.isSecureDownload(), true);
                }
                return ppdCore;
            }
            else {
                // A single file is loaded by the native core with a fixed memory cap.
                PDFCore pdfCore = new PDFCore(file.getAbsolutePath(), PdfReader.MAX_MEM_PER_NATIVE_PDF_MB);
                if (!pdfCore.load()) {
                    return null;
                }
                return pdfCore;
            }
        }


    }


    @Override
    public void ppdPagePdfReady(int idxPpdPage, int idxRawPage, boolean[] ppdPagesAvailabilityMap) {

        // Passes the new availability map to the core so that isPageReady reflects the finished
        // downloads.
        if (mPdfLib != null && mPdfLib instanceof PPDCore)
            ((PPDCore)mPdfLib).updateSingleFilesAvailabilityMap(ppdPagesAvailabilityMap);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Counts the ready pages and finds the one-based position of the last ready one.
                // Example: [true,false,true] gives 2 ready pages with the last at 3.
                int readyPageCount = 0;
                int lastPageReadyIdx = 1;
                for (int i = 0; i < ppdPagesAvailabilityMap.length; i++) {
                    boolean b = ppdPagesAvailabilityMap[i];
                    if (b) {
                        ++readyPageCount;
                        lastPageReadyIdx = i + 1;
                    }


                }

                if (mPPDProgressController != null)
                    mPPDProgressController.updateProgress(isOverlayShown(), ppdPagesAvailabilityMap.length, lastPageReadyIdx, readyPageCount);

                // optionally update overlay - must be done e.g. when downloads are ready
                if (isOverlayShown())
                    notifyOverlayDataSetChanged();
            }
        });

        // Redraws the current page only if the finished file belongs to one of the raw pages on
        // screen.
        if (getCurrRawPageIdx() != null) {
            for (int i = 0; i < getCurrRawPageIdx().length; i++) {
                if (idxRawPage == getCurrRawPageIdx()[i] && getAdapter() != null
                        && getAdapter().getCurrentPageFragment() instanceof PdfViewPageFragment) {
                    PdfViewPageFragment f = (PdfViewPageFragment) getAdapter().getCurrentPageFragment();
                    if (f.getPdfView() != null)
                        f.getPdfView().invalidate();
                }
            }
        }
    }



    /**
     * Called after PDF raw page / pages have been updated and probably thumbs need to be invalidated
     */
    public void postInvalidate(final int delay) {
        // The redraw is posted on the pager after the delay and asks the current fragment to wait
        // that delay again; exceptions are swallowed because the adapter or fragment may not exist
        // yet.
        if (mPager != null) {
            mPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        mAdapter.currentFragment.postInvalidate(delay);
                    } catch (Throwable t) {}
                }
            }, delay);
        }
    }


    // EvReceiver

    @Override
    public boolean uiEvent(String identifier, Object object) {
        // Events that arrive while the activity is not resumed are reported as not handled; all
        // others are reported as handled, even unknown identifiers.
        if (!isResumedAux())
            return false;

        else if (identifier.equals("evCloudBookmarksUpdated")) {
            if (isOverlayShown())
                refreshOverlayState();
        }

        else if (identifier.equals("evThumbSelected") && object instanceof PdfRawPage) {
            PdfRawPage p = (PdfRawPage)object;
            // A thumb tap navigates, with animation, to the view page that contains that raw page.
            selectRawPageIdx(new int[] { p.getIdx() }, true);
        }

        else if (identifier.equals("evSearchResultSelected") && object instanceof PdfTextSearchResult) {
            PdfTextSearchResult p = (PdfTextSearchResult) object;
            selectRawPageIdx(new int[] { p.getRawPage().getIdx() }, true);
            // After jumping to a search hit the overlay is closed so that the page is visible.
            hideOverlay(true);
        }

        return true;
    }



    /**
     * Finishes the pdf reader and cleans up custom resources
     */
    public void unload() {
        // mark as closing - no matter from which destruction method this one is called
        this.mIsClosing.set(true);

        // One try block covers the controllers, bitmaps, bookmarks and interactive objects, so a
        // failure in one step skips the steps that follow it in the block.
        try {
            // unload controllers
            if (mBookmarkController != null)
                mBookmarkController.unload();
            mBookmarkController = null;

            if (mTextSearchController != null)
                mTextSearchController.unload();
            mTextSearchController = null;
            // clear any mem cached bitmaps
            GalleryRect.clearBitmaps();
            // save last read page via cloud bookmarks, shutdown timer
            if (CloudBookmarksManager.get() != null) {
                // Saves the first shown raw page as the last read page before the bookmark timer
                // is shut down.
                CloudBookmarksManager.get().setLastReadPage(getIssueId(), getCurrRawPageIdx()[0]);
                CloudBookmarksManager.get().shutdown();
            }

            // save current interactive objects state
            InteractiveObjectsManager.get().saveOnExit();

        } catch (Throwable t) {
            t.printStackTrace();
        }

        // notify tile manager to destroy active threads
        if (mTileManager != null)
            mTileManager.destroy();

        // close PdfFile task - first reference the lib instance, so unloading could start while instance variable is already reset
        if (mPdfLib != null) {
            // The lib is captured in a local variable because onDestroy may null the static field
            // before the executor runs the close.
            final PdfLib lib = mPdfLib;
            Runnable r = new Runnable() {
                @Override
                public void run() {

                    String filePath = lib.getPdfFilePath();
                    try {
                        // Closing runs on a general executor thread; the result is logged either
                        // way, and onUnload is called afterwards on that same thread.
                        lib.closeFile(false);
                        App.logf(TAG, "PdfLib closed: " + filePath);
                    } catch (Throwable t) {
                        App.logf(TAG, "PdfLib closing failed: " + filePath, t);
                    }
                    // fire onUnload from member functionality
                    onUnload();
                }
            };

            // execute closing routine
            App.get().getGeneralExecutor().execute(r);
        }
    }



    // ------------------------------------------------------------------------------------
    //
    // Utils
    //
    // ------------------------------------------------------------------------------------

    public int getViewablePageCount() {
        // Returns 0 before loading, which also makes the adapter report no pages.
        if (mPages == null)
            return 0;

        return mPages.size();
    }

    public PdfViewPage getViewPage(int position) {
        // Out-of-range positions and an unbuilt list give null rather than an exception.
        return (mPages != null && position >= 0 && position < mPages.size()) ? mPages.get(position) : null;
    }

    public PdfViewPage getCurrentViewPage() {
        if (mAdapter == null) {
            return null;
        }
        // Uses the position set in setPrimaryItem; it is -1 before the first page is shown, so the
        // result is null then.
        return (mPages != null && mAdapter.currentPosition >= 0 && mAdapter.currentPosition < mPages.size()) ? mPages.get(mAdapter.currentPosition) : null;
    }

    public WindowInsetsCompat getCurrentWindowInsets() {
        return mCurrentWindowInsets;
    }

    public boolean isPortrait() {
        return mIsPortrait;
    }

    public PdfShareController getShareController() {
        return mShareController;
    }

    protected PdfShareController initShareController(PdfLib lib) {
        // Preview mode gets no share controller, so callers must handle null.
        if (!isPdfPreviewMode())
            return new PdfShareController(this);
        return null;
    }

    public PdfTextSearchController getTextSearch() {
        return mTextSearchController;
    }

    public PdfBookmarkController getBookmarkController() {
        return mBookmarkController;
    }

    protected PdfBookmarkController initBookmarksManager(PdfLib lib) {
        return new PdfBookmarkController(this);
    }

    protected PdfTextSearchController initTextSearch(PdfLib lib) {
        // A server word index is preferred; if it is not available, the search falls back to the
        // lib's own search, and it returns null when neither is available or enabled.
        if (isServerTextSearchEnabled()) {
            PdfServerWordIndexSearchProvider serverTextSearch = new PdfServerWordIndexSearchProvider(getPdfDir(), lib);
            if (serverTextSearch.isSearchAvailable())
                return new PdfTextSearchController(this, serverTextSearch);

            else if (isLocalTextSearchEnabled() && lib.isSearchAvailable())
                return new PdfTextSearchController(this, lib);

            else
                return null;
        }
        else if (isLocalTextSearchEnabled() && lib.isSearchAvailable()) {
            return new PdfTextSearchController(this, lib);
        }

        return null;
    }

    protected int getMaxAllTilesSizeBytes() {
        // determine maximum memory
        long maxMem = Runtime.getRuntime().maxMemory();
        // Clamps the heap limit to the int range so the later cast of half of it fits in an int.
        if (maxMem > (long)Integer.MAX_VALUE)
            maxMem = (long)Integer.MAX_VALUE;
        long halfHeap = maxMem >> 1;

        // get screen resolution
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // determine max mem per file
        int maxMemPerFile = outMetrics.widthPixels * outMetrics.heightPixels * 32;
        // The budget is the larger of screen pixels times 32 and half the heap, but never below
        // 24,000,000 bytes. Example: 1080x1920 gives 66,355,200, while a 256 MiB heap gives
        // 134,217,728, which wins.
        maxMemPerFile = Math.max(maxMemPerFile, (int)halfHeap);
        // do not reserve less than 24000000 bytes
        maxMemPerFile = Math.max(24000000, maxMemPerFile);

        return maxMemPerFile;
    }

    protected int getMaxSingleTileSizeBytes() {
        int maxMemPerFile = getMaxAllTilesSizeBytes();
        // A single tile may use a third of the total budget, capped by the reader's large tile
        // limit and by 64 MiB. Example: 60,000,000 bytes in all allow 20,000,000 bytes per tile.
        int maxTileMemPerFile = maxMemPerFile / 3;
        maxTileMemPerFile = Math.min(maxTileMemPerFile, Math.min(PdfReader.MAX_LARGE_TILE_SINGLE_PAGE_MEM_MB * (1024 * 1024), 67108864));
        return maxTileMemPerFile;
    }

    public PdfMedia getPdfMedia() {
        return mPdfMedia;
    }

    public List<PdfMedia.PdfMediaItem> getPdfMediaForPage(int rawPageIdx) {
        // Returns null when the document has no media loaded.
        if (mPdfMedia != null)
            return mPdfMedia.getMediaForPage(rawPageIdx);
        else
            return null;
    }

    public PdfCutOutController getPdfCutMenuController() {
        return mCutOutController;
    }

    public PdfTileManager getTileManager() {
        return mTileManager;
    }

    public int getPdfPageThumbWidth() {
        return mPdfPageThumbWidth;
    }
    public int getPdfPageThumbHeight() {
        return mPdfPageThumbHeight;
    }
    public int getPdfDoublePageThumbWidth() {
        return mPdfPageDoubleThumbWidth;
    }
    public TextImageRenderer getPhotoDescriptionImageRenderer(PdfMedia.PdfMediaItem item) {
        // Built once from the photo description layout and reused for every item.
        if (mPhotoDescriptionImageRenderer == null)
            mPhotoDescriptionImageRenderer =
                    TextImageRenderer.withLayout(R.layout.pdf_photo_description)
                    .create();

        return mPhotoDescriptionImageRenderer;
    }

    public PdfPagerAdapter getAdapter() {
        return mAdapter;
    }

    public PdfRawPage[] getAllPdfRawPages() {
        if (mPdfLib == null)
            return null;
        // Returns null before a lib is loaded or after it was released.
        return mPdfLib.getAllPages();
    }

    protected void trackOpeningIssue() {
        if (mOpeningIssueTracked)
            return;
        try {
            // The raw index is zero-based, so 1 is added to report a page number. The flag is set
            // only after a successful call, so a failed attempt may be retried.
            App.get().p4pTracking().trackIssueOpened(getIssueId(), getGroupId(), getCurrRawPageIdx()[0] + 1, "pdf");
            mOpeningIssueTracked = true;
        } catch (Throwable t) {}
    }



    public String formatThumbPageIdxText(int[] rawPageIdx) {
        // Raw indices are shown as they are, zero-based; any length other than 1 or 2 gives null.
        if (rawPageIdx != null && rawPageIdx.length == 1)
            return getString(R.string.pdf_singlePageFormat, rawPageIdx[0] + "");
        else if (rawPageIdx != null && rawPageIdx.length == 2)
            return getString(R.string.pdf_doublePageFormat, rawPageIdx[0] + "", rawPageIdx[1] + "");
        else
            return null;
    }

    protected PPDProgressController initPPDProgressController() {
        PPDProgressController c = new PPDProgressController();
        View v;
        // Each progress bar is added only if its include exists in the current layout.
        if ((v = findViewById(R.id.pdfReaderInclPPDBar)) != null)
            c.addReaderLayout(v, (ProgressBar)v.findViewById(R.id.ppdProgressBar), (TextView)v.findViewById(R.id.ppdProgressTextView));
        if ((v = findViewById(R.id.pdfReaderOverlayInclPPDBar)) != null)
            c.addOverlayLayout(v, (ProgressBar)v.findViewById(R.id.ppdProgressBar), (TextView)v.findViewById(R.id.ppdProgressTextView));
        return c;
    }

    public PdfCutOutController initPdfCutOutController() {
        PdfCutOutController cutOutController = new PdfCutOutController(this);
        return cutOutController;
    }

    protected abstract void initOverlay();

    public abstract void notifyOverlayDataSetChanged();

    public class PdfPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Both fields are updated in setPrimaryItem and read by the activity's back handling,
         * redraw and current-page methods.
         */
        PageFragment currentFragment;
        int currentPosition = -1;

        public PdfPagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public int getCount() {
            // The count follows mPages directly, so list changes must be followed by
            // notifyDataSetChanged.
            return getViewablePageCount();
        }

        @Override
        public Fragment getItem(int position) {
            // Custom view pages get their fragment from the subclass, all others a
            // PdfViewPageFragment.
            PdfViewPage vpage = mPages.get(position);
            if (vpage.isCustomPage()) {
                PageFragment f = getCustomFragment(position, vpage);
                return f;
            }
            else {
                PdfViewPageFragment f = getFragment(position);
                return f;
            }
        }
        @Override
        public int getItemPosition(Object object) {
            // Fragments report their position in the current list, so the pager can keep or move
            // them after mPages changes; anything else is dropped.
            if (object instanceof PageFragment)
                return ((PageFragment)object).getPostion(mPages);
            return POSITION_NONE;
        }

        public PageFragment getCurrentPageFragment() {
            return currentFragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // The pager calls setPrimaryItem repeatedly, so selection callbacks fire only when the
            // position actually changes.
            boolean update = currentPosition != position;

            currentPosition = position;
            PageFragment old = currentFragment;
            currentFragment = (PageFragment)object;

            if (object instanceof PdfViewPageFragment) {
                PdfViewPageFragment castObject = (PdfViewPageFragment)object;
                if (castObject.getPage() != null) {
                    // The current indices are taken from the page bound to the fragment, so
                    // swiping keeps them in step with what is shown.
                    mCurrRawPagesIdx = castObject.getPage().getRawPageIdx();
                    mCurrLogicalPagesIdx = castObject.getPage().getLogicalPageIdx();
                    mCurrLogicalPagesNo = castObject.getPage().getLogicalPageNo();
                }

                // The arrays passed on are the ones just set above, so the hooks see the new page.
                if (update)
                    dispatchPdfPageSelected(PdfReaderActivity.this, castObject, position, getCurrRawPageIdx(), getCurrLogicalPageIdx(), getCurrLogicalPageNo());
            }
            else {
                PageFragment castObject = (PageFragment)object;
                if (castObject.getViewPage()!= null) {
                    mCurrRawPagesIdx = castObject.getViewPage().getRawPageIdx();
                    mCurrLogicalPagesIdx = castObject.getViewPage().getLogicalPageIdx();
                    mCurrLogicalPagesNo = castObject.getViewPage().getLogicalPageNo();
                }
                if (update)
                    dispatchCustomPageSelected(PdfReaderActivity.this, castObject, position);
            }

            if (update) {
                if (old != null)
                    old.onDeselected(currentFragment);
                if (currentFragment != null)
                    currentFragment.onSelected(old);
                // Reaching the last position also fires the last page hook, for example to offer
                // the preview dialog.
                if (position >= getCount() - 1)
                    dispatchLastPageSelected(PdfReaderActivity.this, currentFragment);
            }

        }
    }

}
