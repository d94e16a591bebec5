/*
 * Binds one RecyclerView item layout to a single issue, an issue stack or a bookmark, and shows or
 * hides child views according to the issue's download state. The constructor walks the view tree
 * once. It files views by their comma-separated string tags into mViewsByTag and
 * mStateDependentViews, builds typed lists from them and attaches click listeners. Each setup call
 * resets mState, registers for directory updates and calls updateState. updateState computes a
 * state from access and directory status and, only when that state changes, toggles visibility and
 * refills cover, texts, price and marks; progress views are refreshed on every call. Later EV
 * events re-run updateState or refresh price, delete marks or update marks, and onClick passes
 * taps to overridable handlers only in states where the action applies.
 */
package com.obnomex.p4p.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.IssueStack;
import com.obnomex.p4p.model.Sort;
import com.obnomex.p4p.policies.bookmarks.Bookmark;
import com.obnomex.p4p.policies.storage.IssueDir;
import com.obnomex.p4p.policies.storage.IssueDirEvent;
import com.obnomex.p4plib.R;
import com.obnomex.util.FF;
import com.obnomex.util.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Controller class for issue item view in RecyclerView
 * Extend RecyclerView.ViewHolder
 */
public class IssueItemViewHolder extends RecyclerView.ViewHolder implements EvReceiver, View.OnClickListener {

    /**
     * Tag values recognised on views in the layout; one view's tag may list several of them joined
     * by TAG_SEPARATOR, and processChildView files the view under each one.
     */
    public static final String TAG_COVER_IMAGE_VIEW = "cover";
    public static final String TAG_PROGRESS_BAR = "progressBar";
    public static final String TAG_PROGRESS_TEXT = "progressText";
    public static final String TAG_TITLE = "title";
    public static final String TAG_DATE = "date";
    public static final String TAG_DOWNLOAD_SIZE = "sizeDownload";
    public static final String TAG_ON_DISK_SIZE = "sizeOnDisk";
    public static final String TAG_DOWNLOAD_START_BTN = "downloadStartBtn";
    public static final String TAG_DOWNLOAD_STOP_BTN = "downloadStopBtn";
    public static final String TAG_DELETE_MARK = "deleteMark";
    public static final String TAG_OPEN_BTN = "openBtn";
    public static final String TAG_BUY_BTN = "buyBtn";
    public static final String TAG_UPDATE_MARK = "updateMark";
    public static final String TAG_BOOKMARK_TYPE_ICON = "bookmarkTypeIcon";
    public static final String TAG_BOOKMARK_PAGE = "bookmarkPage";
    public static final String TAG_STACK_ISSUES_COUNT = "stackIssuesCount";
    public static final String TAG_PRICE = "price";
    /**
     * Sits at index 0 of ITEM_STATES, the slot that STATE_UNDEFINED selects; untagged views, and
     * tagged views naming no state, are filed under it.
     */
    public static final String TAG_STATE_ANY = "stateAny";
    public static final String TAG_STATE_NO_ACCESS = "stateNoAccess";
    public static final String TAG_STATE_DOWNLOADABLE = "stateDownloadable";
    public static final String TAG_STATE_DOWNLOAD_QUEUED = "stateDownloadQueued";
    public static final String TAG_STATE_DOWNLOADING = "stateDownloading";
    public static final String TAG_STATE_DOWNLOADED = "stateDownloaded";
    public static final String TAG_STATE_PARTIAL_DOWNLOADED = "statePartialDownloaded";
    public static final String TAG_STATE_UPDATE_AVAIL = "stateUpdateAvail";
    /** State tags, indexed by the STATE_* values. */
    public static final String[] ITEM_STATES = new String[] {
        TAG_STATE_ANY,
        TAG_STATE_NO_ACCESS            ,
        TAG_STATE_DOWNLOADABLE         ,
        TAG_STATE_DOWNLOAD_QUEUED      ,
        TAG_STATE_DOWNLOADING          ,
        TAG_STATE_DOWNLOADED           ,
        TAG_STATE_PARTIAL_DOWNLOADED   ,
        TAG_STATE_UPDATE_AVAIL         ,
    };

    /**
     * Splits a view's tag string, so "cover,stateDownloaded" files the view under both "cover" and
     * "stateDownloaded". Elements are filed under their exact untrimmed text, while state
     * detection compares trimmed text ignoring case.
     */
    public static final String TAG_SEPARATOR = ",";

    /**
     * These values index ITEM_STATES, and updateState uses ITEM_STATES[state] to find the views to
     * show, so each value must stay aligned with the array order.
     */
    public static final int STATE_UNDEFINED = 0;
    public static final int STATE_NO_ACCESS = 1;
    public static final int STATE_DOWNLOADABLE = 2;
    public static final int STATE_DOWNLOAD_QUEUED = 3;
    public static final int STATE_DOWNLOADING = 4;
    public static final int STATE_DOWNLOADED = 5;
    public static final int STATE_PARTIAL_DOWNLOADED = 6;
    public static final int STATE_UPDATE_AVAIL = 7;

    private static final String TAG = "P4PLib2";

    /**
     * Supplies the edit mode and decides whether events are handled; when null, uiEvent ignores
     * every event and getEditMode returns null.
     */
    protected P4PBaseMyIssuesFragment mFragment;

