/*
 * Holds the process-wide settings of the legacy storage and derives, per user, the key that opens
 * that user's legacy settings storage. init creates the instance and publishes it in get;
 * SS_SETTINGS_SK then derives keys from the value passed to init and caches them per user until
 * clearUDID_Dependent empties the cache.
 */
package com.obnomex.p4p.policies.migration.legacyp4p;

import com.obnomex.paylib.BasePayLib;

import java.util.HashMap;
import java.util.Map;

/**
 * Configuration of the legacy P4P storage, set up by the legacy migration policy (C.init).
 */
public class C {

	/**
	 * The current configuration; null until init.
	 */
	public static C get;

	/**
	 * The reader starts on the locally stored last read page.
	 */
	public static boolean USES_LOCAL_LAST_READ_PAGE = true;

	/**
	 * The reader starts on the last read page of the cloud bookmarks (needs a CloudBookmarksManager).
	 */
	public static boolean USES_CLOUD_BOOKMARKS = false;

	public final String BUNDLE_ID;

	/**
	 * Legacy print abo check services; none is configured for the migration.
	 */
	public String PRINT_ABO_DE_URL;
	public String PRINT_ABO_CH_URL;

	/**
	 * Legacy print abo items count as valid only within these intervals since their last check;
	 * with 0 they always need a check and never count as valid.
	 */
	public long PRINT_ABO_CHECK_INTERVAL_MS;
	public long PRINT_ABO_MAX_VALID_CHECK_INTERVAL_MS;

	private final String mSettingsSk;
	private final Map<String, byte[]> mDerivedKeys = new HashMap<String, byte[]>();

	protected C(String bundleId, String settingsSk) {
		BUNDLE_ID = bundleId;
		mSettingsSk = settingsSk;
	}

	/**
	 * Each call replaces get with a fresh instance that has an empty key cache; code holding the
	 * old instance keeps using it.
	 */
	public static C init(String bundleId, String settingsSk) {
		get = new C(bundleId, settingsSk);
		return get;
	}

	/**
	 * Key of the legacy settings storage of a user (same derivation as the migration policy).
	 */
	public byte[] SS_SETTINGS_SK(String user) {
		// Lookup and insert share one lock, so concurrent calls for one user derive the key once
		// per cache; the copy returned keeps callers from changing the cached bytes.
		synchronized (mDerivedKeys) {
			byte[] key = mDerivedKeys.get(user);
			if (key == null) {
				key = LegacyP4PMigrationPolicy.hashWithUser(mSettingsSk, user, 16);
				mDerivedKeys.put(user, key);
			}
			return key.clone();
		}
	}

	/**
	 * Forgets everything derived from the UDID (the keys), before the user or UDID changes.
	 */
	public void clearUDID_Dependent() {
		synchronized (mDerivedKeys) {
			// The next SS_SETTINGS_SK call for any user derives its key anew.
			mDerivedKeys.clear();
		}
	}

	/**
	 * Single purchases count only once the server confirmed them.
	 */
	public static boolean usesPaymentValidation() {
		// False when no BasePayLib is set up.
		return BasePayLib.get() != null && BasePayLib.get().usesPaymentValidation();
	}
}
