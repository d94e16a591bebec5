/*
 * Handles incoming Firebase push messages and token refreshes for Localytics. Each received
 * message is first reported to Localytics. If it carries a non-empty message or title, a
 * notification is posted that opens PushTrackingActivity with every data field as an extra. An
 * optional "ll" JSON field supplies the notification id and channel, with fixed fallbacks when it
 * is absent or unparseable. On Android O and later, the channel is created the first time it is
 * used.
 */
package com.mirolio

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.obnomex.app.R
import com.localytics.androidx.Localytics
import org.json.JSONException
import org.json.JSONObject

open class LocalyticsFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        // Entries with null values are dropped, and the map is cast so it can be passed to
        // Localytics as a plain string map.
        val payload = remoteMessage.data.filterValues { it != null } as Map<String, String?>
        Localytics.tagPushReceivedEvent(payload as Map<String, String>?)
        val message = data["message"]
        val title = data["title"]
        // Data-only pushes with neither field set are still tagged above, but they show nothing.
        if (!TextUtils.isEmpty(message) || !TextUtils.isEmpty(
                title
            )
        ) {
            showNotification(data, message, title)
        }
    }

    private fun showNotification(data: Map<String, String?>, message: String?, title: String?) {
        val context: Context = this
        val intent = Intent(context, PushTrackingActivity::class.java)
        val extras = Bundle()
        for ((key, value) in data) {
            extras.putString(key, value)
        }
        intent.putExtras(extras)
        // This value is both the PendingIntent request code and the notification id. Pushes
        // sharing a "ca" value, or all lacking a valid one (id 1), replace each other's
        // notification. With FLAG_UPDATE_CURRENT, the newest push's extras also overwrite those of
        // the shared PendingIntent.
        val requestCode = getRequestCode(extras)
        val pendingIntent =
            PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        val channelId = getLocalyticsChannel(context, extras)
        createNotificationChannelIfNeeded(channelId)
        val notificationBuilder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(if (TextUtils.isEmpty(title)) getString(R.string.app_name) else title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setContentIntent(pendingIntent)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(requestCode, notificationBuilder.build())
    }

    private fun getRequestCode(extras: Bundle): Int {
        if (extras.containsKey("ll")) {
            try {
                val ll = JSONObject(extras.getString("ll"))
                // For example, ll = {"ca": 42} gives 42. A missing or non-numeric "ca" throws
                // JSONException, which falls through to 1.
                return ll.getInt("ca")
            } catch (e: JSONException) {
            }
        }
        return 1
    }

    private fun getLocalyticsChannel(context: Context, extras: Bundle): String {
        var channelId: String? = null
        if (extras.containsKey("ll")) {
            try {
                val ll = JSONObject(extras.getString("ll"))
                // optString returns an empty string when "channel" is missing, and that sends
                // control into the fallback below.
                channelId = ll.optString("channel")
            } catch (e: JSONException) {
            }
        }
        if (TextUtils.isEmpty(channelId)) {
            //Fallback to look for channel id string resource in host app
            channelId = "localytics_default"
            try {
                // A value from the host app's resources overrides the literal default. If the
                // lookup throws, "localytics_default" is kept.
                channelId = context.resources.getString(R.string.ll_default_push_channel_id)
            } catch (e: Exception) {
                //Use default channel id
            }
        }
        // channelId is non-null here, because every path that could leave it empty assigns a
        // default above.
        return channelId!!
    }

    private fun createNotificationChannelIfNeeded(channelId: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Creation is skipped when the channel already exists, so later changes to the name or
            // description strings never reach an existing channel.
            if (notificationManager.getNotificationChannel(channelId) == null) {
                //Attempt to read NotificationChannel Name and Description from strings.xml of host app
                //If they don't exist, use defaults
                var channelName = "Push Notifications"
                try {
                    channelName = resources.getString(R.string.ll_default_push_channel_name)
                } catch (e: Exception) {
                }
                var channelDescription = "Notifications from Localytics"
                try {
                    channelDescription =
                        resources.getString(R.string.ll_default_push_channel_description)
                } catch (e: Exception) {
                }
                val notificationChannel =
                    NotificationChannel(
                        channelId,
                        channelName,
                        NotificationManager.IMPORTANCE_DEFAULT
                    )
                notificationChannel.description = channelDescription
                notificationManager.createNotificationChannel(notificationChannel)
            }
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Each refreshed FCM token is handed to Localytics as the push registration id, so it can
        // keep targeting this device.
        Localytics.setPushRegistrationId(token)
    }
}
