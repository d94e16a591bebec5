package com.obnomex.util;

public class VersionComparator {

	/**
	 * Fields left unset stay 0, so "2" compares like "2.0.0".
	 */
	public static class Version {
		int major;
		int minor;
		int patch;
	}

	/**
	 * Compare 2 versions
	 * 
	 * @param arg1
	 *            version object that corresponds to an app version
	 * @param arg2
	 *            version object that corresponds to an app version
	 * @return (-1) if arg1 is greater, (0) if both are equal, (1) if arg2
	 *         is greater
	 */
	public static int compare(Version arg1, Version arg2) {

		// compare major
		if (arg1.major == arg2.major
				&& (arg1.minor == arg2.minor
				&& (arg1.minor == arg2.minor && arg1.patch == arg2.patch))) {
			// Equal only when all three parts match. The sign is inverted: -1 means arg1 is the
			// higher version.
			return 0;
		} else if (arg1.major > arg2.major) {
			return -1;
		} else if (arg1.major < arg2.major) {
			return 1;
		}
		// compare minor
		if (arg1.major == arg2.major && (arg1.minor > arg2.minor)) {
			return -1;
		} else if (arg1.major == arg2.major && (arg1.minor < arg2.minor)) {
			return 1;
		}
		// compare patch
		if (arg1.major == arg2.major && (arg1.minor == arg2.minor)
				&& (arg1.patch > arg2.patch)) {
			return -1;
		} else if (arg1.major == arg2.major && (arg1.minor == arg2.minor)
				&& (arg1.patch < arg2.patch)) {
			return 1;
		}

		return 0;
	}

	/**
	 * Compare 2 versions
	 * 
	 * @param v1
	 *            String representing the app version
	 * @param v2
	 *            String representing the app version
	 * @return (-1) if v1 is greater, (0) if both are equal, (1) if v2
	 *         is greater
	 */
	public static int compare(String v1, String v2) {
		Version arg1 = parse(v1);
		Version arg2 = parse(v2);

		return compare(arg1, arg2);
	}

	/**
	 * Parses a dotted version string; missing or non-numeric parts become 0.
	 */
	public static Version parse(String versionString) {
		Version version = new Version();

		// The dot is escaped because split takes a regex. A null string throws
		// NullPointerException here. Parts after the third are ignored, and a part like "3-beta"
		// fails to parse and counts as 0.
		String[] split = versionString.split("\\.");
		// Only a string made of dots yields an empty array, since split drops trailing empty
		// strings. An empty string gives one empty part, which also ends up as 0.
		if (split.length > 0) {
			for (int i = 0; i < split.length; i++) {
		
				if (i == 0) {
					try {
						version.major = Integer
								.parseInt(split[i]);
					} catch (Exception ne) {
						version.major = 0;
					}
				} else if (i == 1) {
					try {
						version.minor = Integer
								.parseInt(split[i]);
					} catch (Exception ne) {
						version.minor = 0;
					}
				} else if (i == 2) {
					try {
						version.patch = Integer
								.parseInt(split[i]);
					} catch (Exception ne) {
						version.patch = 0;
					}
				}
			}
		} else {
			version.major = 0;
			version.minor = 0;
			version.patch = 0;
		}
		
		return version;
	}
}
