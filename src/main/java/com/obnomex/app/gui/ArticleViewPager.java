/*
 * A view pager whose touch handling can be switched off and whose dispatched touch events are also
 * fed to an optional custom listener. With user input disabled it neither intercepts nor consumes
 * touches, so child views still receive them while dispatchTouchEvent keeps running.
 */
package com.obnomex.app.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obnomex.util.gui.FixedViewPager;

public class ArticleViewPager extends FixedViewPager
{
    private View.OnTouchListener mListener = null;
    private boolean               isUserInputEnabled = true;

    public ArticleViewPager(final Context context)
    {
        super(context);

    }

    public ArticleViewPager(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    /*
        Passes every dispatched touch event to the custom listener as well.
     */
    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {

        boolean dispatchTouchEvent = false;
        try {
            // The pager handles the event first and the listener's result is OR-ed in, so the
            // event counts as handled if either took it. Any throwable is swallowed and the value
            // reached so far is returned, which is false if the pager itself threw.
            dispatchTouchEvent = super.dispatchTouchEvent(ev);

            if (mListener != null) {
                dispatchTouchEvent |= mListener.onTouch(this, ev);
            }

        }
        catch (final Throwable ignore) {
        }
        return dispatchTouchEvent;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        if (isUserInputEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        if (isUserInputEnabled) {
            return  super.onTouchEvent(ev);
        }
        return false;
    }

    public void setCustomOnTouchListener(final View.OnTouchListener listener)
    {
        this.mListener = listener;
    }

    public void setUserInputEnabled(boolean userInputEnabled) {
        this.isUserInputEnabled = userInputEnabled;
    }
}
