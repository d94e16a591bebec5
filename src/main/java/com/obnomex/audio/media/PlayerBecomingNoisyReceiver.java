/*
 * Holds one AudioPlayer and pauses it when the noisy broadcast arrives; INTENT_FILTER is the
 * filter to register this receiver with.
 */
package com.obnomex.audio.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Pauses playback when the audio output becomes noisy, e.g. when headphones are unplugged.
 */
public class PlayerBecomingNoisyReceiver extends BroadcastReceiver {

	public static final IntentFilter INTENT_FILTER = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

	protected final AudioPlayer mPlayer;

	public PlayerBecomingNoisyReceiver(AudioPlayer player) {
		mPlayer = player;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The action is checked again, so other broadcasts are ignored; a null player or one that
		// is not playing is left alone, so a repeated broadcast does nothing.
		if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) && mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.pause();
		}
	}
}
