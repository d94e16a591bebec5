package com.obnomex.util;

import android.content.Context;
import android.provider.Settings;

import com.obnomex.p4p.core.App;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.TreeMap;

/**
 * An encrypted key-value store kept in one file. Values live in two separate slot spaces, binary
 * slots and string slots, each addressed by an int id. {@link #load()} reads and decrypts the whole
 * file, {@link #save()} encrypts and writes it. Encryption is AES/GCM (see {@link CryptoUtil}), so a
 * wrong key or a damaged file makes load fail instead of yielding garbage.
 * <p>
 * With hardware encryption (the default) the key is also bound to this device (its ANDROID_ID), so
 * a copied file can't be read on another device.
 */
public class CryptedStorage {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** Marks the plain content, also a check of the format version */
	private static final int FORMAT_MAGIC = 0x43530001;

	private final Context mContext;
	private final File mFile;
	private final byte[] mKey;
	private boolean mHardwareEnc = true;

	private final Map<Integer, byte[]> mBins = new TreeMap<>();
	private final Map<Integer, String> mStrings = new TreeMap<>();

	/**
	 * @param pathOrName the file path; a relative name is placed in the app's files folder
	 * @param key the password of the storage
	 */
	public CryptedStorage(String pathOrName, byte[] key) {
		this(null, pathOrName, key);
	}

	/**
	 * @param ctx the context whose files folder holds a relative name (may be null: the app context is used)
	 * @param pathOrName the file path; a relative name is placed in the files folder of ctx
	 * @param key the password of the storage
	 */
	public CryptedStorage(Context ctx, String pathOrName, byte[] key) {
		mContext = ctx;
		mKey = key == null ? new byte[0] : key.clone();
		File f = new File(pathOrName);
		if (!f.isAbsolute()) {
			Context c = ctx != null ? ctx : App.get().getApplicationContext();
			f = new File(c.getFilesDir(), pathOrName);
		}
		mFile = f;
	}

	/**
	 * @param hardwareEnc true to bind the key to this device as well (the default)
	 */
	public void setHardwareEnc(boolean hardwareEnc) {
		mHardwareEnc = hardwareEnc;
	}

	public File getFile() {
		return mFile;
	}

	/**
	 * Replaces the content by the stored file.
	 *
	 * @return false when the file does not exist or can't be decrypted (the content is then empty)
	 */
	public boolean load() {
		synchronized (this) {
			if (!mFile.exists()) {
				clearSlots();
				return false;
			}
			byte[] raw;
			try {
				raw = readFile(mFile);
			} catch (IOException e) {
				clearSlots();
				return false;
			}
			return loadFrom(raw);
		}
	}

	/**
	 * Replaces the content by the given stored (encrypted) bytes, e.g. the file of an older location.
	 *
	 * @return false when raw is null or can't be decrypted with the key (the content is then empty)
	 */
	public boolean loadFrom(byte[] rawStoredBytes) {
		synchronized (this) {
			clearSlots();
			if (rawStoredBytes == null) return false;
			try {
				byte[] plain = CryptoUtil.decrypt(rawStoredBytes, getEffectiveKey());
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
				if (in.readInt() != FORMAT_MAGIC) return false;
				int bins = in.readInt();
				for (int i = 0; i < bins; i++) {
					int id = in.readInt();
					byte[] v = new byte[in.readInt()];
					in.readFully(v);
					mBins.put(id, v);
				}
				int strings = in.readInt();
				for (int i = 0; i < strings; i++) {
					int id = in.readInt();
					byte[] v = new byte[in.readInt()];
					in.readFully(v);
					mStrings.put(id, new String(v, UTF8));
				}
				return true;
			} catch (Throwable t) {
				clearSlots();
				return false;
			}
		}
	}

