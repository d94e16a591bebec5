/*
 * Supplies this app's notification settings to the shared base policy. It provides a fixed small
 * icon, the app name as the default title, and the bundled raw sound when the notification names
 * "push.mp3". It also builds an intent that opens MainActivity with a launchTMGS flag and
 * whichever notification texts were given.
 */
package com.obnomex.app.policies;

import android.content.Intent;
import android.net.Uri;

import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.notifications.BaseNotificationsPolicy;
import com.obnomex.p4p.policies.notifications.NotificationsPolicy;

import java.util.Map;

public class FAZNotificationsPolicy extends BaseNotificationsPolicy {

    @Override
    public int getDefaultNotificationIconRes() {
        return R.drawable.ic_stat_name;
    }

    @Override
    public String getDefaultNotificationTitle() {
        return App.get().getString(R.string.app_name);
    }

    @Override
    public Uri getCustomSoundUri(String sound) {
        // The name is matched ignoring case, so "PUSH.MP3" also picks the bundled sound; any other
        // name, including null, goes to the base policy.
        if (sound != null && sound.equalsIgnoreCase("push.mp3"))
            return Uri.parse("android.resource://" + App.get().getPackageName() + "/" + R.raw.push);
        return super.getCustomSoundUri(sound);
    }

    public Intent createTMGSLaunchIntent(String title, String description, String actionExtra, Map<String, String> pArgs) {
        Intent intent = new Intent(App.get(), MainActivity.class);
        intent.putExtra("launchTMGS", true);
        // Null arguments are left out entirely, so the receiver finds no extra at all rather than
        // a stored null.
        if(title!=null)
            intent.putExtra(NotificationsPolicy.EXTRA_NOTIFICATION_TITLE, title);
        if(description!=null)
            intent.putExtra(NotificationsPolicy.EXTRA_NOTIFICATION_DESCRIPTION, description);
        if(actionExtra!=null)
            intent.putExtra(NotificationsPolicy.EXTRA_NOTIFICATION_ACTION, actionExtra);
        // The flag is ORed in so flags already on the intent are kept; with CLEAR_TOP, activities
        // above an existing MainActivity are finished instead of another copy being stacked.
        intent.setFlags(intent.getFlags()|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
}
