/*
 * Feeds a RecyclerView with TMGS result items. Each row type maps to a layout resource that also
 * serves as the view type, so onCreateViewHolder inflates the view type directly and hands the
 * view to the host fragment to build the holder. Compact mode swaps most layouts for compact ones.
 * setDataSource replaces the item list from a query response, either wholesale or through a
 * DiffUtil diff, and binding a load-more row asks the host fragment for the next page.
 */
package com.obnomex.p4p.tmgs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;

import com.obnomex.p4plib.R;
import com.obnomex.uilib.StickyHeaderRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class TMGSAdapter extends StickyHeaderRecyclerViewAdapter<TMGSItemViewHolder> {

    protected int mItemLayoutId;
    protected int mItemCompactLayoutId;
    /**
     * True for compact items
     */
    protected boolean mCompactView;
    protected TMGSFragment mHostFragment;
    protected List<TMGSItem> mItems=new ArrayList<>();
    /**
     * Unique id of the last load-more row that triggered loading, so rebinding that same row does
     * not request the page again.
     */
    protected long mLastTriggeredLoadMoreItemId;

    /**
     * Held for callers through the getter and setter; no binding logic in this adapter reads it.
     */
    protected boolean mItemDragLocked=false;

    public TMGSAdapter(int itemLayoutId, int itemCompactLayoutId, TMGSFragment hostFragment) {
        mHostFragment=hostFragment;
        this.mItemLayoutId = itemLayoutId;
        this.mItemCompactLayoutId = itemCompactLayoutId;
        // Stable ids require getItemId to return the same unique id for an item across data
        // changes.
        setHasStableIds(true);
    }

    public TMGSAdapter(TMGSFragment hostFragment){
        this(R.layout.p4p_tmgs_item,R.layout.p4p_tmgs_item_compact,hostFragment);
    }

    public TMGSFragment getHostFragment() {
        return mHostFragment;
    }

    @Override
    public int getItemCount() {
        // mItems becomes null when setDataSource runs without DiffUtil and the query has no
        // response.
        return mItems==null ? 0 : mItems.size();
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions get id 0 instead of throwing.
        if(position >= mItems.size()){
            return 0;
        }
        return mItems.get(position).getUniqueId();
    }

    @Override
    public int getItemViewType(int position) {
        if(position >= mItems.size()){
            return 0;
        }

        TMGSItem item= mItems.get(position);
        switch (item.getType()){
            case ARTICLE:
                // Articles with an image get the image layout only in full mode; in compact mode
                // they use the compact item layout passed to the constructor.
                if (item.getImageUri() != null && !mCompactView) {
                    return R.layout.p4p_tmgs_img_item;
                }
                return mCompactView?mItemCompactLayoutId:mItemLayoutId;
            case ARTICLE_BOOKMARK:

                if (item.getImageUri()!=null && !mCompactView) {
                    return R.layout.p4p_tmgs_img_item;
                }

                // Article bookmarks follow the same image rule but fall back to fixed bookmark
                // layouts rather than the constructor ones.
                return mCompactView?R.layout.p4p_tmgs_item_bm_av_compact:R.layout.p4p_tmgs_item_bm_av;
            case PAGE_BOOKMARK:
                return mCompactView?R.layout.p4p_tmgs_item_bm_page_compact:R.layout.p4p_tmgs_item_bm_page;
            case PAGE_CUT_BOOKMARK:
                return mCompactView?R.layout.p4p_tmgs_item_bm_cut_compact:R.layout.p4p_tmgs_item_bm_cut;
            case DATE_SEPARATOR:
                return R.layout.p4p_tmgs_item_date_sep;
            case SECTION_SEPARATOR:
                return R.layout.p4p_tmgs_item_section_sep;
            case SPEC_LAYOUT_LOAD_MORE:
                return R.layout.p4p_tmgs_item_load_more;
            case SPEC_LAYOUT_OTHER_RESULTS:
                return R.layout.p4p_tmgs_item_displaying_other_results;
        }

        return 0;
    }

    public boolean isItemDragLocked() {
        return mItemDragLocked;
    }

    @Override
    public boolean isStickyHeader(int position) {
        // Date separators stay pinned at the top while their section scrolls.
        return mItems.get(position).getType() == TMGSItem.ItemType.DATE_SEPARATOR;
    }

    @Override
    public void onBindViewHolder(TMGSItemViewHolder holder, int position) {
        TMGSItem itm = mItems.get(position);
        // A new load-more row, with a different id, triggers loading once when first bound;
        // scrolling it back into view keeps the same id and does not trigger again.
        if(itm.getType() == TMGSItem.ItemType.SPEC_LAYOUT_LOAD_MORE && itm.getUniqueId() != mLastTriggeredLoadMoreItemId) {
            mLastTriggeredLoadMoreItemId=itm.getUniqueId();
            mHostFragment.onLoadMoreTriggered(position);
        }
        holder.setup(itm);
    }

    @Override
    public TMGSItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return mHostFragment.createItemViewHolder(this,view,viewType);
    }

    public void removeItem(int position){
        mItems.remove(position);
        notifyItemRemoved(position);
        // Rebinds the rows from the removed position on, so holders that use their position see
        // the shifted values.
        notifyItemRangeChanged(position, mItems.size());
    }

    public void setCompactItemsMode(boolean compact){
        mCompactView=compact;
        // A full refresh is needed because the mode changes the view type of most rows.
        notifyDataSetChanged();
    }

    public void setDataSource(TMGSQuery query){
        if (useDiffUtil()) {
            List<TMGSItem> newItems;
            if (query.getReponse() != null) {
                newItems = query.getReponse().getDisplayedItems();
            } else {
                newItems = new ArrayList<>();
            }

            // The diff must be computed before mItems is cleared, because the callback compares
            // against that same list; clearing first would diff against an empty list.
            DiffUtil.DiffResult changes = DiffUtil.calculateDiff(new TMGSItemDiffCallback(mItems, newItems));
            mItems.clear();
            mItems.addAll(newItems);
            changes.dispatchUpdatesTo(this);
        }
        else{
            // Without DiffUtil the list reference is replaced and every row is rebound.
            if (query.getReponse()!=null) {
                mItems = query.getReponse().getDisplayedItems();
            }
            else{
                mItems=null;
            }
            notifyDataSetChanged();
        }
    }

    public void setItemDragLocked(boolean itemDragLocked) {
        mItemDragLocked = itemDragLocked;
    }

    public boolean useDiffUtil(){
        // Always false here; a subclass can return true to use the diff path in setDataSource.
        return false;
    }
}
