/*
 * Keeps a page-progress indicator in step across up to two views, a reader layer and an overlay
 * layer, each with its own bar and text label. updateProgress picks the index to show and sets the
 * shown flag from it. It then writes the bars and the "current / max" text to whichever views were
 * registered, and finally calls onOverlayVisibilityChange to decide which layer is visible. The
 * shown flag is the only state that decides visibility, and hideProgress clears it. Views stay
 * untouched until the add methods register them, because every view access is null-checked.
 */
package com.obnomex.pdf.components;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * PPD Progress Controller
 *
 */
public class PPDProgressController {

	private View mOverlayLayout, mReaderLayout;
	private ProgressBar mOverlayProgressBar, mReaderProgressBar;
	private TextView mReaderProgressText, mOverlayProgressText;

	/**
	 * Written by updateProgress and hideProgress and read by onOverlayVisibilityChange, which
	 * hides both layers while it is false.
	 */
	private boolean mIsPPDProgressShown = false;

	/**
	 * Set required layout arguments.
	 */
	public void addOverlayLayout(View i_overlayLayout, ProgressBar i_overlayProgressBar, TextView i_overlayProgressText) {
		
		mOverlayLayout = i_overlayLayout;
		mOverlayProgressBar = i_overlayProgressBar;
		mOverlayProgressText = i_overlayProgressText;
	}

	/**
	 * Set required layout arguments.
	 */
	public void addReaderLayout(View i_readerLayout, ProgressBar i_readerProgressBar, TextView i_readerProgressText) {
		
		mReaderLayout = i_readerLayout;
		mReaderProgressBar = i_readerProgressBar;
		mReaderProgressText = i_readerProgressText;
	}
	
	protected String getProgressText(int i_maxIdx, int i_currentIdx) {

		// For example, current 3 and max 10 give "3 / 10"; subclasses can override this to change
		// the label for both text views at once.
		return i_currentIdx + " / " + i_maxIdx;
	}

	/**
	 * Progress will be hidden.
	 */
	public void hideProgress() {

		mIsPPDProgressShown = false;
		
		if (mReaderLayout != null)
			mReaderLayout.setVisibility(View.GONE);
		if (mOverlayLayout != null)
			mOverlayLayout.setVisibility(View.GONE);
	}
		
	public boolean isProgressVisible() {

		return mIsPPDProgressShown;
	}

	public void onOverlayVisibilityChange(boolean i_isOverlayShown) {

		// Once progress is finished or hidden, both layers are removed whatever the overlay state
		// is.
		if (!mIsPPDProgressShown) {
			
			if (mReaderLayout != null)
				mReaderLayout.setVisibility(View.GONE);
			if (mOverlayLayout != null)
				mOverlayLayout.setVisibility(View.GONE);
			return;
		}

		// With both layers registered, exactly one is visible: the overlay layer while the overlay
		// is shown, otherwise the reader layer. With only one registered, that one is shown
		// regardless of i_isOverlayShown.
		if (mReaderLayout != null && mOverlayLayout != null) {
			// use both layers
			if (i_isOverlayShown) {
				// show overlay layout only
				if (mReaderLayout != null)
					mReaderLayout.setVisibility(View.GONE);
				if (mOverlayLayout != null)
					mOverlayLayout.setVisibility(View.VISIBLE);
			}else {
				if (mReaderLayout != null)
					mReaderLayout.setVisibility(View.VISIBLE);
				if (mOverlayLayout != null)
					mOverlayLayout.setVisibility(View.GONE);
			}
		}else {
			if (mReaderLayout != null)
				mReaderLayout.setVisibility(View.VISIBLE);
			if (mOverlayLayout != null)
				mOverlayLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Updates progress without a forced current index.
	 */
	public void updateProgress(boolean i_isOverlayShown, int i_maxIdx, int i_currentIdx) {

		updateProgress(i_isOverlayShown, i_maxIdx, i_currentIdx, -1);
	}

	/**
	 * Updates progress bars and texts.
	 * @param i_forceCurrentIdx		if not negative, used instead of i_currentIdx
	 */
	public void updateProgress(boolean i_isOverlayShown, int i_maxIdx, int i_currentIdx, int i_forceCurrentIdx) {

		// The three-argument overload passes -1, which keeps i_currentIdx; any forced value of 0
		// or more replaces it, including 0.
		if (i_forceCurrentIdx > -1) {
			i_currentIdx = i_forceCurrentIdx;
		}

		// The flag is computed from the index in use, forced or not; an index at or past i_maxIdx
		// hides progress.
		mIsPPDProgressShown = i_currentIdx < i_maxIdx ? true : false ;
		
		if (mReaderProgressBar != null)
			mReaderProgressBar.setMax(i_maxIdx);		
		if (mReaderProgressBar != null)
			mReaderProgressBar.setProgress(i_currentIdx);
		if (mOverlayProgressBar != null)
			mOverlayProgressBar.setMax(i_maxIdx);		
		if (mOverlayProgressBar != null)
			mOverlayProgressBar.setProgress(i_currentIdx);
		
		String progressDescription = getProgressText(i_maxIdx, i_currentIdx);
		
		if (mReaderProgressText != null)
			mReaderProgressText.setText(progressDescription);
		if (mOverlayProgressText != null)
			mOverlayProgressText.setText(progressDescription);
		
		// Visibility is recomputed after the flag changes, so a call with current 10 and max 10
		// hides both layers here.
		onOverlayVisibilityChange(i_isOverlayShown);
	}
}
