/*
 * Builds the cloud bookmarks list once, at construction: it copies every bookmark from the manager
 * singleton, then drops those whose issue the user issues model reports as not accessible.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.bookmarks.Bookmark;
import com.obnomex.p4p.policies.bookmarks.BookmarksModel;
import com.obnomex.p4p.policies.userissues.UserIssuesModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CloudBookmarksModel extends BookmarksModel {

    protected CloudBookmarksModel() {

        mBookmarks = new ArrayList<>();

        List<CloudBookmark> bookmarks = CloudBookmarksManager.get().getAllBookmarks(false);

        UserIssuesModel uim = App.get().getUserIssuesPolicy().getUserIssuesModel();

        mBookmarks.addAll(bookmarks);

        Iterator<Bookmark> iterator = mBookmarks.iterator();

        while (iterator.hasNext()) {

            Bookmark b = iterator.next();

            // With no user issues model nothing is filtered, and all bookmarks are kept.
            if (uim != null && !uim.hasAccessibleIssue(b.getIssueId()))
                iterator.remove();

        }

    }

}