    /**
     * Maps every tag string found in the item tree to the views carrying it, in depth-first order;
     * filled once by the constructor and read by updateState and the typed-list setup.
     */
    protected HashMap<String, List<View>> mViewsByTag;
    /**
     * Views whose tag names at least one state; updateState makes each visible only if it is also
     * listed under the new state's tag, and hides all the others.
     */
    protected List<View> mStateDependentViews;
    /**
     * Issue whose data is shown: the cover issue for a stack, the bookmarked issue for a bookmark,
     * and replaced by its updated issue when one exists.
     */
    protected Issue mIssue;
    /**
     * True only when mIssue was swapped for its updated issue; determineState then turns a
     * downloaded directory into STATE_UPDATE_AVAIL instead of STATE_DOWNLOADED.
     */
    protected boolean mIsUpdateAvailable = false;
    /**
     * Non-null only after setup(IssueStack); switches the on-disk size to a sum over the stack,
     * the issue count, the open action and the delete marking.
     */
    protected IssueStack mIssueStack;
    protected Bookmark mBookmark;

    // *** VIEWS ***
    // Based on tags views are sorted to corresponding lists

    // General (are shown on any state)
    protected List<ImageView> mCover;
    /**
     * Each typed list stays null when no view carries its tag; a view with the tag but of the
     * wrong type is reported through FF and left out.
     */
    protected List<ProgressBar> mDownloadProgressBar;
    protected List<TextView> mProgressText;
    protected List<TextView> mTitleText;
    protected List<TextView> mDateText;
    protected List<TextView> mDownloadSizeText;
    protected List<TextView> mOnDiskSizeText;
    /**
     * These action lists are the very lists stored in mViewsByTag, not copies, and may hold views
     * of any type.
     */
    protected List<View> mStartDownloadBtn;
    protected List<View> mStopDownloadBtn;
    protected List<View> mDeleteMark;
    protected List<View> mUpdateMark;
    protected List<View> mOpenBtn;
    protected List<View> mBuyBtn;
    protected List<TextView> mStackIssuesCount;
    protected List<TextView> mPriceText;
    protected List<TextView> mBookmarkPage;
    protected List<ImageView> mBookmarkTypeIcon;

    // Next data used for internal state control
    protected int mState;


    // ****************************************************************************************************

    /**
     *  Need to be override to return true in order to use large cover images
     * @return - True to use big cover image, false - to use ordinary (small) cover image
     */
    protected boolean loadBigCover() {
        // The result is passed to getCoverUrl in setupCover, so an override changes which cover
        // URL every item loads.
        return false;
    }

    /**
     * For a stack, sums the on-disk size of every issue's directory whatever the state, e.g. 10, 0
     * and 5 MB give 15 MB. For a single issue, reads the directory only in downloaded, partial or
     * update-available states and returns 0 otherwise, which setupOnDiskSize shows as blank text.
     */
    private long calcOnDiskSize(int state) {
        long res = 0;
        if (mIssueStack != null) {
            for (int i=0; i<mIssueStack.getIssues().size(); i++) {
                res += mIssueStack.getIssues().get(i).getDir().getSizeOnDisk();
            }
        } else if (state == STATE_PARTIAL_DOWNLOADED || state == STATE_DOWNLOADED || state == STATE_UPDATE_AVAIL) {
            res = mIssue.getDir().getSizeOnDisk();
        }
        return res;
    }

    protected long getOnDiskSize() {
        return mIssue.getDir().getSizeOnDisk();
    }

    /**
     * The issue's PDF size, which setupDownloadSize formats in megabytes.
     */
    protected long getDownloadSize() {
        return mIssue.getPdfSize();
    }

    /**
     * Chooses among three sources. An image-based bookmark whose data file exists is loaded from
     * that file. With no bookmark, or an image-based one whose file is missing, the issue cover is
     * loaded by URL and version with tmp_cover as placeholder. A text-based bookmark clears the
     * image.
     */
    protected void setupCover(ImageView imgView) {
        File bookmarkBase = null;
        if (mBookmark != null && mBookmark.isImageBased()) {
            bookmarkBase = mBookmark.getDataFile();
        }
        if (bookmarkBase != null && bookmarkBase.exists()) {
            App.get().getImagesPolicy().fromFile(App.get().getCurrentActivity(), bookmarkBase, imgView);
        } else if (mBookmark == null || mBookmark.isImageBased()) { // do not show anything in case of text-based bookmark!
            App.get().getImagesPolicy().loadImage(App.get().getCurrentActivity(), mIssue.getCoverUrl(loadBigCover()),
                    mIssue.getCoverVersion(), imgView, R.drawable.tmp_cover);
        } else {
            imgView.setImageBitmap(null);
        }
    }

    /**
     * The value arrives already scaled to this bar's own maximum, because updateState asks the
     * directory for progress against pb.getMax().
     */
    protected void setupProgress(ProgressBar progressBar, int progress) {
        progressBar.setProgress(progress);
    }

    /**
     * updateState passes progress computed against 100, which matches the 100 given here as the
     * total for the percent text.
     */
    protected void setupProgressText(TextView textView, int progress) {
        textView.setText(TextUtils.getPercent(progress, 100));
    }

    protected void setupTitle(TextView textView) {
        textView.setText(mIssue.getName());
    }

    /**
     * Zero size, as for a single issue that is not downloaded, blanks the text instead of showing
     * "0".
     */
    protected void setupOnDiskSize(TextView textView, long size) {
        if (size > 0) {
            textView.setText(TextUtils.formatSizeSmart(size));
        } else {
            textView.setText("");
        }
    }

