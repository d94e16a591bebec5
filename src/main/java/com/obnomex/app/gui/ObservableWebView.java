/*
 * A WebView that reports scrolling to one optional callback. onScrollChanged subtracts any change
 * in this view's own top and bottom layout margins since the previous event, so the reported Y
 * reflects content movement. overScrollBy also reports attempts to scroll past either end. Every
 * load resets the margin baseline, so the first scroll after a load is reported unadjusted.
 */
package com.obnomex.app.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.Nullable;

public class ObservableWebView extends WebView {

    /**
     * onScrollChanged passes the new x, the adjusted new y and the old x and y. The overscroll
     * path passes 0, the projected y and the current scroll position.
     */
    public interface OnScrollChangedCallback {
        void onScroll(int dx, int dy, int scrollX, int scrollY);
    }

    /**
     * -1 means no baseline yet; a baseline is stored only after a scroll event is delivered to a
     * callback.
     */
    private int mPreviousTopMargin = -1;
    private int mPreviousBottomMargin = -1;

    private OnScrollChangedCallback mOnScrollChangedCallback;

    public ObservableWebView(final Context context) {
        super(context);
    }

    public ObservableWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableWebView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns 0 when the layout params carry no margins, so the shift is then based only on the
     * other margin.
     */
    private int getBottomMargin() {
        if (this.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
            return ((ViewGroup.MarginLayoutParams) this.getLayoutParams()).bottomMargin;
        else
            return 0;

    }

    private int getTopMargin() {
        if (this.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
            return ((ViewGroup.MarginLayoutParams) this.getLayoutParams()).topMargin;
        else
            return 0;
    }

    /**
     * Negative when the content is shorter than the view.
     */
    public int getMaximumScrollHeight() {
        return computeVerticalScrollRange() - getHeight();
    }

    public OnScrollChangedCallback getOnScrollChangedCallback() {
        return mOnScrollChangedCallback;
    }

    @Override
    public void loadData(String data, @Nullable String mimeType, @Nullable String encoding) {
        mPreviousTopMargin = -1;
        mPreviousBottomMargin = -1;

       super.loadData(data, mimeType, encoding);
    }

    @Override
    public void loadDataWithBaseURL(@Nullable final String baseUrl, final String data, @Nullable final String mimeType, @Nullable final String encoding, @Nullable final String historyUrl) {
        mPreviousTopMargin = -1;
        mPreviousBottomMargin = -1;

        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void loadUrl(String url) {
        mPreviousTopMargin = -1;
        mPreviousBottomMargin = -1;

        super.loadUrl(url);
    }

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollChangedCallback != null) {
            int shiftScroll = 0;

            int topMargin = getTopMargin();
            int bottomMargin = getBottomMargin();

            // For example, if the top margin grew from 0 to 48 since the last event and t is 500,
            // the callback receives 452.
            if (mPreviousTopMargin != -1 && mPreviousBottomMargin != -1) { // only adjust if we're not just loading stuff
                shiftScroll = (topMargin - mPreviousTopMargin) + (bottomMargin - mPreviousBottomMargin);
            }

            mOnScrollChangedCallback.onScroll(l, t - shiftScroll, oldl, oldt);

            mPreviousTopMargin = topMargin;
            mPreviousBottomMargin = bottomMargin;
        }
    }

    @Override
    protected boolean overScrollBy(final int deltaX, final int deltaY, final int scrollX, final int scrollY, final int scrollRangeX, final int scrollRangeY, final int maxOverScrollX, final int maxOverScrollY, final boolean isTouchEvent) {

        // At the top, the delta alone is the projected position. For example, scrollY 0 and deltaY
        // -30 give -30, while scrollY 900, deltaY 50 and range 920 give 950.
        int fixScrollY = scrollY == 0 ? deltaY : scrollY + deltaY;
        final OnScrollChangedCallback onScrollChangedCallback = mOnScrollChangedCallback;
        if(null != onScrollChangedCallback &&
                (fixScrollY < 0 && scrollY == 0 || fixScrollY > scrollRangeY)) {
            onScrollChangedCallback.onScroll(0, fixScrollY, scrollX, scrollY);
        }
        // Always delegates, so the default overscroll handling still runs.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    public void setOnScrollChangedCallback(final OnScrollChangedCallback onScrollChangedCallback) {
        this.mOnScrollChangedCallback = onScrollChangedCallback;
    }

}
