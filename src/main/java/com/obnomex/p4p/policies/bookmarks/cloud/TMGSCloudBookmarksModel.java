/*
 * Builds a bookmarks model from every cloud bookmark the manager returns. It then drops each
 * bookmark whose issue id matches neither a document in the state's PDF places nor one of the user
 * issues. Each bookmark rescans both lists, so the cost grows with the number of bookmarks times
 * the number of documents.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.bookmarks.Bookmark;
import com.obnomex.p4p.policies.bookmarks.BookmarksModel;
import com.obnomex.p4p.policies.userissues.UserIssuesModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TMGSCloudBookmarksModel extends BookmarksModel {

    protected TMGSCloudBookmarksModel() {
        super();
        mBookmarks = new ArrayList<>();

        List<CloudBookmark> allBm = CloudBookmarksManager.get().getAllBookmarks(false);
        UserIssuesModel userModel = App.get().getUserIssuesPolicy().getUserIssuesModel();

        // The bookmarks are added to a new list, so removals below leave allBm unchanged.
        mBookmarks.addAll(allBm);

        /*Alle bookmarks rausschmeissen, die nicht vorhanden sind*/
        //1. Verfuegbare docs

        for (Iterator<Bookmark> it = mBookmarks.iterator(); it.hasNext(); ) {
            Bookmark bm = it.next();
            boolean isOK = false;

            /*Check verfuegbar*/
            for (Issue i : App.get().getState().getPdfPlaces().getAllDocs()) {
                if (bm.getIssueId() == i.getId()) {
                    isOK = true;
                    break;
                }
            }

            // User issues are checked only when no PDF-place document matched. Example: a bookmark
            // for issue 42 that is missing from the places but present among the user issues is
            // kept.
            if (!isOK) {
                /*Check Zusatzdocs*/
                for (Issue i : userModel.getAllUserIssues(null)) {
                    if (bm.getIssueId() == i.getId()) {
                        isOK = true;
                        break; /*ok*/
                    }
                }
            }

            // Removing through the iterator lets the loop continue over mBookmarks without a
            // ConcurrentModificationException.
            if (!isOK) {
                /*raus damit*/
                it.remove();
            }
        }
    }
}
