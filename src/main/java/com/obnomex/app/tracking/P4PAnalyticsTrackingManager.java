/*
 * Applies the user's analytics opt-in to the P4P TrackingManager, reading
 * "prefP4PANALYTICSTrackingOn" when consent management is on and the global FAZTrackingManager
 * flag otherwise. start, also run by onAppCreated, applies that state, and setTrackingDisabled
 * stores a changed choice before switching the manager.
 */
package com.obnomex.app.tracking;

import android.app.Application;
import android.content.SharedPreferences;

import com.obnomex.analytics.TrackingManager;
import com.obnomex.p4p.core.App;

public class P4PAnalyticsTrackingManager {

    P4PAnalyticsTrackingManager(Application application) {

    }

    public boolean isTrackingDisabled() {
        if (ConsentManager.get().isConsentEnabled()) {
            final SharedPreferences sp = App.get().getDefaultPreferences();

            // A missing key counts as disabled until the user opts in.
            if (sp.contains("prefP4PANALYTICSTrackingOn"))
                return !sp.getBoolean("prefP4PANALYTICSTrackingOn", false);
            return true;
        } else {
            return FAZTrackingManager.get().isTrackingDisabled();
        }
    }

    public void onAppCreated() {
        start();
    }

    public void setTrackingDisabled(boolean disabled) {
        if (ConsentManager.get().isConsentEnabled()) {
            final SharedPreferences sp = App.get().getDefaultPreferences();
            final SharedPreferences.Editor editor = sp.edit();

            if (sp.contains("prefP4PANALYTICSTrackingOn")) {

                final boolean enabled = sp.getBoolean("prefP4PANALYTICSTrackingOn", false);

                // An unchanged stored choice returns before the TrackingManager is touched.
                if (disabled == !enabled)
                    return; // abort if nothing changed

                editor.putBoolean("prefP4PANALYTICSTrackingOn", !disabled).apply();

            } else {
                editor.putBoolean("prefP4PANALYTICSTrackingOn", !disabled).apply();
            }
        }

        if (disabled) {
            TrackingManager.get().disableTracking();
        } else {
            TrackingManager.get().enableTracking();
        }
    }

    public void start() {

        // With no TrackingManager instance available, start does nothing.
        if (TrackingManager.get() != null) {
            if (isTrackingDisabled())
                TrackingManager.get().disableTracking();
            else
                TrackingManager.get().enableTracking();
        }
    }

}
