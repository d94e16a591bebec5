/*
 * Shows pages of HTML content in WebViews inside a ViewPager, recycling released views through a
 * queue and tracking the views on screen together with their page index. attach must run first: it
 * stores the pager, installs this adapter and its page listener, and picks the starting item. In
 * looped mode the page set repeats LOOP_COUNT times and the pager starts at repetition LOOP_START,
 * while onPageSelected and onPageScrolled jump back from the ends or fire loop hooks at the edges
 * of that starting repetition. Subclasses load content through loadContentToView, and a shared
 * touch listener turns taps on a WebView into onWebViewClick calls.
 */
package com.obnomex.html;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

public abstract class WebViewBasePagerAdapter extends PagerAdapter implements HtmlPagerAdapter {
    /**
     * destroyItem loads this URL into a released WebView so its old content is cleared before the
     * view goes back into the cache.
     */
    public static final String EMPTY_PAGE_LOADED_URL = "about:blank";
    private static final String TAG = "WebViewBasePagerAdapter";
    /**
     * Repetition the looped pager starts in; for example, with 3 pages, initial index 1 becomes
     * item 1 + 3 * 50 = 151 out of 300.
     */
    private static final int LOOP_START = 50;
    private static final int LOOP_COUNT = 100;
    private static final boolean DBG = false;
    private boolean mLooped;
    protected ViewPager mPager;
    /**
     * Views released by destroyItem, taken first-in first-out by instantiateItem before any new
     * view is created.
     */
    protected Queue<View> mViewCache = new LinkedList<View>();
    /**
     * Views now held by the pager, each with its page index; entries match by view identity, and
     * every access is synchronized on the adapter.
     */
    protected Set<VisibleView> mVisibleViews = new HashSet<VisibleView>();
    /**
     * Current view saved by dettach; destroyItem neither caches nor resets it, so instantiateItem
     * can re-add it unchanged, scroll position included, when its position comes back.
     */
    protected VisibleView mOnDetachedView;
    protected VisibleView mCurrView;

    protected boolean mRetainWebViewScrollIfPossible = true;
    protected int mAttachRequestedPosition = -1;
    protected boolean mAttachRequestedPositionAchieved = false;
    private HtmlInterface mHtmlInterface;
    /**
     * Latch so each loop hook fires once per edge crossing during scrolling; it is set again once
     * the offset passes 0.8 forward or 0.2 backward.
     */
    private boolean mFireScrollLoop = true;
    /**
     * Offset from the previous onPageScrolled call, used to infer swipe direction; a value of 0
     * gives no direction.
     */
    private float mPrevScrollOffset = 0f;

    private ClickOnTouchListener mWebViewClickOnTouchListener;

    public WebViewBasePagerAdapter(HtmlInterface mHtmlInterface, boolean looped) {
        super();
        this.mLooped = looped;
        this.mHtmlInterface = mHtmlInterface;
    }

