/*
 * Receives Firebase messaging callbacks and routes them. A new token first goes through the
 * superclass handling and is then registered with the app's push policy. A message whose data has
 * an "ll" key is handed wholly to the superclass. Any other message is offered to the download
 * policy with its "action" value, and only when that returns false is it passed to the push
 * policy, with the title, the message and a sound Uri that the notifications policy resolves from
 * the "sound" value.
 */
package com.obnomex.p4p.policies.push;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.RemoteMessage;
import com.mirolio.LocalyticsFirebaseMessagingService;
import com.obnomex.p4p.core.App;

import java.util.Map;

/**
 * The app's messaging service. An app's messaging events reach one service, so this one serves both: marketing
 * pushes, which carry Localytics' "ll" entry, go the Localytics way; the platform's pushes go to the download
 * policy (auto-download) and, unless it consumes them, to the push policy, which shows them. A new token goes to
 * Localytics and to the push server.
 */
public class PushMessagingService extends LocalyticsFirebaseMessagingService {

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        App.get().getPushMessagesPolicy().registerWithToken(token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Checking this first keeps such payloads away from the download and push policies
        // entirely.
        if (data.containsKey("ll")) {
            super.onMessageReceived(remoteMessage);
            return;
        }
        String action = data.get("action");
        // A true result means the download policy consumed the push, and the push policy is
        // skipped.
        if (!App.get().getDownloadPolicy().processPush(action, data)) {
            App.get().getPushMessagesPolicy().onPushMessageReceived(data.get("title"), data.get("message"),
                    App.get().getNotificationsPolicy().getCustomSoundUri(data.get("sound")), action, data);
        }
    }
}
