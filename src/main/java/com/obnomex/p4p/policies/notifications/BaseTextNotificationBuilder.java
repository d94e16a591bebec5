/*
 * Turns the title, body text, accent color, sound and tap intent held by NotificationBuilder into
 * a system notification and posts it. buildAndNotify draws a new id from the NotificationOutput,
 * createNotificationBuilder fills a NotificationCompat.Builder for that id on the output's
 * channel, and showNotification posts it under the same id.
 */
package com.obnomex.p4p.policies.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.obnomex.p4p.core.App;

/**
 * Text NotificationBuilder: title, body text (expandable), sound, accent color and the touch intent.
 */
public class BaseTextNotificationBuilder extends NotificationBuilder {

    /**
     * Tag of a pending image load for this notification (kept by the images policy's listener).
     */
    protected Object mTag;

    /**
     * @param notificationOutput
     *            NotificationOutput
     * @param eventIntent
     *            Intent for PendingIntent.getActivity
     */
    public BaseTextNotificationBuilder(NotificationOutput notificationOutput, Intent eventIntent) {
        super(notificationOutput, eventIntent);
    }

    /**
     * Creates the builder with the settings of this notification.
     *
     * @param notificationId
     *            the id the notification will be shown with; also the request code of its PendingIntent
     * @return the NotificationCompat.Builder
     */
    protected NotificationCompat.Builder createNotificationBuilder(int notificationId) {

        // A null title falls back to the output's default, so every notification has one.
        String title = mTitle;
        if (title == null) {
            title = mNotificationOutput.getDefaultNotificationTitleForOutput();
        }

        // The body text appears both collapsed and, through BigTextStyle, expanded; auto cancel
        // removes the notification once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.get(), mNotificationOutput.getChannelId())
                .setSmallIcon(mNotificationOutput.getNotificationIconResource())
                .setContentTitle(title)
                .setContentText(mBodyText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(mBodyText))
                .setAutoCancel(true);

        if (mAccentColor != null) {
            builder.setColor(mAccentColor);
        }

        // From Oreo on the channel decides the sound.
        if (mSoundUri != null) {
            builder.setSound(mSoundUri);
        }

        if (mIntent != null) {
            // The notification id serves as request code, so every notification gets its own
            // PendingIntent; with one shared code, FLAG_UPDATE_CURRENT would give all earlier
            // notifications the extras of the latest intent. FLAG_IMMUTABLE exists from API 23,
            // and apps targeting Android 12 or later must state a mutability flag.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(App.get(), notificationId, mIntent, flags);
            builder.setContentIntent(pendingIntent);
        }

        return builder;
    }

    /**
     * Issues the notification.
     */
    protected void showNotification(NotificationCompat.Builder builder, int notificationId) {
        // Any failure while building or posting is printed and swallowed, and a missing
        // NotificationManager skips posting without a trace.
        try {
            NotificationManager notificationManager = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(notificationId, builder.build());
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public boolean buildAndNotify() {
        final int notificationId = mNotificationOutput.getNextNotificationId();
        showNotification(createNotificationBuilder(notificationId), notificationId);
        // True even when posting failed in showNotification.
        return true;
    }
}
