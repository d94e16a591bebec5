/*
 * Serves bookmark reads and writes by forwarding each call to the shared CloudBookmarksManager,
 * and keeps the current BookmarksModel fresh. The constructor registers for two events and
 * initialises the manager. uiEvent then rebuilds the model whenever evCloudBookmarksUpdated
 * arrives, and creates or retires a CloudSyncTrigger as the app session turns active or inactive.
 * While a trigger exists, batches of document, issue and network events end in a synchronize call,
 * which the bookmarks screen and the model builder also request directly.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.events.EventAccumulator;
import com.obnomex.p4p.cloud.CloudKV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.bookmarks.Bookmark;
import com.obnomex.p4p.policies.bookmarks.BookmarksModel;
import com.obnomex.p4p.policies.bookmarks.BookmarksModelBuilder;
import com.obnomex.p4p.policies.bookmarks.BookmarksPolicy;

import java.util.ArrayList;
import java.util.List;

public class CloudBookmarksPolicy extends BookmarksPolicy implements EvReceiver {

    public CloudBookmarksPolicy() {
        super();
        EV.register("evCloudBookmarksUpdated", this);
        EV.register("evAppSessionActive", this);

        CloudBookmarksManager.init();
    }

    private class CloudSyncTrigger extends EventAccumulator {

        /*protected-inst*/ CloudSyncTrigger() {
            super(5000, "evDocAccessUpdated", "evUserIssuesUpdated", "evNetworkMonitorStatusUpdate");
        }

        @Override
        public void onAccumulatedEvents(List<AccumulatedEvent> pEvents) {
            // Both branches below end with processingDone, so this call is always paired.
            processingStarted();
            // A batch is skipped only when it holds exactly one network status event and no
            // network is active; any other batch syncs. Example: a lone
            // evNetworkMonitorStatusUpdate with hasActiveNetwork false ends without a sync, but
            // that same event together with evDocAccessUpdated, or alone while a network is up,
            // calls synchronize.
            if (pEvents.size() == 1 && pEvents.get(0).eventName.equals("evNetworkMonitorStatusUpdate") && !App.get().getNetworkPolicy().hasActiveNetwork()) {
                processingDone();
            } else {
                CloudBookmarksManager.get().synchronize();
                processingDone();
            }
        }
    }

    /**
     * Non-null only between an active-session event and the next inactive one; uiEvent creates and
     * clears it.
     */
    private CloudSyncTrigger mSyncTrigger = null;

    @Override
    public BookmarksModel createBookmarksModel() {
        return new CloudBookmarksModel();
    }

    @Override
    public <T> List<T> getCustomKVBookmarks(String pNamespace) {
        List<T> out = new ArrayList<T>();
        // Each CloudKV is cast unchecked to T, and the cast does nothing at runtime because
        // generics are erased. A caller whose T does not fit CloudKV therefore gets a
        // ClassCastException only where it uses an element.
        List<CloudKV> kvImpls = CloudBookmarksManager.get().getCustomKVBookmarks(pNamespace);
        for (CloudKV i : kvImpls) {
            out.add((T)i);
        }
        return out;
    }

    @Override
    public int getLastReadPage(int pIssueId) {
        return CloudBookmarksManager.get().getLastReadRawPageIdx(pIssueId);
    }

    @Override
    public boolean hasAvBookmark(int pIssueId, int pRawPageIdx, String pAvId) {
        return CloudBookmarksManager.get().hasAvBookmark(pIssueId, pRawPageIdx, pAvId);
    }

    @Override
    public boolean hasCustomKVBookmark(String pNamespace) {
        return CloudBookmarksManager.get().hasCustomKVBookmark(pNamespace);
    }

    @Override
    public BookmarksModelBuilder newBookmarksModelBuilder() {
        return new CloudBookmarksModelBuilder();
    }

    @Override
    public void onEnterBookmarksScreen() {
        CloudBookmarksManager.get().synchronize();
    }

    @Override
    public void setAvBookmark(int pIssueId, int pRawPageIdx, String pAvId) {
        CloudBookmarksManager.get().setAvBookmark(pIssueId, pRawPageIdx, pAvId);
    }

    @Override
    public void setCustomKVBookmark(String pNamespace, @Nullable String pValue) {
        CloudBookmarksManager.get().setCustomKVBookmark(pNamespace, pValue);
    }

    @Override
    public void setLastReadPage(int pIssueId, int pRawPageIdx) {
        CloudBookmarksManager.get().setLastReadPage(pIssueId, pRawPageIdx);
    }

    @Override
    public boolean uiEvent(String pEventName, Object pEventParam) {
        if (pEventName.equals("evCloudBookmarksUpdated")) {
            // Replaces the model with a fresh one built from the manager's current state;
            // createBookmarksModel is overridable, so subclasses decide the model type here.
            setBookmarksModel(createBookmarksModel());
        }
        else if (pEventName.equals("evAppSessionActive")) {
            // The parameter is unboxed, so this event must carry a non-null Boolean.
            if ((Boolean)pEventParam) {
                mSyncTrigger = new CloudSyncTrigger();
            }
            else {
                // The old trigger is deactivated before the field is cleared; a second inactive
                // event finds null and does nothing.
                if (mSyncTrigger != null) {
                    mSyncTrigger.setInactive();
                    mSyncTrigger = null;
                }
            }
        }
        // Returns true for every event, including ones it does not handle.
        return true;
    }

    @Override
    public void unsetAvBookmark(int pIssueId, int pRawPageIdx, String pAvId) {
        CloudBookmarksManager.get().unsetAvBookmark(pIssueId, pRawPageIdx, pAvId);
    }

    @Override
    public void unsetCustomKVBookmark(String pNamespace) {
        CloudBookmarksManager.get().unsetCustomKVBookmark(pNamespace);
    }

    /**
     * Inner class, so build() reaches the enclosing policy's createBookmarksModel, and a
     * TMGSCloudBookmarksPolicy builder returns its filtered model.
     */
    class CloudBookmarksModelBuilder extends BookmarksModelBuilder {

        @Override
        public BookmarksModel build() {
            // Only removals are pushed to the manager here; entries in mRemoved that are not
            // CloudBookmark instances are skipped.
            for (int i = 0; i < mRemoved.size(); i ++) {
                Bookmark bm = mRemoved.get(i);
                if (bm instanceof CloudBookmark) {
                    CloudBookmarksManager.get().removeBookmark((CloudBookmark) bm);
                }
            }

            // The model is created before synchronize is called, so it reflects the removals just
            // made but not anything the sync brings in.
            BookmarksModel m = createBookmarksModel();
            CloudBookmarksManager.get().synchronize();

            return m;
        }
    }
}
