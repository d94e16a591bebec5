/*
 * Hands the sound uri and its audio attributes to the channel together in one call; both pass
 * through unchanged, with no null checks or defaults added here.
 */
package com.obnomex.audio.media;

import android.app.NotificationChannel;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * See NotificationChannelBadgeSetter. A null sound makes the channel silent.
 */
@RequiresApi(api = Build.VERSION_CODES.O)
public class NotificationChannelSoundSetter {

	public static void setSound(NotificationChannel channel, Uri sound, AudioAttributes audioAttributes) {
		channel.setSound(sound, audioAttributes);
	}
}
