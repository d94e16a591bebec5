/*
 * Checks whether an exception is the system's refusal to start a foreground service.
 */
package com.obnomex.audio.media;

import android.app.ForegroundServiceStartNotAllowedException;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * Tells whether the system refused to start a foreground service (Android 12+). Kept in a class of
 * its own so the API 31 exception class is only loaded on devices that have it.
 */
public class ForegroundStartExceptionChecker {

	@RequiresApi(api = Build.VERSION_CODES.S)
	public static boolean isForegroundStartException(Exception e) {
		// Callers must check that Build.VERSION.SDK_INT is at least S before calling.
		return e instanceof ForegroundServiceStartNotAllowedException;
	}
}
