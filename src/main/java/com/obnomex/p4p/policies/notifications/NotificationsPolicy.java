/*
 * Routes notification taps back into the app and hands out cached notification outputs.
 * createAppLaunchIntent stores title, body and action as extras on the app's default open intent.
 * When that intent comes back, processIntent detects those extras, extractNotificationInfo wraps
 * them in a NotificationInfo, and the subclass's onNotificationClick decides whether they are
 * removed. Outputs are created lazily through the subclass's createNotificationOutput and kept in
 * a map under one of four identifiers, so each identifier yields one instance per policy.
 */
package com.obnomex.p4p.policies.notifications;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.obnomex.p4p.core.App;

import java.util.HashMap;

public abstract class NotificationsPolicy {

    /**
     * Holds the same value as the single-output identifier below.
     */
    public static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "NO_MAIN_SINGLE";
    /**
     * Passed to requestPermissions so that the result of this particular request can be told apart
     * by its code.
     */
    public static final int POST_NOTIFICATIONS_REQUEST_CODE = 192837;

    /**
     * Extra keys that mark an intent as coming from a notification; isNotificationOriginatedIntent
     * treats the presence of any one of them as enough.
     */
    public static String EXTRA_NOTIFICATION_ACTION = "extraNotificationAction",
            EXTRA_NOTIFICATION_TITLE = "extraNotificationTitle",
            EXTRA_NOTIFICATION_DESCRIPTION = "extraNotificationDescription";

    protected static final String NOTIFICATION_OUTPUT_MAIN_MULTIPLE = "NO_MAIN_MULTIPLE";
    protected static final String NOTIFICATION_OUTPUT_MAIN_SINGLE = "NO_MAIN_SINGLE";
    protected static final String NOTIFICATION_OUTPUT_MAIN_SILENT = "NO_MAIN_SILENT";
    protected static final String NOTIFICATION_OUTPUT_MAIN_MULTIPLE_SILENT = "NO_MAIN_MULTIPLE_SILENT";

    /**
     * Filled only by getNotificationOutput, so each identifier is created at most once per policy
     * instance.
     */
    protected HashMap<String, NotificationOutput> mNotificationOutputs;

    protected NotificationsPolicy() {
        mNotificationOutputs = new HashMap<>();
    }

    /**
     * This method tells the current state of notifications according to the android on application
     * level. The returned boolean is basically the same as {@see NotificationManagerCompat#areNotificationsEnabled()}
     */
    public boolean areNotificationsEnabled() {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(App.get());
        return notificationManagerCompat.areNotificationsEnabled();
    }

    /**
     * Removing all three keys makes isNotificationOriginatedIntent return false afterwards, so
     * processing the same intent again does not repeat the tap handling.
     */
    public void clearNotificationDataFromIntent(Intent intent) {
        if (intent == null) return;

        intent.removeExtra(EXTRA_NOTIFICATION_TITLE);
        intent.removeExtra(EXTRA_NOTIFICATION_DESCRIPTION);
        intent.removeExtra(EXTRA_NOTIFICATION_ACTION);
    }

