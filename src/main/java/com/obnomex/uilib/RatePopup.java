package com.obnomex.uilib;

import android.app.Activity;
import android.os.SystemClock;

/**
 * Lets a user interaction trigger the check of the rating popup (see {@link P4PPopupRatingManager}),
 * so a due popup shows while the user is active. The check runs at most every few seconds.
 */
public final class RatePopup {

    private static final long MIN_CHECK_INTERVAL_MS = 5000;

    private static long sLastCheck = 0;

    private RatePopup() {
    }

    public static void onUserInteraction(Activity a) {
        P4PPopupRatingManager manager = P4PPopupRatingManager.get();
        if (manager == null || a == null || a.isFinishing()) return;
        long now = SystemClock.elapsedRealtime();
        if (sLastCheck != 0 && now - sLastCheck < MIN_CHECK_INTERVAL_MS) return;
        sLastCheck = now;
        try {
            manager.forceConditionCheck();
        } catch (Throwable ignored) {
        }
    }
}
