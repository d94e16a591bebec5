/*
 * Contract between a ZipDir and the task that downloads it. It covers the progress counters,
 * starting, pausing versus cancelling, and two kinds of listeners: one for progress and errors,
 * one for completion. The nested helpers gate the charset-taking ZipFile constructor behind a
 * platform version check.
 */
package com.obnomex.p4p.policies.storage.download.zip;

import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.ZipFile;

/**
 * A running or pending download of one ZipDir.
 */
public interface ZipDownload {

	interface ZipDownloadListener {
		void onZipDownloadError(ZipDownload download, int errorCode);

		void onZipDownloadProgressUpdate(ZipDownload download, int progress, int progressMax);
	}

	/**
	 * ZipFile with a charset for the entry names exists from API 24 on; check() throws below that.
	 */
	final class ZipCharsetSupport {
		private ZipCharsetSupport() {}

		public static void check() {
			if (Build.VERSION.SDK_INT < 24) {
				throw new UnsupportedOperationException("ZipFile charset needs API 24");
			}
		}
	}

	/**
	 * Kept apart from the task so the API 24 constructor is only touched after ZipCharsetSupport.check().
	 */
	final class CharsetZipFileOpener {
		private CharsetZipFileOpener() {}

		public static ZipFile open(File file, Charset charset) throws IOException {
			// The charset decodes entry names and comments, for zips whose names are not in UTF-8.
			return new ZipFile(file, charset);
		}
	}

	ZipDir getZipDir();

	int getProgress();

	int getProgressMax();

	boolean startDownload();

	/**
	 * Pauses: the partial zip stays on disk.
	 */
	void stop();

	/**
	 * Cancels for a purge of the dir.
	 */
	void cancel();

	void setListener(ZipDownloadListener listener);

	void addListener(ZipDownloadListener listener);

	void removeListener(ZipDownloadListener listener);

	void addDownloadCompletedListener(ZipDownloadCompletedListener listener);

	void removeDownloadCompletedListener(ZipDownloadCompletedListener listener);
}
