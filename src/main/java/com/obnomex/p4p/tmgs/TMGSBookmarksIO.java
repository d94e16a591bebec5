/*
 * Abstract bookmark store. Subclasses provide listing, adding, removal and save-and-sync, while
 * the base class holds a map from article id to bookmark and broadcasts sync status as an event.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.events.EV;

import java.util.HashMap;
import java.util.List;

public abstract class TMGSBookmarksIO {
    /**
     * Volatile covers only replacement of the map reference, not access to its entries.
     */
    protected volatile HashMap<String, TMGSBookmark> mBookmarkedArticlesById = new HashMap<>();


    public abstract List<TMGSBookmark> getBookmarks();

    public abstract TMGSBookmark addBookmark(TMGSArticle article);

    public abstract boolean removeBookmark(TMGSBookmark bookmark);

    public abstract boolean removeBookmarks(List<TMGSBookmark> bookmarks);

    public abstract void saveAndSync();

    public void updateSyncStatus(boolean isSyncing) {
        // Boxed so the payload can travel as an event object.
        EV.post("EV_BOOKMARKS_SYNC_STATUS_CHANGED", Boolean.valueOf(isSyncing));
    }

    // helpers



    public TMGSBookmark getBookmarkForArticle(TMGSArticle article) {
        if (article == null) {
            return null;
        }

        // A bookmark is found by article id but returned only if its issue id also matches. The
        // same article id under another issue gives null.
        TMGSBookmark bm = mBookmarkedArticlesById.get(article.getArticleId());
        if (bm != null && bm.getIssueId() == article.getIssueId()) {
            return bm;
        } else {
            return null;
        }
    }
}
