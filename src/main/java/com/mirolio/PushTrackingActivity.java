/*
 * Invisible trampoline for opened notifications. It hands the incoming intent to Localytics, moves
 * its deep link and extras onto the app's launch intent, and finishes in every case, even when
 * there is nothing to launch.
 */
package com.mirolio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.localytics.androidx.Localytics;

/**
 * Target of the notifications that LocalyticsFirebaseMessagingService shows: reports the opened
 * push to Localytics, then starts the app, with the push's deep link as the intent data when it
 * carries one, and closes itself.
 */
public class PushTrackingActivity extends Activity {

    /** Deep link of a Localytics push campaign. */
    public static final String EXTRA_DEEP_LINK_URL = "ll_deep_link_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent pushIntent = getIntent();
        // Runs before anything else, so the open is recorded even when no launch intent exists.
        Localytics.onNewIntent(this, pushIntent);

        // Null when the package declares no launcher activity; the push is then only reported.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            String deepLink = pushIntent != null ? pushIntent.getStringExtra(EXTRA_DEEP_LINK_URL) : null;
            // A missing or empty link leaves the launch intent's data unset, so the launcher
            // activity opens normally.
            if (!TextUtils.isEmpty(deepLink)) {
                launch.setData(Uri.parse(deepLink));
            }
            if (pushIntent != null && pushIntent.getExtras() != null) {
                // All push extras, including the deep link key itself, are copied, so the launched
                // activity can read the campaign data.
                launch.putExtras(pushIntent.getExtras());
            }
            // NEW_TASK lets the launch start or join the app's task. SINGLE_TOP reuses a launcher
            // activity already on top, which then gets the intent in onNewIntent instead of
            // onCreate.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(launch);
        }
        finish();
    }
}
