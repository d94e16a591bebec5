/*
 * Returns a channel's id through two entry points; getId only delegates to resolveId, so both give
 * the same value for the same channel.
 */
package com.obnomex.audio.media;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * See NotificationChannelBadgeSetter.
 */
@RequiresApi(api = Build.VERSION_CODES.O)
public class NotificationChannelIdResolver {

	public static String resolveId(NotificationChannel channel) {
		return channel.getId();
	}

	public static String getId(NotificationChannel channel) {
		return resolveId(channel);
	}
}
