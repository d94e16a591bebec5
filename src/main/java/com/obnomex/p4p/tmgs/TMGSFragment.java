package com.obnomex.p4p.tmgs;

import android.view.View;

import com.obnomex.p4p.core.P4PBaseFragment;

import java.util.HashSet;
import java.util.List;

/**
 * The base class for containers fragments for lists of TMGSItems
 */
public abstract class TMGSFragment extends P4PBaseFragment {

    /** A set which contains all the items that will be deleted
     * Whenever the update function is called, it is rebuilt from the items of the new list
     * whose unique ids match the marked ones.
     */
    protected HashSet<TMGSItem> mMarkedForDelete = new HashSet<TMGSItem>();

    protected boolean mDeleteModeActive = false;

    /**
     * Function executed when the clicked TMGS list view cell displays article.
     * The base implementation passes the article to the app callback.
     * @param item The article reference displayed in the TMGS list view cell.
     */
    public void onArticleClicked(final TMGSArticle item) {
        TMGSManager.get().getAppCallback().articleClicked(this, item);
    }

    public void onBookmarkClicked(final TMGSBookmark item) {
        TMGSManager.get().getAppCallback().onBookmarkClicked(this, item);
    }


    public abstract void onLoadMoreTriggered(int first);

    public TMGSItemViewHolder createItemViewHolder(TMGSAdapter adapter, View view, int viewType) {
        return new TMGSItemViewHolder(adapter, view,  viewType);
    }

    /**
     * Swaps the marked items for their counterparts in newVersion, matched by unique id, so later
     * contains() checks use the objects of the current list. Marked items missing from newVersion
     * are dropped. Returns false only when nothing was marked, and true even if no item survived.
     */
    protected boolean updateMarkedItems(List<TMGSItem> newVersion) {
        // Same lock as setItemMarkedForDelete.
        synchronized (this) {
            if (mMarkedForDelete == null || mMarkedForDelete.size() <= 0)
                return false;

            // so we have some marked
            HashSet<TMGSItem> oldMarked = new HashSet<TMGSItem>(mMarkedForDelete);
            mMarkedForDelete.clear();

            for (TMGSItem item : newVersion) {
                for (TMGSItem old : oldMarked) {
                    if (old.getUniqueId() == item.getUniqueId()) {
                        mMarkedForDelete.add(item);
                        break;
                    }
                }
            }
        }

        return true;
    }

    public boolean isDeleteModeActive() {return mDeleteModeActive;}

    /**
     * Outside delete mode nothing counts as marked, even if the set still holds items.
     */
    public boolean itemMarkedForDelete(TMGSItem item) {
        if (!mDeleteModeActive)
            return false;
        return mMarkedForDelete.contains(item);
    }

    public void setItemMarkedForDelete(TMGSItem item, boolean flag) {
        synchronized (this) {
            if (flag)
                mMarkedForDelete.add(item);
            else
                mMarkedForDelete.remove(item);
        }
    }

}
