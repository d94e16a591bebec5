/*
 * Wraps the three touch entry points of ViewPager. An IllegalArgumentException thrown inside any
 * of them is logged and the event is reported as not handled instead of crashing. Other exceptions
 * still propagate.
 */
package com.obnomex.util.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that survives the "pointerIndex out of range" IllegalArgumentException that ViewPager
 * throws with multi-touch gestures (e.g. pinch zoom in a page); the event is then dropped.
 */
public class FixedViewPager extends ViewPager {

	private static final String TAG = "FixedViewPager";

	public FixedViewPager(Context context) {
		super(context);
	}

	public FixedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		try {
			return super.dispatchTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "dispatchTouchEvent", e);
			// Returning false reports the event as not consumed (or not intercepted), so the
			// broken event is simply dropped.
			return false;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "onInterceptTouchEvent", e);
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "onTouchEvent", e);
			return false;
		}
	}
}
