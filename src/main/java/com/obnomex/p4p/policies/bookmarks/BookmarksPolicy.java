/*
 * Abstract contract for per-issue reading state: the last read page, Av bookmarks keyed by issue,
 * page and article, and custom key-value bookmarks. The current BookmarksModel is held under this
 * object's monitor. Storing a model posts "evBookmarksUpdated" with it, and models built by
 * builders from newBookmarksModelBuilder arrive through setBookmarksModel.
 */
package com.obnomex.p4p.policies.bookmarks;

import androidx.annotation.Nullable;

import com.obnomex.events.EV;

import java.util.List;

public abstract class BookmarksPolicy {

    private BookmarksModel mBookmarksModel;

    public abstract void setLastReadPage(int issueId, int page);

    public abstract int getLastReadPage(int issueId);

    public abstract boolean hasAvBookmark(int issueId, int page, String articleId);

    public abstract void setAvBookmark(int issueId, int page, String articleId);

    public abstract void unsetAvBookmark(int issueId, int page, String articleId);

    public abstract boolean hasCustomKVBookmark(String key);

    public abstract void setCustomKVBookmark(String key, @Nullable String value);

    public abstract void unsetCustomKVBookmark(String key);

    public abstract <T> List<T> getCustomKVBookmarks(String key);

    public BookmarksModelBuilder newBookmarksModelBuilder() {
        return new BookmarksModelBuilder();
    }

    public void onEnterBookmarksScreen() {
    }

    /**
     * Subclasses override this to build their own model from their bookmarks.
     */
    public BookmarksModel createBookmarksModel() {
        return new BookmarksModel();
    }

    public void setBookmarksModel(BookmarksModel bookmarksModel) {
        synchronized (this) {
            mBookmarksModel = bookmarksModel;
            // The event carries the model just stored, because the field is read inside the same
            // lock that wrote it.
            EV.post("evBookmarksUpdated", mBookmarksModel);
        }
    }

    public BookmarksModel getBookmarksModel() {
        synchronized (this) {
            // Null until a model has been set.
            return mBookmarksModel;
        }
    }
}
