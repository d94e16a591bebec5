/*
 * Loads the legacy in-app message storage with a given key and reports whether the load worked and
 * found data.
 */
package com.obnomex.p4p.policies.migration.legacyp4p;

import com.obnomex.util.CryptedStorage;

/**
 * Opens the crypted in-app message model of the legacy app, to tell whether it can be migrated.
 */
public class InappMessagesLoader extends CryptedStorage {

	private boolean mLoaded = false;

	public InappMessagesLoader(String path, byte[] key) {
		super(path, key);
	}

	@Override
	public boolean load() {
		// Kept so that isValid is false before load and after a failed load.
		mLoaded = super.load();
		return mLoaded;
	}

	/**
	 * Loaded with the key and holding data.
	 */
	public boolean isValid() {
		return mLoaded && !isEmpty();
	}
}
