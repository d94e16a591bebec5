/*
 * Push settings layer over the base push policy and TMGSManager. The master switch combines the
 * app-level flag with the system's notification permission, and auto-download has no state of its
 * own but follows that switch. Group channels go through the base policy's channel list and
 * subscription request. Topic pushes go to TMGSManager, and every topic call does nothing while
 * TMGSManager.get() is null.
 */
package com.obnomex.app.policies;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Pair;

import androidx.core.app.NotificationManagerCompat;

import com.obnomex.events.EV;
import com.obnomex.p4p.policies.push.DirectPushMessagesPolicy;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.p4p.tmgs.TMGSTopicFolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's push settings: the master switch (pushes on app level), one channel per newspaper
 * group on the push server, and topic pushes, which TMGS subscribes on its own server.
 */
public class FAZPushMessagesPolicy extends DirectPushMessagesPolicy {

    /**
     * Posted with the channel id as data right after a group subscription is requested.
     */
    public static final String EV_PDFGROUP_PUSH_STATE_CHANGED = "EV_PDFGROUP_PUSH_STATE_CHANGED";

    public FAZPushMessagesPolicy() {
        super();
    }

    /**
     * On only while pushes are enabled on app level and the system lets the app notify.
     */
    public boolean getSettingPushOn(Activity activity) {
        return pushesEnabledOnAppLevel() && NotificationManagerCompat.from(activity).areNotificationsEnabled();
    }

    /**
     * Switching on while the system blocks the app's notifications also opens the system
     * settings, where the user can allow them.
     */
    public void setSettingPushOn(Activity activity, boolean on) {
        // The app-level flag is set first, so it holds even if the user leaves notifications
        // blocked in the system settings.
        setPushesEnabledOnAppLevel(on);
        if (on && !NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
            openPushSettings(activity);
        }
    }

    /**
     * Automatic downloads are started by pushes, so they need pushes switched on.
     */
    public boolean getAutoDownloadState(Activity activity) {
        return getSettingPushOn(activity);
    }

    public void setAutoDownloadState(Activity activity, boolean on) {
        // Switching off leaves pushes as they are. Switching on turns the master switch on only
        // when it is off.
        if (on && !getSettingPushOn(activity)) {
            setSettingPushOn(activity, true);
        }
    }

    /**
     * The push server's channels as (title, channel id), in the server's order. Channels
     * without a name are left out.
     */
    public List<Pair<String, String>> getGroupChannels() {
        List<Pair<String, String>> groups = new ArrayList<Pair<String, String>>();
        // The channels are read from the base policy's current list, and their order is kept.
        for (PushChannel channel : getCurrChannelList()) {
            if (channel.getName() != null && channel.getName().length() > 0) {
                groups.add(new Pair<String, String>(channel.getName(), channel.getId()));
            }
        }
        return groups;
    }

    public boolean getGroupPushState(String channelId) {
        // A null id counts as not subscribed.
        if (channelId == null) return false;
        return getChannel(channelId).isSubscribed();
    }

    public void setPushState(String channelId, boolean on) {
        if (channelId == null) return;
        // Makes sure the channel maps exist before the subscription is requested.
        getCurrChannelList();
        requestSubcribeToChannel(channelId, on);
        EV.post(EV_PDFGROUP_PUSH_STATE_CHANGED, channelId);
    }

    public boolean getTopicPushState(TMGSTopicFolder topic) {
        // Without a TMGSManager every topic counts as not subscribed.
        return TMGSManager.get() != null && TMGSManager.get().hasPushSubscription(topic);
    }

    public boolean getTopicPushState(String topicPhrase) {
        return TMGSManager.get() != null && TMGSManager.get().hasPushSubscription(topicPhrase);
    }

    /**
     * TMGSManager posts EV_TOPIC_PUSH_STATE_CHANGED once the server has answered.
     */
    public void setPushState(TMGSTopicFolder topic, boolean on) {
        if (TMGSManager.get() == null || topic == null) return;
        if (on) {
            TMGSManager.get().addPushSubscription(topic);
        } else {
            TMGSManager.get().deletePushSubscription(topic);
        }
    }

    /**
     * Opens the system's notification settings of this app.
     */
    public void openPushSettings(Activity activity) {
        if (activity == null) return;
        Intent intent;
        // The per-app notification settings screen exists from Android 8 (API 26) on. Older
        // devices get the app details screen, addressed by a package: URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        }
        activity.startActivity(intent);
    }
}
