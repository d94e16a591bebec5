/*
 * Backs one cell of the horizontal topics bar, which is either a topic item with a text label or
 * the "add topic" item; the two are told apart by the layout resource id that serves as the view
 * type. The adapter calls setup to bind a folder: the name is cut to a configured length and the
 * folder's active flag drives the cell's activated state. A click on a topic flips that flag and
 * posts EV_TOPIC_FOLDERS_STATE_CHANGED, and the monitor fragment reloads on that event. A long
 * click opens a delete-confirmation popup placed under the cell, using popup sizes held by the
 * adapter.
 */
package com.obnomex.p4p.tmgs;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EV;
import com.obnomex.p4plib.R;

public class TMGSTopicItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
	protected TextView mTopicNameText;
	protected TMGSTopicFolder mTopicFolder;
	protected TMGSTopicsControllerAdapter mAdapter;
	protected View mItemView;
	protected int mMaxCharCount;

	public TMGSTopicItemViewHolder(View itemView, int viewType, final TMGSTopicsControllerAdapter adapter) {
		super(itemView);
		mItemView = itemView;
		mAdapter = adapter;

		// Only the topic layout has a label, so for the add item mTopicNameText stays null, and
		// setup checks for that.
		if (viewType == R.layout.p4p_tmgs_topic_item) {
			mTopicNameText = (TextView) mItemView.findViewById(R.id.tmgs_topic_item_text);
		}

		mItemView.setOnClickListener(this);
		mItemView.setOnLongClickListener(this);

		// The length limit is read once, when the holder is created, and every later setup call
		// reuses it.
		mMaxCharCount = TMGSManager.get().getAppCallback().getMaxTopicDisplayedCharCount();
	}

	@Override
	public void onClick(View v) {
		if (v == itemView) {
			if (getItemViewType() == R.layout.p4p_tmgs_topic_item) {
				// Returning here, before the flag is read, leaves both the folder and the cell
				// unchanged when the action is refused.
				if (TMGSManager.get().getAppCallback().noNetworkForTMGSAction()) {
					return;
				}

				// Example: for an inactive folder the cell becomes activated, the folder is marked
				// active, and the event carries that folder.
				boolean wasActive = mTopicFolder.isActive();
				itemView.setActivated(!wasActive);
				mTopicFolder.setActive(!wasActive);

				EV.post("EV_TOPIC_FOLDERS_STATE_CHANGED", mTopicFolder);
				return;
			}

			if (getItemViewType() == R.layout.p4p_tmgs_topic_add_item) {
				TMGSManager.get().getAppCallback().showSearchFragmentToAddTopic(null);
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if (v == itemView && getItemViewType() == R.layout.p4p_tmgs_topic_item) {
			FragmentManager fm = mAdapter.mHostFragment.getChildFragmentManager();
			// An existing dialog with this tag is reused, so repeated long clicks do not stack up
			// popups.
			TMGSDeleteTopicConfirmFragment dialog = (TMGSDeleteTopicConfirmFragment) fm.findFragmentByTag("TMGSDeleteTopicConfirmFragment");
			if (dialog == null) {
				dialog = new TMGSDeleteTopicConfirmFragment();
			}

			Bundle data = new Bundle();
			data.putString("DELETED_TOPIC_GS_ID", mTopicFolder.getGsFolderId());
			dialog.setArguments(data);

			dialog.setGravity(Gravity.TOP | Gravity.LEFT);

			Rect itemRect = new Rect();
			Rect windowRect = new Rect();
			mItemView.getGlobalVisibleRect(itemRect);
			mItemView.getWindowVisibleDisplayFrame(windowRect);

			// On smartphones the popup starts at the cell's left edge and spans the whole visible
			// window width. On other layouts it is centred under the cell. Example: cell left 300,
			// window left 0, popup width 400 and cell width 200 give x = 300 - 200 + 100 = 200, so
			// the popup spans 200 to 600 around the cell centre at 400.
			if (mAdapter.mHostFragment.getResources().getBoolean(R.bool.tmgs_smartphone_layout)) {
				dialog.setPositionY(itemRect.bottom, mItemView);
				dialog.setPositionX(itemRect.left - windowRect.left, mItemView);
				dialog.setWidth(windowRect.width());
			} else {
				dialog.setPositionY(itemRect.bottom - mAdapter.mPopupYOffsTab, mItemView);

				// center the popup horizontally below the item
				Rect r = new Rect();
				mItemView.getGlobalVisibleRect(r);
				dialog.setPositionX(r.left - windowRect.left - (mAdapter.mPopupWidthTab >> 1) + (mItemView.getMeasuredWidth() >> 1), mItemView);
				dialog.setWidth(mAdapter.mPopupWidthTab);
			}

			dialog.show(fm, "TMGSDeleteTopicConfirmFragment");
			return true;
		}
		return false;
	}

	public void setup(TMGSTopicFolder folder) {
		mTopicFolder = folder;

		String displayedName = mTopicFolder.getDisplayedName();
		// Example: with a limit of 10, "International news" (18 chars) becomes "Internatio...",
		// which is 13 chars; names at or under the limit are shown unchanged.
		if (displayedName.length() > mMaxCharCount) {
			displayedName = displayedName.substring(0, mMaxCharCount) + "...";
		}

		if (mTopicNameText != null) {
			mTopicNameText.setText(displayedName);
		}

		itemView.setActivated(mTopicFolder.isActive());
	}
}