    /**
     * Returns the view itself if it is a WebView, otherwise searches direct children before going
     * down into nested groups in order, so a WebView at a shallower level wins; returns null when
     * none is found.
     */
    public static WebView findWebView(View parent) {
        if (parent instanceof WebView) {
            return (WebView) parent;
        }
        if (parent instanceof ViewGroup) {
            ViewGroup container = (ViewGroup) parent;
            for (int i = 0; i < container.getChildCount(); i++) {
                View childView = container.getChildAt(i);
                if (childView instanceof WebView) {
                    WebView webView = (WebView) childView;
                    return webView;
                }
            }
            for (int i = 0; i < container.getChildCount(); i++) {
                View childView = container.getChildAt(i);
                if (childView instanceof ViewGroup) {
                    WebView webView = findWebView(childView);
                    if (webView != null) {
                        return webView;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns right after the remove so the for-each loop never advances over the changed set,
     * which would throw ConcurrentModificationException.
     */
    private boolean removeVisibleView(View view) {
        synchronized (this) {
            for (VisibleView vv : mVisibleViews) {
                if (vv.getView().equals(view)) {
                    mVisibleViews.remove(vv);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Updates the index of the entry holding this view, or adds a new entry; the entry is returned
     * so setPrimaryItem can keep it as the current view.
     */
    private VisibleView updateVisibleView(View view, int pageIdx) {
        synchronized (this) {
            for (VisibleView vv : mVisibleViews) {
                if (vv.getView().equals(view)) {
                    if (pageIdx != vv.getPageIdx()) {
                        vv.updatePageIdx(pageIdx);
                    }
                    return vv;
                }
            }
            VisibleView vv = new VisibleView(view, pageIdx);
            mVisibleViews.add(vv);
            return vv;
        }
    }

    @Override
    public final void attach(ViewPager pager, int initialPageIdx) {
        mPager = pager;
        mAttachRequestedPosition = initialPageIdx;
        mAttachRequestedPositionAchieved = false;
        // When the pager's previous adapter was also its page listener, it is unregistered so only
        // this adapter gets page callbacks.
        if (mPager.getAdapter() instanceof ViewPager.OnPageChangeListener) {
            mPager.removeOnPageChangeListener((ViewPager.OnPageChangeListener) mPager
                    .getAdapter());
        }
        mPager.setAdapter(this);
        mPager.addOnPageChangeListener(this);
        // With a single item there is nothing to offset or swipe to, so the pager stays at item 0.
        if (getCount() > 1) {
            mPager.setCurrentItem(
                    mLooped ? initialPageIdx + getPageCount()
                            * LOOP_START : initialPageIdx);
        }
    }

    /**
     * One listener is shared by every WebView and built on first use; its field initializer needs
     * the reader activity from the HtmlInterface at that moment.
     */
    protected void attachWebViewClickOnTouchListener(WebView webView) {
        if(mWebViewClickOnTouchListener ==null) {
            mWebViewClickOnTouchListener = new ClickOnTouchListener();
        }
        webView.setOnTouchListener(mWebViewClickOnTouchListener);
    }

    @Override
    public boolean bookmarksEnabled(int position) {
        return false;
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected View createAndConfigureView(ViewGroup container) {
        WebView result = new WebView(container.getContext());
        result.getSettings().setJavaScriptEnabled(true);
        result.getSettings().setAllowFileAccess(true);
        return result;
    }

    /**
     * Recycled views receive these params so they fill the pager again and are never treated as
     * decor.
     */
    protected ViewPager.LayoutParams createBlankLayoutParams() {
        ViewPager.LayoutParams params = new ViewPager.LayoutParams();
        params.width = ViewPager.LayoutParams.MATCH_PARENT;
        params.height = ViewPager.LayoutParams.MATCH_PARENT;
        params.isDecor = false;
        params.gravity = Gravity.CENTER;
        return params;
    }

    @Override
    public boolean decFontSize() {
        return false;
    }

    @Override
    public void destroyCache() {
        try {
            for (View v : mViewCache) {
                WebView webView = findWebView(v);
                if (webView != null) {
                    webView.stopLoading();
                    webView.onPause();
                    webView.destroy();
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void destroyCustomItem(ViewGroup container, int position, Object object) {
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        // Custom items are matched by page index, the position taken modulo the page count, so
        // every repetition of a looped page gets the same decision.
        if (isCustomItem(view, position % getPageCount())) {
            destroyCustomItem(container, position % getPageCount(), object);
            return;
        }
        container.removeView(view);
        // The view kept by dettach is detached but not reset, so instantiateItem can restore it as
        // it was.
        if (mOnDetachedView != null && mOnDetachedView.getView() == view) {
            return; // on detached view
        } else {
            removeVisibleView(view);
            WebView webView = findWebView(view);
            if (webView != null) {
                webView.stopLoading();
                webView.loadUrl(EMPTY_PAGE_LOADED_URL);
            }
            view.destroyDrawingCache();
            // Layout, translation and alpha are reset so an animation or transform applied to the
            // old page does not carry over to the next page shown in this view.
            view.setLayoutParams(createBlankLayoutParams());
            view.setTranslationX(0);
            view.setTranslationY(0);
            view.setTranslationZ(0);
            view.setAlpha(1f);
            mViewCache.offer(view);
        }
    }

    @Override
    public void dettach(ViewPager pager) {
        if (mRetainWebViewScrollIfPossible) {
            mOnDetachedView = mCurrView;
        }
    }

    @Override
    public boolean fontSizeAdjustEnabled(int position) {
        return false;
    }

    @Override
    public final int getCount() {
        // With 3 pages in looped mode the pager sees 300 items; a single page is not repeated, so
        // no swiping happens.
        if (mLooped) {
            // looped mode repeats the pages LOOP_COUNT times so the user can swipe in both directions
            if (getPageCount() > 1) {
                return getPageCount() * LOOP_COUNT;
            } else {
                return getPageCount();
            }
        } else {
            return getPageCount();
        }
    }

    @Override
    public int getCurrPageIdx() {
        // Maps a pager item to a page index, e.g. item 151 with 3 pages gives 1; mPager is only
        // set by attach.
        return mPager.getCurrentItem() % getPageCount();
    }

    public View getCurrentView() {
        return mCurrView != null ? VisibleView.viewOf(mCurrView) : null;
    }

    @Override
    public int getFontSizeAdjustCurrLvl() {
        return 0;
    }

    @Override
    public int getFontSizeAdjustLvlCount() {
        return 0;
    }

    @Override
    public HtmlInterface getHtmlInterface() {
        return mHtmlInterface;
    }

    @Override
    public String getSpeechTextData(int index) {
        return null;
    }

    @Override
    public boolean incFontSize() {
        return false;
    }

    public Object instantiateCustomItem(ViewGroup container, int position) {
        View customView = new View(container.getContext());
        return customView;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        View view = null;
        if (isCustomItem(null, position % getPageCount())) {
            Object customItem = instantiateCustomItem(container, position % getPageCount());
            return customItem;
        }
        if (mOnDetachedView != null
                && VisibleView.pageIdxOf(mOnDetachedView) == position) {
            view = mOnDetachedView.getView();
            container.addView(view, 0);
            mOnDetachedView = null;
            return view;
        } else {
            if (mLooped) {
                // A looped adapter with fewer than two items always builds a fresh view instead of
                // taking one from the cache.
                if (getCount() < 2) {
                    view = createAndConfigureView(container);
                    container.addView(view, 0);
                    loadContentToView(view, position);
                    updateVisibleView(view, position);
                    return view;
                } else {
                    if (mViewCache.size() > 0) {
                        view = mViewCache.poll();
                        // A recycled view had its layout params replaced in destroyItem, so a new
                        // layout pass is requested.
                        view.requestLayout();
                    }
                    if (view != null) {
                        container.addView(view, 0);
                    } else {
                        view = createAndConfigureView(container);
                        container.addView(view, 0);
                    }
                }
            } else {
                if (mViewCache.size() > 0) {
                    view = mViewCache.poll();
                } else {
                    view = createAndConfigureView(container);
                }
                container.addView(view, 0);
                loadContentToView(view, position);

                // Redraws the view once its new content is set, since a recycled WebView may still
                // show its old frame.
                view.postInvalidate();
                updateVisibleView(view, position);
                return view;
            }

        }

        // Looped views load the page index modulo the page count, so each repetition shows the
        // same page.
        loadContentToView(view, position % getPageCount());
        updateVisibleView(view, position % getPageCount());
        return view;

    }

    @Override
    public boolean isBookmarked(int position) {
        return false;
    }

    public boolean isCustomItem(View view, int position) {
        boolean isCustomItem = false;
        return isCustomItem;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    abstract public void loadContentToView(View view, int position);

    /**
     * Hook for subclasses; gentleIntent is false when called during scrolling and true when called
     * on page selection.
     */
    public void onLoopBack(boolean gentleIntent) {
        Log.i(TAG, "onLoopBack( " + gentleIntent + " )");
    }

    public void onLoopForward(boolean gentleIntent) {
        Log.i(TAG, "onLoopForward( " + gentleIntent + " )");
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(final int pos, final float posOffset,
                               final int posOffsetPx) {
        if (mLooped) {
            // Direction comes from comparing the new offset with the previous one; the first call
            // after a reset offset gives neither direction.
            final boolean swipingForward = (mPrevScrollOffset != 0f && mPrevScrollOffset < posOffset);
            final boolean swipingBackward = (mPrevScrollOffset != 0f && mPrevScrollOffset > posOffset);
            // Backward edge: with 3 pages, pos is 149, the item just before the starting
            // repetition, and the offset falls through 0.5 to 0.8 toward it.
            if (pos == getPageCount() * LOOP_START - 1
                    && posOffset < 0.8f
                    && posOffset > 0.5f && swipingBackward) {
                if (mFireScrollLoop) {
                    onLoopBack(false);

                }
                mFireScrollLoop = false;
            } else if (pos == getPageCount() * LOOP_START
                    + getPageCount() - 1
                    && posOffset > 0.2f && posOffset < 0.5f && swipingForward) {
                if (mFireScrollLoop) {
                    onLoopForward(false);
                }
                mFireScrollLoop = false;
            }
            mPrevScrollOffset = posOffset;
            // Once the swipe has nearly reached the next item in its direction, the latch is set
            // so the next edge crossing fires a hook again.
            if (posOffset > 0.8f && swipingForward || posOffset < 0.2f
                    && swipingBackward) {
                mFireScrollLoop = true;
            }
        }

    }

    @Override
    public void onPageSelected(int pos) {
        if (mLooped) {
            int count = getCount();
            // Reaching either end item jumps without animation into the middle; with 3 pages, item
            // 0 goes to 150 and item 299 goes to 149.
            if (pos == 0) {
                int newPos = getPageCount() * LOOP_START;
                mPager.setCurrentItem(newPos, false);
            } else if (pos == count - 1) {
                int newPos = getPageCount() * LOOP_START - 1;
                mPager.setCurrentItem(newPos, false);
            } else if (pos == getPageCount() * LOOP_START - 1) {
                onLoopBack(true);
            } else if (pos == getPageCount() * LOOP_START
                    + getPageCount()) {
                onLoopForward(true);
            }
        }
    }

    /**
     * Called by the touch listener when a touch ends as a tap on a WebView.
     */
    protected void onWebViewClick(){};

    @Override
    public boolean printPage(int pos) {
        return false;
    }

    @Override
    public boolean printPageEnabled(int position) {
        return false;
    }

    /**
     * Runs the operation on every visible entry and tells it whether that entry holds the current
     * view, all while holding the adapter lock.
     */
    public void requestOpForVisibleViews(ViewOp visibleViewOp) {
        synchronized (this) {
            if (visibleViewOp != null) {
                for (VisibleView viewOp : mVisibleViews) {
                    visibleViewOp.doFor(viewOp, VisibleView.viewOf(viewOp) == VisibleView.viewOf(mCurrView));
                }
            }
        }
    }

    @Override
    public void requestReloadVisiblePages() {
        synchronized (this) {
            for (VisibleView vv : mVisibleViews) {
                loadContentToView(VisibleView.viewOf(vv), VisibleView.pageIdxOf(vv));
            }
        }
    }

    public abstract class ViewOp {
        public abstract void doFor(VisibleView viewOp, boolean currVisibleView);
    }

    @Override
    public void setBookmark(int position, boolean bookmark) {
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {

        super.setPrimaryItem(container, position, object);

        View view = (View) object;
        // The entry for the primary view becomes mCurrView, which dettach saves and
        // requestOpForVisibleViews compares against.
        mCurrView = updateVisibleView(view, position);
        // on some slow devices the WebView is not painted on first initialization, so force a delayed redraw
        view.postInvalidateDelayed(80);
        // The view and its container are redrawn again after short delays so a WebView that missed
        // its first paint still shows its content.
        container.postInvalidateDelayed(100);

        // Flags when the position passed to attach becomes the primary item.
        if (position == mAttachRequestedPosition) {
            mAttachRequestedPositionAchieved = true;
        }

    }

    @Override
    public boolean sharePage(int position) {
        return false;
    }

    @Override
    public boolean sharePageEnabled(int position) {

        return false;
    }

    @Override
    public boolean speechEnabled(int position) {
        return false;
    }

    /**
     * Pairs a page view with its page index; equality and hash use only the view's identity, so
     * the set and lookups behave as if keyed by the view, and an entry also equals its own View.
     */
    public class VisibleView {
        private View mView;
        private int mPageIdx;

        protected VisibleView(View view, int pageIdx) {
            mView = view;
            mPageIdx = pageIdx;
        }

        static int pageIdxOf(VisibleView vView) {
            return vView.mPageIdx;
        }

        static View viewOf(VisibleView vView) {
            return vView.mView;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof VisibleView) {
                return mView != null ? !(mView != ((VisibleView) o).mView)
                        : false;
            } else if (o instanceof View) {
                return mView != o ? false : true;
            } else {
                return false;
            }
        }

        public int getPageIdx() {
            return mPageIdx;
        }

        public View getView() {
            return mView;
        }

        @Override
        public int hashCode() {
            return mView.hashCode();
        }

        public void updatePageIdx(int newPageIdx) {
            mPageIdx = newPageIdx;
        }

    }

    /**
     * Tap detector: a down from the idle state arms a tap, a move beyond the touch slop turns it
     * into a scroll, and an up while still armed fires onWebViewClick. A second down before an up,
     * or any other action, marks the gesture invalid, and every up resets the state to idle.
     */
    private class ClickOnTouchListener implements View.OnTouchListener {
        /**
         * The touch slop is read once, when the listener is created.
         */
        final float touchSlop = ViewConfiguration.get(getHtmlInterface().getHtmlReaderActivity()).getScaledTouchSlop();
        private int touchState = STATE_UNKNOWN;
        static private final int STATE_UNKNOWN = 0;
        static private final int STATE_UP = 1;
        static private final int STATE_SCROLL = 2;
        static private final int STATE_WRONG_TOUCH = 3;
        float downX = 0;
        float downY = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    if (touchState == STATE_UNKNOWN) {
                        touchState = STATE_UP;
                    } else {
                        touchState = STATE_WRONG_TOUCH;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchState != STATE_UP
                            && touchState != STATE_SCROLL) {
                        touchState = STATE_WRONG_TOUCH;
                    } else {
                        if (Math.abs(event.getX() - downX) > touchSlop
                                || Math.abs(event.getY() - downY) > touchSlop) {
                            touchState = STATE_SCROLL;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (touchState == STATE_UP) {
                        touchState = STATE_UNKNOWN;
                        onWebViewClick();
                    } else {
                        if (touchState == STATE_SCROLL) {
                            touchState = STATE_UNKNOWN;
                        } else {
                            touchState = STATE_UNKNOWN;
                        }
                    }
                    break;
                default:
                    touchState = STATE_WRONG_TOUCH;
            }
            // Returns false so the WebView still handles every event itself, including scrolling
            // and links.
            return false;
        }

    }
}
