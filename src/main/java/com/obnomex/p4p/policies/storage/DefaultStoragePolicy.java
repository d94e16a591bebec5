/*
 * Maps issues and their previews to zip-backed IssueDirs through a single ZipDlManager, which is
 * created lazily on first use. Issue dirs are looked up through the manager with a URL list, a
 * version string and a size, while custom dirs are built directly as ZipDirs. The version string
 * is the issue's PDF update time, so a changed update time makes an unfinished download start
 * over. stopAllDownloads only touches a manager that already exists.
 */
package com.obnomex.p4p.policies.storage;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.storage.download.zip.ZipDir;
import com.obnomex.p4p.policies.storage.download.zip.ZipDlManager;

import java.io.File;

/**
 * Issues live in zip dirs under the downloads dir of the primary storage, managed by ZipDlManager.
 * The full issue is fetched from the CDN first when the issue is on it, then from the origin.
 */
public class DefaultStoragePolicy extends StoragePolicy {

	/**
	 * Sets the manager up on first use, on the primary storage (or inactive without one).
	 */
	protected ZipDlManager getZipDlManager() {
		// The check without the lock keeps the common path cheap; the second check under the class
		// lock makes only one thread run initWithPrimaryStorage.
		ZipDlManager manager = ZipDlManager.get();
		if (manager == null) {
			synchronized (DefaultStoragePolicy.class) {
				manager = ZipDlManager.get();
				if (manager == null) {
					ZipDlManager.initWithPrimaryStorage(App.get().getApplicationContext(),
							P4PStorageManager.get().getPrimaryStorage(true));
					manager = ZipDlManager.get();
				}
			}
		}
		return manager;
	}

	@Override
	public IssueDir getCustomZipDir(String baseCacheDir, String domain, String issueId, long timestamp) {
		// The timestamp becomes the version string, and the zip size is passed as unknown.
		return new ZipDir(getZipDlManager(), new File(baseCacheDir), issueId, domain, Long.toString(timestamp), ZipDlManager.ZIP_SIZE_UNKNOWN);
	}

	/**
	 * Without app data (before the first init) the URLs are unknown; a dir on disk keeps the URLs it
	 * was created with.
	 */
	@Override
	public IssueDir getIssueDirForDoc(Issue issue) {
		String[] urls = null;
		if (hasAppData()) {
			urls = urls(issue.getPdfZipAkamiUrl(), issue.getPdfZipUrl());
		}
		return getZipDlManager().getZipDir(issue.getDirName(), urls, version(issue), issue.getPdfSize());
	}

	@Override
	public IssueDir getIssuePreviewDirForDoc(Issue issue) {
		String[] urls = null;
		if (hasAppData()) {
			urls = urls(issue.getPdfPreviewZipAkamaiUrl(), issue.getPdfPreviewZipUrl());
		}
		// Unlike the full issue, which passes getPdfSize, the preview always passes an unknown
		// size.
		return getZipDlManager().getZipDir(issue.getPreviewDirName(), urls, version(issue), ZipDlManager.ZIP_SIZE_UNKNOWN);
	}

	private static boolean hasAppData() {
		// Both the state and its app data must be present; if either is null, no URLs are passed.
		return App.get().getState() != null && App.get().getState().getP4PAppData() != null;
	}

	@Override
	public void stopAllDownloads() {
		// Uses get() instead of getZipDlManager(), so stopping never creates a manager just to
		// find nothing to stop.
		ZipDlManager manager = ZipDlManager.get();
		if (manager != null) {
			manager.stopAllTasks();
		}
	}

	protected static String version(Issue issue) {
		// For example, getTime() of 5000 gives "5000"; any change of the update time changes the
		// version.
		return Long.toString(issue.getPdfUpdate().getTime());
	}

	private static String[] urls(String cdnUrl, String originUrl) {
		// A missing CDN URL, or one equal to the origin, yields only the origin, so the same URL
		// is never tried twice. For example, ("c", "o") gives ["c", "o"] and (null, "o") gives
		// ["o"].
		if (cdnUrl == null || cdnUrl.equals(originUrl)) {
			return new String[]{originUrl};
		}
		return new String[]{cdnUrl, originUrl};
	}
}