    /**
     * Inserts the download size, converted to megabytes by TextUtils, into the
     * iivhDownloadSizeFormat string.
     */
    protected void setupDownloadSize(TextView textView) {
        textView.setText(App.get().getString(R.string.iivhDownloadSizeFormat, TextUtils.formatSizeToMB(getDownloadSize())));
    }

    protected void setupDate(TextView dateTextView) {
        dateTextView.setText(mIssue.getReleaseDateFullStr());
    }

    /**
     * A plural resource makes the wording follow the count; updateState passes 1 for anything that
     * is not a stack.
     */
    protected void setupStackIssuesCount(TextView textView, int issuesCount) {
        String res = App.get().getResources().getQuantityString(R.plurals.iivhStackIssuesCountFormat, issuesCount, issuesCount);
        textView.setText(res);
    }

    /**
     * INVISIBLE rather than GONE keeps the row's layout the same with or without a bookmark; the
     * raw page number goes into the bookmarksPageNumberTextFormat pattern.
     */
    protected void setupBookmarkPageText(TextView textView) {
        if (mBookmark == null) {
            textView.setVisibility(View.INVISIBLE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(String.format(App.get().getText(R.string.bookmarksPageNumberTextFormat).toString(), mBookmark.getRawPageNo()));
        }
    }

    protected void setupBookmarkTypeIcon(ImageView imageView) {
        if (mBookmark == null) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Prefers the issue's single-purchase product. Failing that, it sorts the group's available
     * products with the latest subscription period first and takes the first, skipping it if it is
     * a probe subscription. E.g. a sorted [PROBE_ABO, yearly, monthly] gives yearly, while
     * [PROBE_ABO] alone gives null. Collections.sort reorders the list returned by
     * getProductsAvailable itself.
     */
    protected AboProduct getProduct() {
        AboProduct aboProduct = mIssue.getSinglePurchaseProduct();
        if (aboProduct == null) {
            List<AboProduct> products = mIssue.getGroup().getProductsAvailable();
            if (products != null && !products.isEmpty()) {
                // sort products by subscription period, latest on top
                Collections.sort(products, Sort.AboProducts.BY_SUBSCRIPTION_PERIOD_LATEST_ON_TOP);
                aboProduct = products.get(0);
                if (aboProduct.getType() == AboProduct.TYPE.PROBE_ABO) {
                    if (products.size() > 1) {
                        aboProduct = products.get(1);
                    } else {
                        aboProduct = null;
                    }
                }
            }
        }
        return aboProduct;
    }

    /**
     * @param aboProd - nullable param, if not null then price of this product is used
     */
    protected AboProduct setupPrice(TextView textView, AboProduct aboProd) {
        // Returns the product whose price the view shows, or null. updateState stores this product
        // in the view's tag, so a later evAboProductSkuLoadingDone for it can fill in the text.
        AboProduct res = null;
        if (aboProd != null) { // directly passed product, use the price
            res = aboProd;
            textView.setText(aboProd.getPrice());
        } else {
            if (mIssue == null) {
                textView.setText("");
            } else {
                res = getProduct();
                if (res == null) {
                    textView.setText("");
                } else if (res.isFreeIssueProduct()) {
                    textView.setText(R.string.freeIssuePrice);
                } else {
                    // With no SKU loaded yet, the text stays blank and loadPrice is started; the
                    // price appears when uiEvent gets the loading-done event for this product.
                    if (!res.hasLoadedSku()) {
                        textView.setText("");
                        res.loadPrice();
                    } else {
                        textView.setText(res.getPrice());
                    }
                }
            }
        }
        return res;
    }

    /**
     * Empty hook that updateState calls for each buy view on every state change.
     */
    protected void setupBuyButton(final View button) {
    }

    /**
     * Hidden unless an edit mode exists and is on. When visible, the activated flag shows whether
     * em.isMarked reports the stack, or else the issue, as marked.
     */
    protected void setupDeleteMark(View btn) {
        EditMode em = getEditMode();
        if (em == null || !em.isOn()) {
            btn.setVisibility(View.INVISIBLE);
        } else {
            btn.setVisibility(View.VISIBLE);
            btn.setActivated((mIssueStack == null) ? em.isMarked(mIssue) : em.isMarked(mIssueStack));
        }
    }

    /**
     * Called only while the state is STATE_UPDATE_AVAIL, from updateState and on network status
     * events, so the mark follows connectivity.
     */
    protected void setupUpdateMark(View btn) {
        if (App.get().getNetworkPolicy().hasNetworkForDownload()) {
            setViewVisibility(btn, true);
        } else {
            // no internet, cannot update
            setViewVisibility(btn, false);
        }
    }

    /**
     * Rebinds a possibly recycled holder to a plain issue and clears any stack or bookmark. When a
     * newer version exists, that version is shown and flagged as an update. mState is reset to
     * undefined so updateState sees a change and refills every view instead of keeping the
     * previous item's content.
     */
    public void setup(Issue issue) {
        mIssue = issue;
        mIssueStack = null;
        mBookmark = null;

        Issue updated = mIssue.getUpdatedIssue();
        if (updated != null) {
            mIssue = updated;
            mIsUpdateAvailable = true;
        } else {
            mIsUpdateAvailable = false;
        }

        mState = STATE_UNDEFINED;
        // Directory updates are registered once an issue is bound; uiEvent keeps only those
        // matching mIssue.
        EV.register("evIssueDirUpdate", this);
        // determineState treats a null directory as downloadable.
        updateState(mIssue, mIssue.getDir());
    }

    /**
     * Shows the stack through its cover issue. No update substitution is done here, so a
     * downloaded cover maps to STATE_DOWNLOADED.
     */
    public void setup(IssueStack stack) {
        mIssue = stack.getCoverIssue();

        mIssueStack = stack;
        mBookmark = null;
        mIsUpdateAvailable = false;

        mState = STATE_UNDEFINED;
        EV.register("evIssueDirUpdate", this);
        updateState(mIssue, mIssue.getDir());
    }

    /**
     * Shows the bookmarked issue. mBookmark then changes the cover source, page text, type icon,
     * open action and delete marking.
     */
    public void setup(Bookmark bookmark) {
        mBookmark = bookmark;
        mIssue = bookmark.getIssue();

        mIssueStack = null;
        mIsUpdateAvailable = false;

        mState = STATE_UNDEFINED;
        EV.register("evIssueDirUpdate", this);
        updateState(mIssue, mIssue.getDir());
    }

    /**
     * Callers treat a null result the same as edit mode being off.
     */
    protected EditMode getEditMode() {
        return (mFragment == null) ? null : mFragment.getEditMode();
    }

    /**
     * Maps access and directory status to a STATE_* value. Missing access, or a null issue, wins
     * over any directory status, and a null directory counts as downloadable. Otherwise the status
     * codes 0 to 4 map to the cases below, and any other code triggers an FF assertion and gives
     * STATE_UNDEFINED.
     */
    protected int determineState(Issue issue, IssueDir dir) {
        int state;
        if (issue == null || !issue.hasAccess()) {
            state = STATE_NO_ACCESS;
        } else {
            if (dir == null) {
                state = STATE_DOWNLOADABLE;
            } else {
                switch (dir.getStatus()) {
                    case 0: {
                        state = STATE_DOWNLOADABLE;
                        break;
                    }
                    case 2: {
                        state = STATE_DOWNLOAD_QUEUED;
                        break;
                    }
                    case 1: {
                        state = STATE_DOWNLOADING;
                        break;
                    }
                    case 3: {
                        // The same directory status gives STATE_UPDATE_AVAIL when the shown issue
                        // replaced an older one, as set by setup(Issue) or by a removed-directory
                        // event.
                        if (mIsUpdateAvailable) {
                            state = STATE_UPDATE_AVAIL;
                        } else {
                            state = STATE_DOWNLOADED;
                        }
                        break;
                    }
                    case 4: {
                        state = STATE_PARTIAL_DOWNLOADED;
                        break;
                    }
                    default: {
                        // Falling back to STATE_UNDEFINED makes updateState look up the stateAny
                        // list of views.
                        FF.assertTrue(false);
                        state = STATE_UNDEFINED;
                        break;
                    }
                }
            }
        }

        return state;
    }

    /**
     * Everything except progress is refreshed only when the computed state differs from mState;
     * setup forces this by resetting mState. Progress bars and progress text are refreshed on
     * every call, so repeated directory events move them without a state change.
     */
    private void updateState(Issue issue, IssueDir dir) {
        int newState = determineState(issue, dir);
        if (mState != newState) {
            // Views listed under the new state's tag. This is null when the layout has no view for
            // that state, and then every state-dependent view is hidden.
            List<View> stateViews = mViewsByTag.get(ITEM_STATES[newState]);
            for (int i=0; i<mStateDependentViews.size(); i++) {
                boolean visible = false;
                View v = mStateDependentViews.get(i);
                if (stateViews != null) {
                    // Compares by identity, because the same View object sits in both lists.
                    for (int j = 0; j < stateViews.size(); j++) {
                        if (stateViews.get(j) == v) {
                            visible = true;
                            break;
                        }
                    }
                }
                // E.g. a view tagged "openBtn,stateDownloaded,stateUpdateAvail" is visible in
                // states 5 and 7 and invisible in every other state.
                setViewVisibility(v, visible);
            }

            // invisible views should be recreated also, for example cover, because that could be different
            if (mCover != null) {
                for (int i = 0; i < mCover.size(); i++) {
                    if (mCover.get(i).getVisibility() == View.VISIBLE) {
                        setupCover(mCover.get(i));
                    } else {
                        // Clearing a hidden cover drops the image a recycled holder still shows
                        // from its previous item.
                        mCover.get(i).setImageBitmap(null);
                    }
                }
            }

            // This and the next blocks fill text views only when they are visible in the new
            // state; hidden ones keep their old text until a later state change shows them.
            if (mTitleText != null) {
                for (int i=0; i<mTitleText.size(); i++) {
                    if (mTitleText.get(i).getVisibility() == View.VISIBLE) {
                        setupTitle(mTitleText.get(i));
                    }
                }
            }
            if (mDateText != null) {
                for (int i=0; i<mDateText.size(); i++) {
                    if (mDateText.get(i).getVisibility() == View.VISIBLE) {
                        setupDate(mDateText.get(i));
                    }
                }
            }
            if (mDownloadSizeText != null) {
                for (int i=0; i<mDownloadSizeText.size(); i++) {
                    if (mDownloadSizeText.get(i).getVisibility() == View.VISIBLE) {
                        setupDownloadSize(mDownloadSizeText.get(i));
                    }
                }
            }
            if (mOnDiskSizeText != null) {
                for (int i=0; i<mOnDiskSizeText.size(); i++) {
                    if (mOnDiskSizeText.get(i).getVisibility() == View.VISIBLE) {
                        // Gets the new state as an argument, because mState still holds the old
                        // state until the end of this method.
                        setupOnDiskSize(mOnDiskSizeText.get(i), calcOnDiskSize(newState));
                    }
                }
            }
            if (mStackIssuesCount != null) {
                for (int i=0; i<mStackIssuesCount.size(); i++) {
                    if (mStackIssuesCount.get(i).getVisibility() == View.VISIBLE) {
                        TextView tv = mStackIssuesCount.get(i);
                        // A single issue or a bookmark counts as 1.
                        setupStackIssuesCount(tv, (mIssueStack == null) ? 1 : mIssueStack.getIssues().size());
                    }
                }
            }

            if (mPriceText != null) {
                for (int i=0; i<mPriceText.size(); i++) {
                    TextView tv = mPriceText.get(i);
                    // The tag is cleared first, so a hidden or blank price view cannot match a
                    // later SKU event for a product from the previous binding.
                    tv.setTag(R.id.iivh_AboProduct_tag, null);
                    if (tv.getVisibility() == View.VISIBLE) {
                        // The returned product, possibly null, becomes the key that uiEvent
                        // compares by identity when the SKU finishes loading.
                        AboProduct ap = setupPrice(tv, null);
                        tv.setTag(R.id.iivh_AboProduct_tag, ap);
                    }
                }
            }// no else needed here!

            if (mDeleteMark != null) {
                for (int i=0; i<mDeleteMark.size(); i++) {
                    // Delete marks, bookmark views and buy buttons are set up whatever their
                    // visibility, because the delete-mark and bookmark setup methods set
                    // visibility themselves.
                    setupDeleteMark(mDeleteMark.get(i));
                }
            }// no else needed here!

            if (mUpdateMark != null) {
                for (int i=0; i<mUpdateMark.size(); i++) {
                    // Outside STATE_UPDATE_AVAIL the mark is always hidden; inside it, visibility
                    // also depends on the network.
                    if (newState == STATE_UPDATE_AVAIL) {
                        setupUpdateMark(mUpdateMark.get(i));
                    } else {
                        setViewVisibility(mUpdateMark.get(i), false);
                    }
                }
            }// no else needed here!

            if (mBookmarkTypeIcon != null) {
                for (int i=0; i<mBookmarkTypeIcon.size(); i++) {
                    setupBookmarkTypeIcon(mBookmarkTypeIcon.get(i));
                }
            }// no else needed here!

            if (mBookmarkPage != null) {
                for (int i=0; i<mBookmarkPage.size(); i++) {
                    setupBookmarkPageText(mBookmarkPage.get(i));
                }
            }// no else needed here!

            if (mBuyBtn != null) {
                for (int i=0; i<mBuyBtn.size(); i++) {
                    setupBuyButton(mBuyBtn.get(i));
                }
            }// no else needed here!
        }

        // Runs on every call, using the directory passed in from setup or from the dir-update
        // event.
        if (mDownloadProgressBar != null) {
            for (int i = 0; i < mDownloadProgressBar.size(); i++) {
                ProgressBar pb = mDownloadProgressBar.get(i);
                if (pb.getVisibility() == View.VISIBLE) {
                    setupProgress(pb, dir.getDownloadProgress(pb.getMax()));
                }
            }
        }
        if (mProgressText != null) {
            for (int i = 0; i < mProgressText.size(); i++) {
                TextView tv = mProgressText.get(i);
                if (tv.getVisibility() == View.VISIBLE) {
                    setupProgressText(tv, dir.getDownloadProgress(100));
                }
            }
        }

        // Stored only after the refresh; the next call refreshes the state views only if its
        // computed state differs from this one.
        mState = newState;
    }

    /**
     * Switches only between VISIBLE and INVISIBLE, never GONE, so the row's layout size never
     * changes. setVisibility is skipped when the view already has the target value.
     */
    protected void setViewVisibility(View v, boolean visible) {
        if (visible) {
            if (v.getVisibility() != View.VISIBLE) {
                v.setVisibility(View.VISIBLE);
            }
        } else {
            if (v.getVisibility() != View.INVISIBLE) {
                v.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * Processing all views depending of their tags, starting from root
     * Recursive method
     * @param child  - current working child
     */
    protected void processChildView(View child) {
        // Visits the root and then every descendant depth-first. A tag that is not a String, or is
        // empty, makes the view an any-state view filed only under stateAny. A tag naming a state,
        // like "cover,stateDownloaded", puts the view in mStateDependentViews. A tag naming none,
        // like "title", also files the view under stateAny. Every raw tag element is then filed in
        // mViewsByTag.
        Object tagObj = child.getTag();
        String[] tags = null;
        if (tagObj instanceof String){
            tags = ((String) tagObj).split(TAG_SEPARATOR);
        }
        // Splitting an empty string yields one empty element, which is treated the same as having
        // no tag.
        if (tags == null || (tags.length == 1 && tags[0].length() == 0)) {
            tags = new String[]{ TAG_STATE_ANY };
        } else {
            // search for state names and remember those
            boolean found = false;
            for (int i=0; i<tags.length; i++) {
                String tag = tags[i].trim();
                for (int j=0; j<ITEM_STATES.length; j++) {
                    // The match is trimmed and case-insensitive, but filing below uses the raw
                    // element, so updateState finds a view by state only if its tag is written
                    // exactly like the constant.
                    if (tag.equalsIgnoreCase(ITEM_STATES[j])) {
                        found = true;
                        break;
                    }
                }
            }
            if (found) {
                mStateDependentViews.add(child);
            } else {
                addToViewsByTag(TAG_STATE_ANY, child);
            }
        }

        for (int i=0; i<tags.length; i++) {
            addToViewsByTag(tags[i], child);
        }

        // Recurses into container children so that nested views are found too.
        if (child instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) child;
            for (int i=0; i < vg.getChildCount(); i++){
                processChildView(vg.getChildAt(i));
            }
        }
    }

    /**
     * The list is created on first use, so a tag maps either to a non-empty list or to nothing. A
     * view carrying the same tag twice is filed twice.
     */
    private void addToViewsByTag(String tag, View view) {
        List<View> list = mViewsByTag.get(tag);
        if (list == null) {
            list = new ArrayList<View>();
            mViewsByTag.put(tag, list);
        }
        list.add(view);
    }

    /**
     * Builds every view list once per holder, and the setup methods reuse them for each bound
     * item. The events registered here do not depend on which issue is bound.
     */
    public IssueItemViewHolder(View itemView, P4PBaseMyIssuesFragment fragment) {
        super(itemView);

        mFragment = fragment;

        // Register for events not bound to a particular issue
        EV.register("evAboProductSkuLoadingDone", this);
        EV.register("evEditModeStateChanged", this);
        EV.register("evNetworkMonitorStatusUpdate", this);

        mViewsByTag = new HashMap<String, List<View>>();
        mStateDependentViews = new ArrayList<View>();
        // Must run before the typed lists below, because they are read from mViewsByTag.
        processChildView(itemView);

        // General (are shown on any state)
        List<View> views = mViewsByTag.get(TAG_COVER_IMAGE_VIEW);
        if (views != null) {
            // A view with this tag that is not an ImageView triggers an FF assertion and is
            // skipped; the same pattern repeats for each typed list below.
            mCover = new ArrayList<ImageView>(views.size());
            for (int i=0; i<views.size(); i++) {
                if (views.get(i) instanceof ImageView) {
                    mCover.add((ImageView) views.get(i));
                } else {
                    FF.assertionFailed("Not an ImageView with tag " + TAG_COVER_IMAGE_VIEW);
                }
            }
        }
        views = mViewsByTag.get(TAG_PROGRESS_BAR);
        if (views != null) {
            mDownloadProgressBar = new ArrayList<ProgressBar>(views.size());
            for (int i=0; i<views.size(); i++) {
                if (views.get(i) instanceof ProgressBar) {
                    mDownloadProgressBar.add((ProgressBar) views.get(i));
                } else {
                    FF.assertionFailed("Not a ProgressBar with tag " + TAG_PROGRESS_BAR);
                }
            }
        }
        views = mViewsByTag.get(TAG_PROGRESS_TEXT);
        if (views != null) {
            mProgressText = new ArrayList<TextView>(views.size());
            for (int i=0; i<views.size(); i++) {
                if (views.get(i) instanceof TextView) {
                    mProgressText.add((TextView) views.get(i));
                } else {
                    FF.assertionFailed("Not a TextView with tag " + TAG_PROGRESS_TEXT);
                }
            }
        }

        views = mViewsByTag.get(TAG_TITLE);
        if (views != null) {
            mTitleText = new ArrayList<TextView>(views.size());
            for (int i=0; i<views.size(); i++) {
                if (views.get(i) instanceof TextView) {
                    mTitleText.add((TextView) views.get(i));
                } else {
                    FF.assertionFailed("Not a TextView with tag " + TAG_TITLE);
                }
            }
        }

        views = mViewsByTag.get(TAG_DATE);
        if (views != null) {
            mDateText = new ArrayList<TextView>(views.size());
            for (int i=0; i<views.size(); i++) {
                if (views.get(i) instanceof TextView) {
                    mDateText.add((TextView) views.get(i));
                } else {
                    FF.assertionFailed("Not a TextView with tag " + TAG_DATE);
                }
            }
        }

        views = mViewsByTag.get(TAG_DOWNLOAD_SIZE);
        if (views != null) {
            mDownloadSizeText = new ArrayList<TextView>(views.size());
            for (int i=0; i<views.size(); i++) {
                if (views.get(i) instanceof TextView) {
                    mDownloadSizeText.add((TextView) views.get(i));
                } else {
                    FF.assertionFailed("Not a TextView with tag " + TAG_DOWNLOAD_SIZE);
                }
            }
        }

        views = mViewsByTag.get(TAG_ON_DISK_SIZE);
        if (views != null) {
            mOnDiskSizeText = new ArrayList<TextView>(views.size());
            for (int i=0; i<views.size(); i++) {
                if (views.get(i) instanceof TextView) {
                    mOnDiskSizeText.add((TextView) views.get(i));
                } else {
                    FF.assertionFailed("Not a TextView with tag " + TAG_ON_DISK_SIZE);
                }
            }
        }

        // Only clickable views get the listener, but onClick compares the tapped view against
        // every view in the list.
        mStartDownloadBtn = mViewsByTag.get(TAG_DOWNLOAD_START_BTN);
        if (mStartDownloadBtn != null) {
            for (int i=0; i<mStartDownloadBtn.size(); i++) {
                if (mStartDownloadBtn.get(i).isClickable()) {
                    mStartDownloadBtn.get(i).setOnClickListener(this);
                }
            }
        }

        mStopDownloadBtn = mViewsByTag.get(TAG_DOWNLOAD_STOP_BTN);
        if (mStopDownloadBtn != null) {
            for (int i=0; i<mStopDownloadBtn.size(); i++) {
                if (mStopDownloadBtn.get(i).isClickable()) {
                    mStopDownloadBtn.get(i).setOnClickListener(this);
                }
            }
        }

        mDeleteMark = mViewsByTag.get(TAG_DELETE_MARK);
        if (mDeleteMark != null) {
            for (int i=0; i<mDeleteMark.size(); i++) {
                if (mDeleteMark.get(i).isClickable()) {
                    mDeleteMark.get(i).setOnClickListener(this);
                }
            }
        }

        mUpdateMark = mViewsByTag.get(TAG_UPDATE_MARK);
        if (mUpdateMark != null) {
            for (int i=0; i<mUpdateMark.size(); i++) {
                if (mUpdateMark.get(i).isClickable()) {
                    mUpdateMark.get(i).setOnClickListener(this);
                }
            }
        }

        mOpenBtn = mViewsByTag.get(TAG_OPEN_BTN);
        if (mOpenBtn != null) {
            for (int i=0; i<mOpenBtn.size(); i++) {
                if (mOpenBtn.get(i).isClickable()) {
                    mOpenBtn.get(i).setOnClickListener(this);
                }
            }
        }

        mBuyBtn = mViewsByTag.get(TAG_BUY_BTN);
        if (mBuyBtn != null) {
            for (int i=0; i<mBuyBtn.size(); i++) {
                if (mBuyBtn.get(i).isClickable()) {
                    mBuyBtn.get(i).setOnClickListener(this);
                }
            }
        }

        views = mViewsByTag.get(TAG_STACK_ISSUES_COUNT);
        if (views != null) {
            mStackIssuesCount = new ArrayList<TextView>(views.size());
            for (int i=0; i<views.size(); i++) {
                if (views.get(i) instanceof TextView) {
                    mStackIssuesCount.add((TextView) views.get(i));
                } else {
                    FF.assertionFailed("Not a TextView with tag " + TAG_STACK_ISSUES_COUNT);
                }
            }
        }

        views = mViewsByTag.get(TAG_PRICE);
        if (views != null) {
            mPriceText = new ArrayList<TextView>(views.size());
            for (int i=0; i<views.size(); i++) {
                if (views.get(i) instanceof TextView) {
                    mPriceText.add((TextView) views.get(i));
                } else {
                    FF.assertionFailed("Not a TextView with tag " + TAG_PRICE);
                }
            }
        }

        views = mViewsByTag.get(TAG_BOOKMARK_PAGE);
        if (views != null) {
            mBookmarkPage = new ArrayList<TextView>(views.size());
            for (int i=0; i<views.size(); i++) {
                if (views.get(i) instanceof TextView) {
                    mBookmarkPage.add((TextView) views.get(i));
                } else {
                    FF.assertionFailed("Not a TextView with tag " + TAG_BOOKMARK_PAGE);
                }
            }
        }

        views = mViewsByTag.get(TAG_BOOKMARK_TYPE_ICON);
        if (views != null) {
            mBookmarkTypeIcon = new ArrayList<ImageView>(views.size());
            for (int i=0; i<views.size(); i++) {
                if (views.get(i) instanceof ImageView) {
                    mBookmarkTypeIcon.add((ImageView) views.get(i));
                } else {
                    FF.assertionFailed("Not an ImageView with tag " + TAG_BOOKMARK_TYPE_ICON);
                }
            }
        }

    }

    /**
     * Returns false without acting when there is no fragment or it refuses UI events. Otherwise
     * returns true, whether or not the event concerned this holder.
     */
    @Override
    public boolean uiEvent(String event, Object data) {
        if (mFragment == null || !mFragment.canHandleUIEvent()) {
            return false;
        } else if (event.equals("evIssueDirUpdate") && data.equals(mIssue)) {
            IssueDirEvent ev = (IssueDirEvent) data;
            IssueDir dir = ev.getDir();
            // When the directory was removed and a newer issue exists, the holder switches to that
            // issue and its directory. The update flag then maps its downloaded status to
            // STATE_UPDATE_AVAIL.
            if (ev.isRemoved()) {
                Issue updated = mIssue.getUpdatedIssue();
                if (updated != null) {
                    mIssue = updated;
                    dir = mIssue.getDir();
                    mIsUpdateAvailable = true;
                } else {
                    mIsUpdateAvailable = false;
                }
            }
            updateState(mIssue, dir);
        } else if (event.equals("evAboProductSkuLoadingDone")) {
            if (mPriceText != null) {
                for (int i = 0; i < mPriceText.size(); i++) {
                    TextView tv = mPriceText.get(i);
                    Object obj = tv.getTag(R.id.iivh_AboProduct_tag);
                    // The identity check against the product stored by updateState picks only the
                    // price views that are waiting for this product.
                    if (obj != null && obj == data) { // yes this is our TextView
                        setupPrice(tv, (AboProduct) data);
                    }
                }
            }
        } else if (data == getEditMode() && event.equals("evEditModeStateChanged")) {
            // Reached only when the event's data is this fragment's edit mode; only the delete
            // marks are refreshed.
            if (mDeleteMark != null) {
                for (int i=0; i<mDeleteMark.size(); i++) {
                    setupDeleteMark(mDeleteMark.get(i));
                }
            }
        } else if (mState == STATE_UPDATE_AVAIL && event.equals("evNetworkMonitorStatusUpdate")) {
            // Network changes matter here only while an update is offered, because only then does
            // the update mark depend on connectivity.
            if (mUpdateMark != null) {
                for (int i = 0; i < mUpdateMark.size(); i++) {
                    setupUpdateMark(mUpdateMark.get(i));
                }
            }
        }
        return true;
    }

    @Override
    public void onClick(View view)  {
        // Checks start, open, buy, stop, delete and update in that order, and the first match
        // returns. A view carrying several action tags therefore triggers at most one action, and
        // only in a state that allows it.
        if (mStartDownloadBtn != null && (mState == STATE_DOWNLOADABLE || mState == STATE_PARTIAL_DOWNLOADED)) {
            for (int i = 0; i < mStartDownloadBtn.size(); i++) {
                if (mStartDownloadBtn.get(i) == view) {
                    onStartDownloadBtnClick(view);
                    return;
                }
            }
        }

        if (mOpenBtn != null) {
            // A single issue or a bookmark opens only when downloaded or update-available; a stack
            // opens in any state through onOpenStackBtnClick.
            if (mIssueStack == null && (mState == STATE_DOWNLOADED || mState == STATE_UPDATE_AVAIL)) {
                for (int i=0; i<mOpenBtn.size(); i++) {
                    if (mOpenBtn.get(i) == view) {
                        onOpenBtnClick(view);
                        return;
                    }
                }
            } else if (mIssueStack != null) {
                for (int i=0; i<mOpenBtn.size(); i++) {
                    if (mOpenBtn.get(i) == view) {
                        onOpenStackBtnClick(view, mIssueStack);
                        return;
                    }
                }
            }
        }

        if (mBuyBtn != null && mState == STATE_NO_ACCESS) {
            for (int i=0; i<mBuyBtn.size(); i++) {
                if (mBuyBtn.get(i) == view) {
                    onBuyBtnClick(view);
                    return;
                }
            }
        }

        if (mStopDownloadBtn != null && (mState == STATE_DOWNLOAD_QUEUED || mState == STATE_DOWNLOADING)) {
            for (int i=0; i<mStopDownloadBtn.size(); i++) {
                if (mStopDownloadBtn.get(i) == view) {
                    onStopDownloadBtnClick(view);
                    return;
                }
            }
        }

        // Delete and update marks respond in any state; updateState's visibility settings decide
        // when they can be tapped, since invisible views get no clicks.
        if (mDeleteMark != null) {
            for (int i=0; i<mDeleteMark.size(); i++) {
                if (mDeleteMark.get(i) == view) {
                    onDeleteMarkClick(view);
                    return;
                }
            }
        }

        if (mUpdateMark != null) {
            for (int i=0; i<mUpdateMark.size(); i++) {
                if (mUpdateMark.get(i) == view) {
                    onUpdateMarkClick(view);
                    return;
                }
            }
        }
    }

    protected void onStartDownloadBtnClick(View triggerView) {
        // Passes this holder to the action policy along with the issue.
        App.get().getIssueActionPolicy().downloadIssue(mIssue, this);
    }

    protected void onStopDownloadBtnClick(View triggerView) {
        // Acts on the issue's directory directly.
        mIssue.getDir().stopDownload();
    }

    /**
     * Marks the bookmark if one is bound, else the stack, else the issue. mFragment is
     * dereferenced here; setupDeleteMark shows the mark only when it has an edit mode that is on.
     */
    protected void onDeleteMarkClick(View triggerView)  {
        if (mBookmark != null) {
            mFragment.getEditMode().markToBeRemoved(mBookmark);
        } else if (mIssueStack != null) {
            mFragment.getEditMode().markToBeRemoved(mIssueStack);
        } else {
            mFragment.getEditMode().markToBeRemoved(mIssue);
        }
    }

    /**
     * A bookmark opens through openBookmark, anything else through openIssue. Any Throwable from
     * the policy is caught and ignored, so a failed open leaves the view unchanged.
     */
    protected void onOpenBtnClick(View triggerView)  {
        try {
            if (mBookmark != null) {
                App.get().getIssueActionPolicy().openBookmark(mBookmark, this);
            } else {
                // Open issue
                App.get().getIssueActionPolicy().openIssue(mIssue, this);
            }
        } catch (Throwable t) {
            // never mind
        }
    }

    /**
     * Empty hook that onClick calls for a tapped open view while a stack is bound.
     */
    protected void onOpenStackBtnClick(View triggerView, IssueStack stack) {
    }

    protected void onBuyBtnClick(View triggerView)  {
        try {
            // Uses the same product choice as the price text, through getProduct, which may be
            // null; any Throwable is caught and ignored.
            App.get().getIssueActionPolicy().buyIssue(App.get().getCurrentActivity(), mIssue, getProduct(), this, null);
        } catch (Throwable t) {
            // never mind
        }
    }

    protected void onUpdateMarkClick(View triggerView) {
        // Passes the shown issue, which is the updated one when an update was found, together with
        // this holder.
        App.get().getIssueActionPolicy().updatedIssueClick(mIssue, this);
    }

}
