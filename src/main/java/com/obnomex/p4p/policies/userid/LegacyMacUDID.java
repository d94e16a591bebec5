/*
 * Static helper only; the private constructor prevents instances. The MAC is read with the
 * application context, and the bundle id is appended to it with no separator before hashing.
 */
package com.obnomex.p4p.policies.userid;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.migration.legacyp4p.Settings;

/**
 * The UDID of the legacy app: MD5 of the Wi-Fi MAC address and the bundle id.
 */
public final class LegacyMacUDID {

	private LegacyMacUDID() {
	}

	/**
	 * Null when no MAC address can be read.
	 */
	public static String genLegacyMacBasedUdid(String bundleId) {
		String mac = Settings.getWifiMacAddress(App.get().getApplicationContext());
		if (mac == null) {
			return null;
		}
		return Settings.calculateMD5(mac + bundleId);
	}
}
