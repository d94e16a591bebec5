/*
 * Keeps all of CloudBookmarksPolicy's behaviour, but every model it creates, through its builder
 * and update events too, is a TMGSCloudBookmarksModel.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.policies.bookmarks.BookmarksModel;

public class TMGSCloudBookmarksPolicy extends CloudBookmarksPolicy implements EvReceiver {

    public TMGSCloudBookmarksPolicy() {
        super();
    }

    @Override
    public BookmarksModel createBookmarksModel() {
        return new TMGSCloudBookmarksModel();
    }
}
