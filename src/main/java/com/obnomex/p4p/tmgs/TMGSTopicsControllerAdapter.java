/*
 * Feeds the horizontal topics bar. Position 0 is always the add-topic cell, and positions 1 to n
 * map to mTopics[position - 1]. The view type is the layout resource id itself, so
 * onCreateViewHolder inflates it directly and the holder uses it to pick its behaviour. The
 * adapter also holds the tablet popup width and y-offset, read from the host's resources, which
 * the holder uses to place the delete popup.
 */
package com.obnomex.p4p.tmgs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4plib.R;

import java.util.List;

public class TMGSTopicsControllerAdapter extends RecyclerView.Adapter<TMGSTopicItemViewHolder> {
	protected TMGSFragment mHostFragment;
	protected List<TMGSTopicFolder> mTopics;
	protected int mPopupYOffsTab;
	protected int mPopupWidthTab;

	protected int mItemLayoutId;
	protected int mItemAddTopicLayoutId;

	public TMGSTopicsControllerAdapter(TMGSFragment hostFragment) {
		// The add-item layout comes first and the topic layout second; this order must match the
		// constructor's parameter order.
		this(R.layout.p4p_tmgs_topic_add_item, R.layout.p4p_tmgs_topic_item, hostFragment);
	}

	public TMGSTopicsControllerAdapter(int addItemTopicLayoutId, int itemLayoutId, TMGSFragment hostFragment) {
		super();

		mHostFragment = hostFragment;

		mItemAddTopicLayoutId = addItemTopicLayoutId;
		mItemLayoutId = itemLayoutId;

		// Stable ids come from each folder's unique id, and the add cell returns -1.
		setHasStableIds(true);

		mPopupWidthTab = mHostFragment.getResources().getDimensionPixelSize(R.dimen.p4p_tmgs_topic_delete_popup_width_tab);
		mPopupYOffsTab = mHostFragment.getResources().getDimensionPixelSize(R.dimen.p4p_tmgs_topic_delete_popup_y_offs_tab);
	}

	// position 0 is always the "add topic" item
	@Override
	public int getItemCount() {
		return (mTopics == null) ? 1 : mTopics.size() + 1;
	}

	@Override
	public long getItemId(int position) {
		// Position 0 and positions outside the list return -1.
		if (position > 0 && mTopics != null && (position - 1) < mTopics.size()) {
			return mTopics.get(position - 1).getUniqueId();
		}

		return -1L;
	}

	@Override
	public int getItemViewType(int position) {
		if (position == 0) {
			return mItemAddTopicLayoutId;
		}

		return mItemLayoutId;
	}

	@NonNull
	@Override
	public TMGSTopicItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
		return new TMGSTopicItemViewHolder(itemView, viewType, this);
	}

	@Override
	public void onBindViewHolder(@NonNull TMGSTopicItemViewHolder holder, int position) {
		// Position 0 is skipped because the add cell has no folder to bind.
		if (position > 0 && position < getItemCount()) {
			holder.setup(mTopics.get(position - 1));
		}
	}

	public List<TMGSTopicFolder> getTopics() {
		return mTopics;
	}

	public void setData(List<TMGSTopicFolder> data) {
		// The given list itself is stored. A null list is allowed and leaves only the add cell,
		// because getItemCount returns 1.
		mTopics = data;
		notifyDataSetChanged();
	}
}
