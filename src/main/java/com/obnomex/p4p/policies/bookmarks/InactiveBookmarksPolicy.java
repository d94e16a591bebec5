/*
 * Inert bookmarks policy in which writes are ignored. Every query reports no bookmark, the last
 * read page is always 0, custom lists come back empty, and builders are
 * InactiveBookmarksModelBuilder instances. The inherited model getter and setter still work.
 */
package com.obnomex.p4p.policies.bookmarks;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class InactiveBookmarksPolicy extends BookmarksPolicy {

    @Override
    public void setLastReadPage(int issueId, int page) {}

    @Override
    public int getLastReadPage(int issueId) {
        return 0;
    }

    @Override
    public boolean hasAvBookmark(int issueId, int page, String articleId) {
        return false;
    }

    @Override
    public void setAvBookmark(int issueId, int page, String articleId) {

    }

    @Override
    public void unsetAvBookmark(int issueId, int page, String articleId) {

    }

    @Override
    public boolean hasCustomKVBookmark(String key) {
        return false;
    }

    @Override
    public void setCustomKVBookmark(String key, @Nullable String value) {

    }

    @Override
    public void unsetCustomKVBookmark(String key) {

    }

    @Override
    public List<Object> getCustomKVBookmarks(String key) {
        // A new list is returned on each call, so a caller that modifies it affects nothing
        // shared.
        return new ArrayList<>();
    }

    @Override
    public BookmarksModelBuilder newBookmarksModelBuilder() {
        return new InactiveBookmarksModelBuilder();
    }

    @Override
    public void onEnterBookmarksScreen() {
    }
}
