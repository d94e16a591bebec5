/*
 * Initialises CloudManager once the app has state and a user id. The constructor runs this check
 * at once, and later batches of user-id and app-init events repeat it. The init itself runs on the
 * shared serial executor, and only when the user id has changed or CloudManager is not yet
 * initialised.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import com.obnomex.events.EventAccumulator;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.userid.UserIdPolicy;

import java.util.List;

public class CloudManagerInitTrigger extends EventAccumulator {

    public CloudManagerInitTrigger() {
        super(2000, "evUserIdEstablished", "evUserIdChanged", "evAppInitDone");
        // Passing null works because onAccumulatedEvents never reads its list.
        onAccumulatedEvents(null);
    }

    @Override
    public void onAccumulatedEvents(List<AccumulatedEvent> pEvents) {
        final UserIdPolicy.UserId userId = App.get().getUserIdPolicy().getUserId();
        if (App.get().getState() == null || userId == null) {
            // Returning here skips processingStarted, so no processingDone is owed.
            return;
        }

        processingStarted();

        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (userId != null && userId.hasChanged() || !CloudManager.isInitialized()) {
                    App.logf("P4PLib2", "Performing CloudManager.init() for " + userId);
                    CloudManager.init();
                }
            }
        };

        App.get().getP4PSerialExecutor().execute(r);

        // Reached right after the runnable is queued, before it has run.
        processingDone();
    }

}
