/*
 * Builds the item views once in the constructor, adds them to the container and keeps them in
 * mItems. select then flags exactly one of them and remembers its index in mSelected. An item
 * click both selects the item locally and reports its page to the delegate.
 */
package com.obnomex.util.gui;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of page dots. The delegate supplies one item view per page; the item of the current page is
 * marked selected, and a click on an item asks the delegate to show that page.
 */
public class PageControl {

	public interface PageControlDelegate {

		void onPageControlPageSelect(int pos);

		/**
		 * @return the view of one item (not yet attached; PageControl adds it to the container)
		 */
		View onPageControlRequestItemView(int pos);
	}

	private static final long ANIMATION_MS = 200;

	private final ViewGroup mContainer;
	private final PageControlDelegate mDelegate;
	private final List<View> mItems = new ArrayList<>();
	private int mSelected = -1;

	public PageControl(ViewGroup container, PageControlDelegate delegate, int count) {
		mContainer = container;
		mDelegate = delegate;
		for (int i = 0; i < count; i++) {
			final int pos = i;
			View item = delegate.onPageControlRequestItemView(i);
			// A null item view is skipped, so mItems can hold fewer views than count.
			if (item == null) continue;
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					select(pos, true);
					mDelegate.onPageControlPageSelect(pos);
				}
			});
			mItems.add(item);
			if (container != null) container.addView(item);
		}
		// a single page needs no control
		if (container != null) container.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
		// Starts on the first item without animation; with no items the call is ignored and
		// mSelected stays -1.
		select(0, false);
	}

	public int getCount() {
		return mItems.size();
	}

	public int getSelected() {
		return mSelected;
	}

	/**
	 * Marks the item idx as the current one (an index out of range is ignored).
	 */
	public void select(int idx, boolean animate) {
		if (idx < 0 || idx >= mItems.size()) return;
		for (int i = 0; i < mItems.size(); i++) {
			View item = mItems.get(i);
			boolean selected = i == idx;
			item.setSelected(selected);
			// Only a newly selected item animates, growing from 60% to full size over
			// ANIMATION_MS; selecting the current index again leaves it still.
			if (animate && selected && i != mSelected) {
				item.setScaleX(0.6f);
				item.setScaleY(0.6f);
				item.animate().scaleX(1f).scaleY(1f).setDuration(ANIMATION_MS).start();
			}
		}
		mSelected = idx;
	}
}
