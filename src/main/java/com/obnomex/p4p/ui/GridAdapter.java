package com.obnomex.p4p.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.IssueStack;
import com.obnomex.p4p.policies.bookmarks.Bookmark;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Shows Issues, IssueStacks and Bookmarks. Each item's layout resource doubles as its view type.
 */
public class GridAdapter extends RecyclerView.Adapter<IssueItemViewHolder> {

    protected P4PBaseMyIssuesFragment mFragment;
    protected List<Object> mItems;
    protected int mIssueItemViewLayout;
    protected int mStackItemViewLayout;
    protected int mBookmarkItemViewLayout;

    public GridAdapter(P4PBaseMyIssuesFragment fragment, int issueItemViewLayout, int issueStackXmlLayout, int bookmarkXmlLayout) {

        // Stable ids require getItemId to be distinct per item. They come from the issue id or
        // from the stack's or bookmark's unique id.
        setHasStableIds(true);
        mFragment = fragment;
        mIssueItemViewLayout = issueItemViewLayout;
        mStackItemViewLayout = issueStackXmlLayout;
        mBookmarkItemViewLayout = bookmarkXmlLayout;
    }

    /**
     * Returns the total number of items in the data set hold by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

    /**
     * Return the stable ID for the item at <code>position</code>.
     *
     * @param position Adapter position to query
     * @return the stable ID of the item at position
     */
    @Override
    public long getItemId(int position) {
        final Object rawObj = mItems.get(position);
        if (rawObj instanceof Issue) {
            return ((Issue) rawObj).getId();
        } else if (rawObj instanceof IssueStack) {
            return ((IssueStack) rawObj).getUniqueId();
        } else if (rawObj instanceof Bookmark) {
            return ((Bookmark) rawObj).getUniqueId();
        }
        // Other items get an id in the far negative range: position 3 gives Long.MIN_VALUE + 3.
        return position + Long.MIN_VALUE;
    }

    /**
     * Return the view type of the item at <code>position</code> for the purposes
     * of view recycling. The layout resource of the item is used as its view type.
     *
     * @param position position to query
     * @return integer value identifying the type of the view needed to represent the item at
     * <code>position</code>.
     */
    @Override
    public int getItemViewType(int position) {
        final Object rawObj = mItems.get(position);
        if (rawObj instanceof IssueStack) {
            return mStackItemViewLayout;
        } else if (rawObj instanceof Bookmark) {
            return mBookmarkItemViewLayout;
        }
        // Issues and any other type use the issue layout.
        return mIssueItemViewLayout;
    }

    /**
     * Called by RecyclerView to display the data at the specified position.
     *
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(IssueItemViewHolder holder, int position) {
        final Object rawObj = mItems.get(position);
        if (rawObj instanceof Issue) {
            holder.setup((Issue) rawObj);
        } else if (rawObj instanceof IssueStack) {
            holder.setup((IssueStack) rawObj);
        } else if (rawObj instanceof Bookmark) {
            holder.setup((Bookmark) rawObj);
        }
    }

    /**
     * Called when RecyclerView needs a new {@link RecyclerView.ViewHolder} of the given type to represent
     * an item.
     *
     * @param parent   The ViewGroup into which the new View will be added after it is bound to
     *                 an adapter position.
     * @param viewType The view type of the new View, which is its layout resource.
     * @return A new ViewHolder that holds a View of the given view type.
     * @see #getItemViewType(int)
     * @see #onBindViewHolder(IssueItemViewHolder, int)
     */
    @Override
    public IssueItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);
        // viewType is a layout resource id, so it is inflated directly. RecyclerView attaches the
        // view itself, hence false.
        final View view = inflater.inflate(viewType, parent, false);
        return new IssueItemViewHolder(view, mFragment);
    }

    public void setData(List<? extends Object> data) {

        // Both setters lock on the adapter, so two data updates never interleave.
        synchronized (this) {

            mItems = new ArrayList<Object>();

            if (data != null) {
                for (final Iterator<? extends Object> iter = data.iterator(); iter.hasNext(); ) {
                    final Object object = iter.next();
                    if ((object instanceof Issue) || (object instanceof IssueStack) || (object instanceof Bookmark)) {
                        mItems.add(object);
                    } else {
                        // Unsupported items are also removed from the caller's list, so data must
                        // be modifiable.
                        iter.remove();
                    }
                }
            } else {
                // A null list clears the items, and getItemCount then returns 0.
                mItems = null;
            }

            notifyDataSetChanged();
        }
    }

    public void setIssuesData(List<Issue> issues) {

        synchronized (this) {

            if (issues != null) {

                // The list is copied, so later changes to issues don't reach the adapter.
                final List<Object> data = new ArrayList<Object>(issues.size());
                for (final Issue issue : issues) {
                    data.add(issue);
                }
                mItems = data;

                notifyDataSetChanged();

            } else {
                mItems = null;
                notifyDataSetChanged();
            }
        }
    }
}
