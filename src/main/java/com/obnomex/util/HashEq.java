package com.obnomex.util;

import java.util.Arrays;

/**
 * Null-safe equality and stable hash helpers for equals()/hashCode() implementations.
 */
public final class HashEq {

	private HashEq() {
	}

	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public static int hashLongs(long... values) {
		return Arrays.hashCode(values);
	}

	public static int hashObjects(Object... values) {
		return Arrays.hashCode(values);
	}
}
