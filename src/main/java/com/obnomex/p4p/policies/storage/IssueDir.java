/*
 * Abstract on-disk directory of one issue. Subclasses provide the status, the directory, and the
 * start, stop and purge of downloads. The shared helpers here work only through getDirFile(): a
 * cache subfolder, a listing that never returns null, and a recursive size on disk. The int status
 * constants are what getStatus returns.
 */
package com.obnomex.p4p.policies.storage;

import java.io.File;

/**
 * Directory of one issue on disk. Status codes: 0 not downloaded, 1 downloading, 2 queued,
 * 3 complete, 4 partially downloaded (paused or failed).
 */
public abstract class IssueDir {

	/**
	 * ZipDir stores these values as ints in its meta data, so changing them would misread dirs
	 * that already exist.
	 */
	public static final int STATUS_NONE = 0;
	public static final int STATUS_DOWNLOADING = 1;
	public static final int STATUS_QUEUED = 2;
	public static final int STATUS_READY = 3;
	public static final int STATUS_PARTIAL = 4;

	public static final String ISSUE_CACHE_DIR_NAME = "cache";

	public abstract int getStatus();

	/**
	 * True for the preview of an issue.
	 */
	public abstract boolean isPreview();

	/**
	 * The directory the issue is unpacked into.
	 */
	public abstract File getDirFile();

	/**
	 * Starts or queues the download; false when it could not be started.
	 */
	public abstract boolean startDownload();

	public abstract void stopDownload();

	/**
	 * Stops any download and deletes the directory; returns the number of bytes freed.
	 */
	public abstract long purge();

	/**
	 * Download progress scaled to 0..max.
	 */
	public abstract int getDownloadProgress(int max);

	/**
	 * Folder for data derived from the issue (thumbs, rendered pages), created on demand.
	 */
	public File getIssueCacheDir() {
		// The File is returned whether or not mkdirs succeeded, so callers cannot rely on it
		// existing.
		File cacheDir = new File(getDirFile(), ISSUE_CACHE_DIR_NAME);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return cacheDir;
	}

	/**
	 * Never null: an empty array when the directory does not exist.
	 */
	public File[] listFiles() {
		File dir = getDirFile();
		// File.listFiles returns null for a missing dir or an I/O error; both cases become an
		// empty array.
		File[] files = dir != null ? dir.listFiles() : null;
		return files != null ? files : new File[0];
	}

	public long getSizeOnDisk() {
		return sizeOf(getDirFile());
	}

	/**
	 * Sums the lengths of all files below f. A missing file counts 0, and a directory that cannot
	 * be listed counts as empty. For example, files of 10 and 20 bytes plus a subdir holding a
	 * 5-byte file give 35.
	 */
	protected static long sizeOf(File f) {
		if (f == null || !f.exists()) {
			return 0;
		}
		if (f.isFile()) {
			return f.length();
		}
		long size = 0;
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				size += sizeOf(child);
			}
		}
		return size;
	}
}
