/*
 * Exposes the bookmark store to bound clients through an AIDL binder whose methods each forward to
 * CloudBookmarksManager, the same store CloudBookmarksPolicy uses. onBind and onUnbind report the
 * service's start and stop to the app session policy under the class's simple name. onStartCommand
 * keeps the service sticky.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface;
import com.obnomex.p4p.core.App;

import java.util.Date;

public class CloudBookmarksService extends Service {

    /**
     * Calls from other processes run on binder threads rather than the main thread, so the manager
     * methods reached here can be entered at the same time as calls from the UI side.
     */
    private final ICloudBookmarksServiceInterface.Stub mBinder = new ICloudBookmarksServiceInterface.Stub() {

        @Override
        public String addCustomBookmark(String json) {
            CloudBookmark bm = CloudBookmarksManager.getFactory().createCloudBookmarkFromJSON(json);
            // The path is read before addBookmark, so the client gets the location of the
            // bookmark's file as created from the JSON.
            String out = bm.getCloudFile().getFile().getAbsolutePath();
            CloudBookmarksManager.get().addBookmark(bm);
            return out;
        }

        @Override
        public int getLastReadRawPageIdx(int pIssueId) {
            return CloudBookmarksManager.get().getLastReadRawPageIdx(pIssueId);
        }

        @Override
        public boolean hasAvBookmark(int pIssueId, int pRawPageIdx, String pAvId) {
            return CloudBookmarksManager.get().hasAvBookmark(pIssueId, pRawPageIdx, pAvId);
        }

        @Override
        public boolean hasBookmark(int pIssueId, int pRawPageIdx) {
            return CloudBookmarksManager.get().hasBookmark(pIssueId, pRawPageIdx);
        }

        @Override
        public void setAvBookmark(int pIssueId, int pRawPageIdx, String pAvId) {
            CloudBookmarksManager.get().setAvBookmark(pIssueId, pRawPageIdx, pAvId);
        }

        @Override
        public void setBookmark(int pIssueId, int pRawPageIdx, long pCreationTimestamp, int pIdx) {
            // The long is taken as milliseconds since the epoch, the unit java.util.Date uses.
            Date creationDate = new Date(pCreationTimestamp);
            CloudBookmarksManager.get().setBookmark(pIssueId, pRawPageIdx, creationDate, pIdx);
        }

        @Override
        public void setLastReadPage(int pIssueId, int pRawPageIdx) {
            CloudBookmarksManager.get().setLastReadPage(pIssueId, pRawPageIdx);
        }

        @Override
        public void synchronize() {
            CloudBookmarksManager.get().synchronize();
        }

        @Override
        public void unsetAvBookmark(int pIssueId, int pRawPageIdx, String pAvId) {
            CloudBookmarksManager.get().unsetAvBookmark(pIssueId, pRawPageIdx, pAvId);
        }

        @Override
        public void unsetBookmark(int pIssueId, int pRawPageIdx) {
            CloudBookmarksManager.get().unsetBookmark(pIssueId, pRawPageIdx);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Paired with countComponentStop in onUnbind, which uses the same simple class name as its
        // key.
        App.get().getAppSessionPolicy().countComponentStart(getClass().getSimpleName());
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        // START_STICKY asks Android to recreate the service after its process is killed, calling
        // onStartCommand again with a null Intent.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        App.get().getAppSessionPolicy().countComponentStop(getClass().getSimpleName());
        return super.onUnbind(intent);
    }
}