    public Intent createAppLaunchIntent(String title, String body, String action) {
        // Null arguments are skipped rather than stored, so if all three are null the intent
        // carries no notification extras and later extracts to null.
        Intent appLaunchIntent = App.get().getDefaultAppOpenIntent();
        if (title != null) appLaunchIntent.putExtra(EXTRA_NOTIFICATION_TITLE, title);
        if (body != null) appLaunchIntent.putExtra(EXTRA_NOTIFICATION_DESCRIPTION, body);
        if (action != null) appLaunchIntent.putExtra(EXTRA_NOTIFICATION_ACTION, action);
        // FLAG_ACTIVITY_CLEAR_TOP is ORed in so that flags already set on the default intent are
        // kept.
        appLaunchIntent.setFlags(appLaunchIntent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return appLaunchIntent;
    }

    /**
     * Called once per identifier from getNotificationOutput, with the sound from the first request
     * for that identifier.
     */
    protected abstract NotificationOutput createNotificationOutput(String identifier, Uri sound);

    /**
     * Returns null for a null intent or when none of the three extras yields a non-null string;
     * extras are cleared only when something was found and clearIntentData is true.
     */
    public NotificationInfo extractNotificationInfo(Intent notIntent, boolean clearIntentData) {
        if (notIntent == null) return null;
        String tit = null, desc = null, action = null;

        if (notIntent.hasExtra(EXTRA_NOTIFICATION_TITLE))
            tit = notIntent.getStringExtra(EXTRA_NOTIFICATION_TITLE);
        if (notIntent.hasExtra(EXTRA_NOTIFICATION_DESCRIPTION))
            desc = notIntent.getStringExtra(EXTRA_NOTIFICATION_DESCRIPTION);
        if (notIntent.hasExtra(EXTRA_NOTIFICATION_ACTION))
            action = notIntent.getStringExtra(EXTRA_NOTIFICATION_ACTION);

        if (tit != null || desc != null || action != null) {
            if (clearIntentData) clearNotificationDataFromIntent(notIntent);
            return new NotificationInfo(notIntent, tit, desc, action);
        }
        return null;
    }

    /**
     * The base implementation resolves no path and always returns null.
     */
    public Uri getCustomSoundUri(String path) {
        return null;
    }

    public final NotificationOutput getMainMultipleNotificationOutput(Uri sound) {
        String identifier = NOTIFICATION_OUTPUT_MAIN_MULTIPLE;
        return getNotificationOutput(identifier, sound);
    }

    public final NotificationOutput getMainMultipleSilentNotificationOutput() {
        String identifier = NOTIFICATION_OUTPUT_MAIN_MULTIPLE_SILENT;
        return getNotificationOutput(identifier, null);
    }

    public final NotificationOutput getMainSilentNotificationOutput() {
        String identifier = NOTIFICATION_OUTPUT_MAIN_SILENT;
        return getNotificationOutput(identifier, null);
    }

    public final NotificationOutput getMainSingleNotificationOutput(Uri sound) {
        String identifier = NOTIFICATION_OUTPUT_MAIN_SINGLE;
        return getNotificationOutput(identifier, sound);
    }

    /**
     * On a cache hit no new output is made; customizeSound is called with the new sound, null
     * included. For example, a second getMainSingleNotificationOutput call with a different Uri
     * changes the cached output's sound, and the silent getters always pass null.
     */
    protected NotificationOutput getNotificationOutput(String identifier, Uri sound) {
        NotificationOutput notificationOutput = mNotificationOutputs.get(identifier);
        if (notificationOutput == null) {
            notificationOutput = createNotificationOutput(identifier, sound);
            mNotificationOutputs.put(identifier, notificationOutput);
        } else
            notificationOutput.customizeSound(sound);
        return notificationOutput;
    }

    public boolean isNotificationOriginatedIntent(Intent intent) {
        if (intent == null) return false;

        return (intent.hasExtra(EXTRA_NOTIFICATION_TITLE)
                || intent.hasExtra(EXTRA_NOTIFICATION_DESCRIPTION)
                || intent.hasExtra(EXTRA_NOTIFICATION_ACTION));
    }

    /**
     * Returning true asks processIntent to strip the notification extras; returning false leaves
     * them on the intent.
     */
    protected abstract boolean onNotificationClick(NotificationInfo notificationInfo);

    public void processIntent(Intent intent) {
        if (intent == null) return;

        if (isNotificationOriginatedIntent(intent)) {
            NotificationInfo notIntent = extractNotificationInfo(intent, false);
            // A null NotificationInfo means the keys existed but held no strings, so they are
            // cleared without calling the subclass.
            boolean clearIntentData = notIntent == null || onNotificationClick(notIntent);
            if (clearIntentData) clearNotificationDataFromIntent(intent);
        }
    }

    public void requestNotificationsPermission(Activity activity) {
        if (activity == null) return;

        // Below Android 13 (TIRAMISU) there is no runtime permission for posting notifications, so
        // nothing is requested; if the permission is already granted, the method returns before
        // prompting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                return;

            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, POST_NOTIFICATIONS_REQUEST_CODE);
        }
    }
}
