package com.obnomex.p4p.policies.notifications;

import android.content.Intent;
import android.net.Uri;

import java.util.Map;

/**
 * A notification output: a notification channel with its own range of notification ids.
 */
public interface NotificationOutput {

    /**
     * @return number of notifications of this output currently shown
     */
    int getCurrentNotificationsCount();

    /**
     * Cancels the notifications of this output.
     */
    void clear();

    /**
     * Creates a builder for a new notification of this output.
     *
     * @param eventIntent
     *            Intent for PendingIntent.getActivity
     * @param data
     *            notification custom data, may be null
     * @return the NotificationBuilder
     */
    NotificationBuilder newNotification(Intent eventIntent, Map<String, String> data);

    /**
     * @return the id of the notification channel used by this output
     */
    String getChannelId();

    /**
     * @return the id for the next notification of this output
     */
    int getNextNotificationId();

    /**
     * @return the small icon resource for notifications of this output
     */
    int getNotificationIconResource();

    /**
     * @return the title used when a notification has none
     */
    String getDefaultNotificationTitleForOutput();

    /**
     * Changes the sound of the output.
     *
     * @param soundUri
     *            the sound Uri
     */
    void customizeSound(Uri soundUri);
}
