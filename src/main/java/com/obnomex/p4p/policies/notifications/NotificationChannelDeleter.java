/*
 * Deletes a notification channel through a class that only Oreo or later code should load, so
 * older versions never reach the Oreo-only method.
 */
package com.obnomex.p4p.policies.notifications;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.os.Build;

/**
 * Keeps the Oreo-only NotificationManager call out of classes that run on older versions.
 */
@TargetApi(Build.VERSION_CODES.O)
public class NotificationChannelDeleter {

    public static void deleteChannel(NotificationManager notificationManager, String channelId) {
        // Callers must check Build.VERSION.SDK_INT against O before calling.
        notificationManager.deleteNotificationChannel(channelId);
    }
}
