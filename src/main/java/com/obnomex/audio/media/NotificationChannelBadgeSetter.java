/*
 * Forwards the badge flag straight to the given channel with no null check, so callers pass an
 * existing channel and call this only on API 26 or later.
 */
package com.obnomex.audio.media;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * NotificationChannel calls in a class of their own, so callers load NotificationChannel (API 26)
 * only behind their version checks.
 */
@RequiresApi(api = Build.VERSION_CODES.O)
public class NotificationChannelBadgeSetter {

	public static void setShowBadge(NotificationChannel channel, boolean showBadge) {
		channel.setShowBadge(showBadge);
	}
}
