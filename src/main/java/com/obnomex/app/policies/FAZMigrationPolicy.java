/*
 * Besides the legacy migration of its base class, it runs a takeover of a login from the Plus app.
 * migrateFromPlusApp records the Plus app id and then either posts the result at once or keeps the
 * subscription it created. uiEvent waits for that subscription's check event and then posts the
 * result. postResult always clears the kept subscription, so a run posts at most once.
 */
package com.obnomex.app.policies;

import com.obnomex.app.FAZApp;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.policies.migration.legacyp4p.LegacyP4PMigrationPolicy;

import java.util.HashMap;

/**
 * Migration from the legacy app's stores, and the take-over of a login from the Plus app: the
 * Plus app hands its app id and login token over, the token becomes the pending token of a new
 * external subscription, and the outcome of that subscription's check is posted as
 * "evPlusMigrationFinished" with {"plusAppId": String, "result": Boolean}.
 */
public class FAZMigrationPolicy extends LegacyP4PMigrationPolicy implements EvReceiver {

    public static final String EV_PLUS_MIGRATION_FINISHED = "evPlusMigrationFinished";

    private String mPlusAppId = null;
    /**
     * The subscription whose check result is awaited; null when no takeover is waiting.
     */
    private ExternalAbo mPlusMigrationAbo = null;

    public FAZMigrationPolicy(String settingsSk, String archiveSk, String aboSk, String bundleId) {
        super(settingsSk, archiveSk, aboSk, bundleId);
        // All three check outcomes are registered, so a waiting takeover ends on whichever of them
        // arrives.
        EV.register("evExternalAboCheckStatusValid", this);
        EV.register("evExternalAboCheckStatusInvalid", this);
        EV.register("evExternalAboCheckStatusFailedToCheck", this);
    }

    public void migrateFromPlusApp(String plusAppId, String plusToken) {
        mPlusAppId = plusAppId;
        mPlusMigrationAbo = null;

        FAZAccessPolicy accessPolicy = FAZApp.get().getAccessPolicy();
        // With no token, or when this app already has a valid login, nothing is taken over. The
        // migration then counts as done only if a valid login exists.
        if (plusToken == null || plusToken.length() == 0 || accessPolicy.findFAZExternalAbo() != null) {
            // Example: an empty token while a login exists posts true, and an empty token without
            // one posts false.
            postResult(accessPolicy.findFAZExternalAbo() != null);
            return;
        }

        accessPolicy.migrateFromPlusApp(plusToken);
        // The subscription created for the token; its check result arrives as an event.
        mPlusMigrationAbo = accessPolicy.getFirstValidExternalAbo();
        // Without a subscription to wait for, failure is posted at once.
        if (mPlusMigrationAbo == null) {
            postResult(false);
        }
    }

    private void postResult(boolean success) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("plusAppId", mPlusAppId);
        result.put("result", success);
        mPlusMigrationAbo = null;
        EV.post(EV_PLUS_MIGRATION_FINISHED, result);
    }

    @Override
    public boolean uiEvent(String event, Object data) {
        // Compared by identity, so check events of other subscriptions are ignored, and nothing
        // more is posted after postResult has cleared the field.
        if (mPlusMigrationAbo != null && data == mPlusMigrationAbo) {
            if (event.equals("evExternalAboCheckStatusValid")) {
                postResult(true);
            } else if (event.equals("evExternalAboCheckStatusInvalid")
                    || event.equals("evExternalAboCheckStatusFailedToCheck")) {
                postResult(false);
            }
        }
        return true;
    }
}
