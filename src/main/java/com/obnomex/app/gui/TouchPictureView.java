package com.obnomex.app.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.obnomex.util.gui.PictureView;

/**
 * A PictureView that also tells an optional listener about confirmed single taps and merges its
 * answer with the superclass's.
 */
public class TouchPictureView extends PictureView {

    public interface PictureTouchListener {

        boolean onSingleTapUp();

    }

    private PictureTouchListener mListener = null;

    public TouchPictureView(Context context) {
        super(context);
    }

    public TouchPictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchPictureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        boolean finishActivity = super.onSingleTapConfirmed(event);
        if (mListener != null) {
            // The non-short-circuit | means the listener is called even when the superclass
            // already returned true.
            return finishActivity | mListener.onSingleTapUp();
        } else {
            return finishActivity;
        }
    }

    /**
     * Only one listener is kept; each call replaces it, and null removes it.
     */
    public void setPictureTouchListener(PictureTouchListener listener) {
        mListener = listener;
    }
}
