package com.obnomex.util;

/**
 * Lenient parsing of strings: the default is returned when the text is null or not a number.
 */
public final class Parse {

	private Parse() {
	}

	public static int integer(String s, int def) {
		if (s == null) return def;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static long longInteger(String s, long def) {
		if (s == null) return def;
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * "1"/"true" give true, "0"/"false" give false, anything else gives def.
	 */
	public static boolean bool(String s, boolean def) {
		if (s == null) return def;
		String v = s.trim();
		if (v.equals("1") || v.equalsIgnoreCase("true")) return true;
		if (v.equals("0") || v.equalsIgnoreCase("false")) return false;
		return def;
	}
}
