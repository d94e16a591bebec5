/*
 * Returns a notification channel's sound Uri from a class marked for API 26, so callers can check
 * the platform version before reaching the channel call.
 */
package com.obnomex.p4p.policies.notifications;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.net.Uri;
import android.os.Build;

/**
 * Keeps the Oreo-only NotificationChannel call out of classes that run on older versions.
 */
@TargetApi(Build.VERSION_CODES.O)
public class NotificationChannelSoundGetter {

    public static Uri getSound(NotificationChannel channel) {
        return channel.getSound();
    }
}
