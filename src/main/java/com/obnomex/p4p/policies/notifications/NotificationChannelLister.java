/*
 * Lists the app's notification channels through a class that only Oreo or later code should load,
 * so older versions never reach the Oreo-only method.
 */
package com.obnomex.p4p.policies.notifications;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import java.util.List;

/**
 * Keeps the Oreo-only NotificationManager call out of classes that run on older versions.
 */
@TargetApi(Build.VERSION_CODES.O)
public class NotificationChannelLister {

    public static List<NotificationChannel> getChannels(NotificationManager notificationManager) {
        // Callers must check the API level first; the list holds the channels this app has
        // created.
        return notificationManager.getNotificationChannels();
    }
}
