/*
 * Maps legacy storage names to old files that the migration registers, and reads a registered file
 * whole into memory for the storage it names. One shared instance holds the map, so registrations
 * and later loads must both go through get. A load returns null whenever the file is unregistered,
 * missing, unreadable or read short.
 */
package com.obnomex.p4p.policies.migration.legacyp4p;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Raw bytes of the crypted storages as they were stored before the storage change of 2016-09-14.
 * The legacy migration registers where the old files lie; without a registered file a storage has
 * nothing to migrate (null).
 */
public class DataMigration20160914 {

	public static final String ARCHIVE_MODEL = "archiveModel";
	public static final String ABO_MODEL = "aboModel";
	public static final String SETTINGS = "settings";
	/**
	 * Prefix for per-country cache entries: country code "de" gives the key "p4pCache-de".
	 */
	public static final String P4P_CACHE_PREFFIX = "p4pCache-";

	private static final DataMigration20160914 INSTANCE = new DataMigration20160914();

	private final Map<String, File> mOldFiles = new HashMap<String, File>();

	public static DataMigration20160914 get() {
		return INSTANCE;
	}

	/**
	 * A second registration under the same name replaces the first.
	 */
	public void registerOldFile(String storage, File oldFile) {
		synchronized (mOldFiles) {
			mOldFiles.put(storage, oldFile);
		}
	}

	public byte[] loadOldArchiveModelCryptedStorage() {
		return read(ARCHIVE_MODEL);
	}

	public byte[] loadOldP4PCacheCryptedStorage(String countryCode) {
		return read(P4P_CACHE_PREFFIX + countryCode);
	}

	public byte[] loadOldAboModelCryptedStorage() {
		return read(ABO_MODEL);
	}

	public byte[] loadOldSettingsCryptedStorage() {
		return read(SETTINGS);
	}

	private byte[] read(String storage) {
		File f;
		// Only the lookup holds the lock, so file reads never block registrations.
		synchronized (mOldFiles) {
			f = mOldFiles.get(storage);
		}
		if (f == null || !f.isFile()) {
			return null;
		}
		try {
			InputStream in = new FileInputStream(f);
			try {
				// An empty file gives an empty array, not null.
				byte[] data = new byte[(int) f.length()];
				int off = 0;
				// read may return fewer bytes than asked, so it loops; if the file shrank
				// meanwhile, the short count makes the method return null.
				while (off < data.length) {
					int r = in.read(data, off, data.length - off);
					if (r < 0) {
						break;
					}
					off += r;
				}
				return off == data.length ? data : null;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
