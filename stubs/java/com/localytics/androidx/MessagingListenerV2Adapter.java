/*
 * Stand-in for the Localytics SDK (com.localytics.androidx), which no registry serves.
 * Only the members the app calls. No Localytics service is reached: nothing is tagged, sent or shown.
 */
package com.localytics.androidx;

import androidx.core.app.NotificationCompat;

/** Messaging callbacks; each default hands the builder back unchanged. */
public class MessagingListenerV2Adapter {
    public NotificationCompat.Builder localyticsWillShowPushNotification(NotificationCompat.Builder builder, PushCampaign campaign) {
        return builder;
    }

    public NotificationCompat.Builder localyticsWillShowPlacesPushNotification(NotificationCompat.Builder builder, PlacesCampaign campaign) {
        return builder;
    }
}
