/*
 * Keeps a directory's total file size under a byte limit by evicting the least recently modified
 * files. getInstance returns one shared instance per absolute path and calls organize every time.
 * organize lists the directory newest first, adds up sizes, and deletes every file from the first
 * one that would overflow the limit onward. mAllFiles then holds only the kept files.
 * markRecentlyUsed bumps a file's modification time so the next organize ranks it as newest.
 */
package com.obnomex.util;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;

public class DiskCacheDir {

	private static final String DELETED_FILE_PREFIX = "__del__";

	protected Context mCtx;
	protected File mCacheDir;
	protected long mMaxSizeBytes;
	protected long mCurrSizeBytes;
	protected File mAllFiles[];

	/**
	 * Registry keyed by absolute path. A later getInstance for the same path reuses the entry,
	 * keeping its original context but taking the new limit.
	 */
	private static Hashtable<String, DiskCacheDir> mDiskCacheDirs = new Hashtable<String, DiskCacheDir>();

	public static DiskCacheDir getInstance(Context ctx, File dir, long maxSizeBytes) {
		DiskCacheDir ret = mDiskCacheDirs.get(dir.getAbsolutePath());
		if (ret != null) {
			ret.mMaxSizeBytes = maxSizeBytes;
			ret.organize();
			return ret;
		}
		ret = new DiskCacheDir(ctx, dir, maxSizeBytes);
		ret.organize();
		mDiskCacheDirs.put(dir.getAbsolutePath(), ret);
		return ret;
	}

	protected DiskCacheDir(Context context, File dir, long maxSizeBytes) {
		mCtx = context;
		mCacheDir = dir;
		mMaxSizeBytes = maxSizeBytes;
	}

	protected void deleteFile(File file) {
		// Renaming to a prefixed name first takes the file's own name out of the directory before
		// the delete runs.
		File del = new File(mCacheDir, DELETED_FILE_PREFIX + file.getName());
		file.renameTo(del);
		file.setLastModified(0);
		del.delete();
	}

	private Comparator<File> LAST_MODIFIED_COMPARATOR = new Comparator<File>() {
		public int compareLastModified(File a, File b) {
			long res = a.lastModified() - b.lastModified();
			return res < 0 ? -1 : (res > 0 ? 1 : 0);
		};

		@Override
		public int compare(File a, File b) {
			// The arguments are swapped so the sort puts the newest file first and the oldest
			// last.
			return compareLastModified(b, a);
		}
	};

	public void markRecentlyUsed(File file) {
		if (file == null) {
			return;
		}
		file.setLastModified(System.currentTimeMillis());
		if (file.getParentFile().getAbsolutePath().equals(mCacheDir.getAbsolutePath()) == false) {
			return;
		}
		// Only the array slot is replaced and the order is unchanged; the new timestamp counts at
		// the next organize.
		for (int i = 0; i < mAllFiles.length; i++) {
			if (mAllFiles[i].getName().equals(file.getName())) {
				mAllFiles[i] = file;
				return;
			}
		}
	}

	public void organize() {
		synchronized (this) {
			mAllFiles = mCacheDir.listFiles();
			if (mAllFiles == null) {
				mAllFiles = new File[0];
			}
			Arrays.sort(mAllFiles, LAST_MODIFIED_COMPARATOR);
			mCurrSizeBytes = 0;
			boolean isPurging = false;
			int lastUsableFile = mAllFiles.length;

			for (int i = 0; i < mAllFiles.length; i++) {
				File item = mAllFiles[i];
				if (isPurging) {
					deleteFile(item);
					continue;
				}
				// Example: with a 100-byte limit and files of 40, 50, 30 and 5 bytes, newest
				// first, 40 and 50 are kept (90 bytes). Adding 30 would make 120, so it is
				// deleted, and so is the 5-byte file even though it would fit. mAllFiles is then
				// cut to 2 entries.
				if (item.length() + mCurrSizeBytes > mMaxSizeBytes) {
					isPurging = true;
					lastUsableFile = i;
					deleteFile(item);
				}
				else {
					mCurrSizeBytes += item.length();
				}
			}
			mAllFiles = Arrays.copyOf(mAllFiles, lastUsableFile);
		}
	}

}