	/**
	 * Encrypts the content and writes it to the file (through a temporary file, so a failed write
	 * keeps the previous file).
	 *
	 * @return true on success
	 */
	public boolean save() {
		synchronized (this) {
			File tmp = new File(mFile.getPath() + ".tmp");
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bos);
				out.writeInt(FORMAT_MAGIC);
				out.writeInt(mBins.size());
				for (Map.Entry<Integer, byte[]> e : mBins.entrySet()) {
					out.writeInt(e.getKey());
					out.writeInt(e.getValue().length);
					out.write(e.getValue());
				}
				out.writeInt(mStrings.size());
				for (Map.Entry<Integer, String> e : mStrings.entrySet()) {
					byte[] v = e.getValue().getBytes(UTF8);
					out.writeInt(e.getKey());
					out.writeInt(v.length);
					out.write(v);
				}
				out.flush();
				byte[] enc = CryptoUtil.encrypt(bos.toByteArray(), getEffectiveKey());

				File dir = mFile.getParentFile();
				if (dir != null && !dir.exists()) dir.mkdirs();
				FileOutputStream fos = new FileOutputStream(tmp);
				try {
					fos.write(enc);
					fos.getFD().sync();
				} finally {
					fos.close();
				}
				if (mFile.exists() && !mFile.delete()) {
					tmp.delete();
					return false;
				}
				return tmp.renameTo(mFile);
			} catch (Throwable t) {
				tmp.delete();
				return false;
			}
		}
	}

	/**
	 * Removes all values (in memory; {@link #save()} writes the empty storage).
	 */
	public void clear() {
		synchronized (this) {
			clearSlots();
		}
	}

	public boolean isEmpty() {
		synchronized (this) {
			return mBins.isEmpty() && mStrings.isEmpty();
		}
	}

	// ---- binary slots

	/**
	 * @return the value of the slot, or null when it is not set
	 */
	public byte[] getBin(int id) {
		synchronized (this) {
			return mBins.get(id);
		}
	}

	/**
	 * @return a stream over the value of the slot, or null when it is not set
	 */
	public DataInputStream getBinAsStream(int id) {
		byte[] v = getBin(id);
		return v == null ? null : new DataInputStream(new ByteArrayInputStream(v));
	}

	/**
	 * Sets the slot; null unsets it.
	 */
	public void setBin(int id, byte[] v) {
		synchronized (this) {
			if (v == null) mBins.remove(id);
			else mBins.put(id, v);
		}
	}

	public void unsetBin(int id) {
		synchronized (this) {
			mBins.remove(id);
		}
	}

	public boolean isSetBin(int id) {
		synchronized (this) {
			return mBins.containsKey(id);
		}
	}

	// ---- string slots

	/**
	 * @return the value of the slot, or null when it is not set
	 */
	public String getString(int id) {
		return getString(id, null);
	}

	/**
	 * @return the value of the slot, or def when it is not set
	 */
	public String getString(int id, String def) {
		synchronized (this) {
			String v = mStrings.get(id);
			return v == null ? def : v;
		}
	}

	/**
	 * Sets the slot; null unsets it.
	 */
	public void setString(int id, String v) {
		synchronized (this) {
			if (v == null) mStrings.remove(id);
			else mStrings.put(id, v);
		}
	}

	public void unsetString(int id) {
		synchronized (this) {
			mStrings.remove(id);
		}
	}

	public boolean isSetString(int id) {
		synchronized (this) {
			return mStrings.containsKey(id);
		}
	}

	// ---- internals

	private void clearSlots() {
		mBins.clear();
		mStrings.clear();
	}

	/**
	 * @return the key, with hardware encryption followed by the device's ANDROID_ID
	 */
	private byte[] getEffectiveKey() {
		if (!mHardwareEnc) return mKey;
		String deviceId = null;
		try {
			Context c = mContext != null ? mContext : App.get().getApplicationContext();
			deviceId = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Throwable ignored) {
		}
		if (deviceId == null) return mKey;
		byte[] id = deviceId.getBytes(UTF8);
		byte[] res = new byte[mKey.length + id.length];
		System.arraycopy(mKey, 0, res, 0, mKey.length);
		System.arraycopy(id, 0, res, mKey.length, id.length);
		return res;
	}

	private static byte[] readFile(File f) throws IOException {
		InputStream in = new FileInputStream(f);
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream((int) Math.max(0, Math.min(f.length(), Integer.MAX_VALUE)));
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			return bos.toByteArray();
		} finally {
			in.close();
		}
	}
}
