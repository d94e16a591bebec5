/*
 * Text view that mirrors its labelled button. On attach it looks the button up through its
 * ancestors, then checks the view tree before every draw, and whenever the button's visibility or
 * enabled state differs, the label copies both.
 */
package com.obnomex.app.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The word of a button that shows only an icon, laid out beside it; android:labelFor names the button.
 * It takes the button's visibility and enabled state before each draw, so no word stays where the code
 * hid its button.
 */
public class IconLabel extends AppCompatTextView {

	private View mButton;

	// a changed label lays out again before anything is drawn
	private final ViewTreeObserver.OnPreDrawListener mFollower = () -> !follow();

	public IconLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mButton = null;
		// Searches from the nearest parent outward and stops at the first ancestor holding a view
		// with the labelFor id, so the closest matching button wins.
		for (ViewParent p = getParent(); mButton == null && p instanceof View; p = p.getParent())
			mButton = ((View) p).findViewById(getLabelFor());
		getViewTreeObserver().addOnPreDrawListener(mFollower);
		// Syncs once right away, so the state is already right before the first draw pass.
		follow();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Taking the listener off on detach leaves no stale listener on the tree; a later attach
		// looks the button up again.
		getViewTreeObserver().removeOnPreDrawListener(mFollower);
		super.onDetachedFromWindow();
	}

	private boolean follow() {
		// Returns true only when something changed. The listener turns that into a cancelled draw,
		// so the next pass lays out with the new state.
		if (mButton == null || (getVisibility() == mButton.getVisibility() && isEnabled() == mButton.isEnabled()))
			return false;
		setVisibility(mButton.getVisibility());
		setEnabled(mButton.isEnabled());
		return true;
	}
}
