package com.obnomex.util;

import android.util.Log;

/**
 * Non-fatal assertions: a failed check is logged with its stack trace and the caller continues.
 */
public final class FF {

	private static final String TAG = "FF";

	private FF() {
	}

	public static void assertTrue(boolean condition) {
		if (!condition) assertionFailed("assertTrue failed");
	}

	public static void assertFalse(boolean condition) {
		if (condition) assertionFailed("assertFalse failed");
	}

	public static void assertNotNull(Object o) {
		if (o == null) assertionFailed("assertNotNull failed");
	}

	public static void assertionFailed(String msg) {
		Log.e(TAG, "Assertion failed: " + msg, new AssertionError(msg));
	}
}
