/*
 * Passes the flag to enableLights on the channel, switching its notification light on or off;
 * nothing else on the channel changes.
 */
package com.obnomex.audio.media;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * See NotificationChannelBadgeSetter.
 */
@RequiresApi(api = Build.VERSION_CODES.O)
public class NotificationChannelLightSetter {

	public static void setShowLights(NotificationChannel channel, boolean showLights) {
		channel.enableLights(showLights);
	}
}
