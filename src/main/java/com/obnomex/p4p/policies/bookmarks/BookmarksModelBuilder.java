/*
 * Collects edits to a bookmark list and keeps removed entries apart. buildAndUpdate turns the
 * builder into a BookmarksModel on the serial executor and hands it to the bookmarks policy.
 */
package com.obnomex.p4p.policies.bookmarks;

import com.obnomex.p4p.core.App;

import java.util.ArrayList;
import java.util.List;

public class BookmarksModelBuilder{

    public static final String TAG = "P4PLib2";

    protected boolean mChanged = false;

    protected List<Bookmark> mBookmarks = new ArrayList<>();

    protected List<Bookmark> mRemoved = new ArrayList<>();

    public boolean hasChanged() {
        return mChanged;
    }

    public boolean remove(Bookmark bm) {
        // The change flag is set even when the bookmark is not in the list, so a later
        // buildAndUpdate still rebuilds.
        mChanged = true;

        int idx = mBookmarks.indexOf(bm);
        if(idx < 0) return false;

        mRemoved.add(mBookmarks.get(idx));
        mBookmarks.remove(idx);
        return true;
    }

    public BookmarksModel build() {
        return new BookmarksModel();
    }

    public void buildAndUpdate(final boolean force) {
        // Nothing is done unless something changed or the caller forces it; any failure while
        // building or storing is swallowed.
        if(!hasChanged() && !force) return;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    BookmarksModel model = build();
                    App.get().getBookmarksPolicy().setBookmarksModel(model);
                }catch (Throwable ignored){}
            }
        };
        App.get().getP4PSerialExecutor().execute(runnable);
    }

    public void copy(BookmarksModel model) {
        // Only the current list is replaced; the removed entries and the change flag are kept as
        // they were.
        mBookmarks.clear();
        mBookmarks.addAll(model.mBookmarks);
    }
}
