/*
 * Holds a list of bookmarks and hands out copies of it; changes run through a builder that the
 * bookmarks policy supplies, seeded from this model.
 */
package com.obnomex.p4p.policies.bookmarks;

import com.obnomex.p4p.core.App;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable snapshot of the user's bookmarks. Changes go through {@link #modify()}.
 */
public class BookmarksModel {

    protected ArrayList<Bookmark> mBookmarks = new ArrayList<>();

    public BookmarksModel() {
    }

    public List<Bookmark> getAllBookmarks() {
        // Builds a fresh list on each call, so sorting or editing the result never changes
        // mBookmarks.
        return new ArrayList<>(mBookmarks);
    }

    /**
     * The builder starts from a copy of this model's list, so edits through it leave this model
     * untouched until a new one is built.
     */
    public BookmarksModelBuilder modify() {
        BookmarksModelBuilder builder = App.get().getBookmarksPolicy().newBookmarksModelBuilder();
        builder.copy(this);
        return builder;
    }
}
