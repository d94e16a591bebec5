/*
 * Ignores whatever was copied or added to it and always builds a model with no bookmarks.
 */
package com.obnomex.p4p.policies.bookmarks;

/**
 * Builder of the inactive bookmarks policy: every model it builds is empty.
 */
public class InactiveBookmarksModelBuilder extends BookmarksModelBuilder {

    @Override
    public BookmarksModel build() {
        return new BookmarksModel();
    }
}
