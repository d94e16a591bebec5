/*
 * Tracks one issue directory whose content comes from a downloaded zip, and persists its state as
 * JSON in a meta file inside that directory. One constructor reads an existing dir through
 * loadMeta; the others describe a new dir or refresh an existing one with new URLs, version and
 * size. Status, URLs, version, sizes, final URL and timestamp are held in fields, and each setter
 * that changes one of them saves the meta file again. Downloads run through a ZipDownloadTask that
 * download() creates lazily and reuses while it is alive. purge stops the task, deletes the dir,
 * resets the fields and posts a REMOVED event.
 */
package com.obnomex.p4p.policies.storage.download.zip;

import android.os.AsyncTask;

import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.storage.IssueDir;
import com.obnomex.p4p.policies.storage.IssueDirEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Issue directory filled from a downloaded zip. The dir is named after the issue ("42", or
 * "42.preview.zip" for the preview) and keeps its download state in a small meta file, so
 * ZipDlManager can rebuild its queue from disk.
 */
public class ZipDir extends IssueDir {

	/**
	 * The meta file and the zip live inside the issue dir, so deleting the dir removes them as
	 * well.
	 */
	public static final String META_FILE_NAME = ".zipdir.json";
	public static final String ZIP_FILE_NAME = ".download.zip";
	public static final String PREVIEW_DIR_SUFFIX = ".preview.zip";

	/**
	 * These are the JSON keys of the meta file. Renaming one makes existing dirs fall back to the
	 * defaults in loadMeta for that value.
	 */
	private static final String K_STATUS = "status";
	private static final String K_URLS = "urls";
	private static final String K_VERSION = "version";
	private static final String K_ZIP_SIZE = "zipSize";
	private static final String K_TIMESTAMP = "timestamp";
	private static final String K_FINAL_URL = "finalUrl";
	private static final String K_CACHED_SIZE = "cachedSize";
	private static final String K_UNZIPPED_SIZE = "unzippedSize";

	protected final ZipDlManager mManager;
	protected final File mDir;
	protected final String mName;
	protected String[] mUrls;
	/**
	 * Index into mUrls for getUrl; values out of range are clamped there.
	 */
	protected int mUrlIdx = 0;
	protected String mVersion;
	protected long mZipSize;
	/**
	 * volatile because getStatus reads the field without the lock that updateStatus holds while
	 * writing it.
	 */
	protected volatile int mStatus = STATUS_NONE;
	/**
	 * Time of the first queueing or download start in this cycle; 0 when there is none or the dir
	 * is ready.
	 */
	protected long mTimestamp;
	protected String mFinalDownloadUrl;
	protected volatile String mLastDownloadError;
	protected long mCachedSizeOnDisk;
	protected long mUnzippedSizeOnDisk;
	/**
	 * Replaced only under the lock in download(); other readers copy it to a local before use.
	 */
	protected ZipDownloadTask mTask;

	/**
	 * Reads an existing dir from disk. A dir without meta data counts as complete when it holds
	 * files; unreadable meta data throws, and the manager then deletes the dir.
	 */
	public ZipDir(ZipDlManager manager, File dir) throws IOException, JSONException {
		mManager = manager;
		mDir = dir;
		mName = dir.getName();
		if (!dir.isDirectory()) {
			throw new IOException("not a directory: " + dir);
		}
		loadMeta();
	}

	public ZipDir(ZipDlManager manager, File dir, String url, String version, long zipSize) throws IOException, JSONException {
		this(manager, dir, url == null ? null : new String[]{url}, version, zipSize);
	}

	/**
	 * Existing dir with fresh URLs and size. A partial zip of another version is dropped, so a
	 * resumed download never mixes two versions.
	 */
	public ZipDir(ZipDlManager manager, File dir, String[] urls, String version, long zipSize) throws IOException, JSONException {
		// The fields are read from disk first, and the arguments then override them.
		this(manager, dir);
		// Null or empty urls keep the stored list. A new list resets the index, so it starts at
		// its first URL.
		if (urls != null && urls.length > 0) {
			mUrls = urls;
			mUrlIdx = 0;
		}
		// A ready dir keeps its stored size; only unfinished dirs take the new one.
		if (mStatus != STATUS_READY) {
			// For example, stored version "100", new version "200" and status PARTIAL: the zip is
			// deleted and the status becomes NONE. A QUEUED dir keeps its status but loses its
			// zip.
			if (mVersion != null && version != null && !mVersion.equals(version)) {
				getZipFile().delete();
				if (mStatus == STATUS_PARTIAL)
					mStatus = STATUS_NONE;
			}
			mZipSize = zipSize;
		}
		// The version is replaced even for a ready dir, so the next refresh compares against the
		// newest version.
		mVersion = version;
	}

	public ZipDir(ZipDlManager manager, File baseDir, String dirName, String url, String version, long zipSize) {
		this(manager, baseDir, dirName, url == null ? null : new String[]{url}, version, zipSize);
	}

	/**
	 * A new dir; nothing is written to disk before the download is prepared.
	 */
	public ZipDir(ZipDlManager manager, File baseDir, String dirName, String[] urls, String version, long zipSize) {
		mManager = manager;
		// Only the File is built. The dir need not exist yet, and getStatus reads NONE until it
		// does or until the dir is queued.
		mDir = new File(baseDir, dirName);
		mName = dirName;
		mUrls = urls;
		mVersion = version;
		mZipSize = zipSize;
		mStatus = STATUS_NONE;
	}

	/////////////////////////////////////////////////////////////////////

	public String getName() {
		return mName;
	}

	public File getDir() {
		return mDir;
	}

	@Override
	public File getDirFile() {
		return mDir;
	}

	/**
	 * The issue id is the leading number of the dir name; -1 when there is none.
	 */
	public int getIssueId() {
		// For example, "42.preview.zip" scans the digits "42" and returns 42; "preview" returns
		// -1, and a digit run too large for an int also returns -1 through the
		// NumberFormatException.
		int end = 0;
		while (end < mName.length() && Character.isDigit(mName.charAt(end)))
			end++;
		if (end == 0)
			return -1;
		try {
			return Integer.parseInt(mName.substring(0, end));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public Issue getIssue() {
		int id = getIssueId();
		Issue issue = null;
		// Looks in the state's places first, then in the user issues model; returns null when
		// neither knows the id.
		if (App.get().getState() != null && App.get().getState().getPdfPlaces() != null)
			issue = App.get().getState().getPdfPlaces().findDocumentById(id);
		if (issue == null && App.get().getUserIssuesPolicy() != null && App.get().getUserIssuesPolicy().getUserIssuesModel() != null)
			issue = App.get().getUserIssuesPolicy().getUserIssuesModel().getIssueById(id);
		return issue;
	}

	public boolean isPreview() {
		return mName.endsWith(PREVIEW_DIR_SUFFIX);
	}

	public boolean isSecureDownload() {
		return App.get().getDownloadPolicy().isSecureDownload();
	}

	@Override
	public int getStatus() {
		// A queued dir may not exist yet, because nothing is written before preparation. Any other
		// status on a missing dir, such as READY after the dir was deleted elsewhere, reads as
		// NONE.
		if (mStatus != STATUS_QUEUED && !mDir.exists())
			return STATUS_NONE;
		return mStatus;
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	public File getZipFile() {
		return new File(mDir, ZIP_FILE_NAME);
	}

	public long getZipSize() {
		return mZipSize;
	}

	public String[] getMultipleUrls() {
		return mUrls;
	}

	public String getUrl() {
		if (mUrls == null || mUrls.length == 0)
			return null;
		// The index is clamped: with two URLs, index 5 returns the second and -1 returns the
		// first.
		return mUrls[Math.min(Math.max(mUrlIdx, 0), mUrls.length - 1)];
	}

	public void selectUrl(int idx) {
		mUrlIdx = idx;
	}

	public String getFinalDownloadUrl() {
		return mFinalDownloadUrl;
	}

	public void setFinalDownloadUrl(String url) {
		mFinalDownloadUrl = url;
		// Each setter persists at once. A failed write is only logged, so the field and the file
		// on disk can differ.
		saveMetaQuietly();
	}

	public String getLastDownloadError() {
		return mLastDownloadError;
	}

	public void setLastDownloadError(String error) {
		mLastDownloadError = error;
	}

	public long getCachedSizeOnDisk() {
		return mCachedSizeOnDisk;
	}

	public void setCachedSizeOnDisk(long size) {
		mCachedSizeOnDisk = size;
		saveMetaQuietly();
	}

	public void setUnzippedSizeOnDisk(long size) {
		mUnzippedSizeOnDisk = size;
		saveMetaQuietly();
	}

	/**
	 * Creates the dir and writes the meta data, so a restart finds the download.
	 */
	public void prepareDir() throws IOException {
		// A false result from mkdirs is an error only when the dir still does not exist.
		if (!mDir.exists() && !mDir.mkdirs())
			throw new IOException("cannot create " + mDir);
		saveMeta();
	}

	public void updateStatus(int status) {
		synchronized (this) {
			// The lock keeps the status, the timestamp and the saved meta data changing together.
			mStatus = status;
			// The timestamp is set once per cycle: later QUEUED or DOWNLOADING updates keep the
			// first time, and READY clears it.
			if ((status == STATUS_QUEUED || status == STATUS_DOWNLOADING) && mTimestamp == 0)
				mTimestamp = System.currentTimeMillis();
			if (status == STATUS_READY)
				mTimestamp = 0;
			// Setting NONE on a missing dir writes nothing, so resetting a dir that was never
			// prepared does not create it. Any other status creates the dir through saveMeta.
			if (mDir.exists() || status != STATUS_NONE)
				saveMetaQuietly();
		}
	}

	/**
	 * After a failed download the dir counts as partial while some bytes are on disk.
	 */
	public void markDownloadError() {
		// A missing zip file has length 0, so with no bytes on disk the status becomes NONE.
		updateStatus(getZipFile().length() > 0 ? STATUS_PARTIAL : STATUS_NONE);
	}

	@Override
	public int getDownloadProgress(int max) {
		// Uses three sources in order: READY means full; next come a live task's own counters;
		// otherwise the partial zip's bytes are measured against the expected size. For example,
		// max 100 with a 30-byte zip of 120 expected gives 25.
		int status = getStatus();
		if (status == STATUS_READY)
			return max;
		ZipDownloadTask task = mTask;
		if (task != null && (status == STATUS_DOWNLOADING || status == STATUS_QUEUED) && task.getProgressMax() > 0)
			return (int) ((long) task.getProgress() * max / task.getProgressMax());
		if (mZipSize > 0) {
			long len = getZipFile().length();
			// The length is capped at mZipSize, so a zip larger than expected still reads as max.
			return (int) (Math.min(len, mZipSize) * max / mZipSize);
		}
		return 0;
	}

	/**
	 * The task of this dir; a new one when none exists or the last one has ended.
	 */
	public ZipDownloadTask download(boolean queued) {
		// Synchronized so that two callers never create two tasks for one dir. A cancelled or
		// finished task is replaced because an AsyncTask runs only once; the queued flag matters
		// only when a new task is made.
		synchronized (this) {
			if (mTask == null || mTask.isCancelled() || mTask.getStatus() == AsyncTask.Status.FINISHED)
				mTask = new ZipDownloadTask(mManager, this, queued);
			return mTask;
		}
	}

	public ZipDownload getDownloadTask() {
		return mTask;
	}

	@Override
	public boolean startDownload() {
		// A ready dir has nothing to fetch, and this is reported like a failed start.
		if (getStatus() == STATUS_READY)
			return false;
		return download(true).startDownload();
	}

	@Override
	public void stopDownload() {
		int status = getStatus();
		// The status check avoids creating a fresh task through download(true) only to stop it.
		if (status == STATUS_DOWNLOADING || status == STATUS_QUEUED)
			download(true).stop();
	}

	/**
	 * Stops a running download and deletes the dir with everything in it.
	 */
	@Override
	public long purge() {
		// The task is read once, and unlike stopDownload, no new task is created when there is
		// none.
		ZipDownloadTask task = mTask;
		int status = getStatus();
		if (task != null && (status == STATUS_DOWNLOADING || status == STATUS_QUEUED))
			task.stop();
		long freed = mDir.exists() ? ZipDlManager.deleteDir(mDir) : 0;
		// The fields are reset under the lock, but no meta data is written, since the dir and its
		// meta file are already gone.
		synchronized (this) {
			mStatus = STATUS_NONE;
			mTimestamp = 0;
			mCachedSizeOnDisk = 0;
			mUnzippedSizeOnDisk = 0;
			mLastDownloadError = null;
		}
		// Posted on every purge, even when nothing was on disk.
		EV.post("evIssueDirUpdate", new IssueDirEvent(this, IssueDirEvent.TYPE.REMOVED));
		return freed;
	}

	/////////////////////////////////////////////////////////////////////

	protected File getMetaFile() {
		return new File(mDir, META_FILE_NAME);
	}

	protected void loadMeta() throws IOException, JSONException {
		File meta = getMetaFile();
		if (!meta.exists()) {
			// no meta data: unpacked by other means, complete if anything is in it
			String[] content = mDir.list();
			mStatus = content != null && content.length > 0 ? STATUS_READY : STATUS_NONE;
			return;
		}
		// Malformed JSON throws a JSONException out of the constructor.
		JSONObject json = new JSONObject(readText(meta));
		int status = json.optInt(K_STATUS, STATUS_NONE);
		// no task survives a restart: a download that was running counts as partial
		mStatus = status == STATUS_DOWNLOADING ? STATUS_PARTIAL : status;
		JSONArray urls = json.optJSONArray(K_URLS);
		if (urls != null) {
			mUrls = new String[urls.length()];
			for (int i = 0; i < urls.length(); i++)
				mUrls[i] = urls.getString(i);
		}
		// Missing keys fall back to null, ZIP_SIZE_UNKNOWN or 0, so meta files that lack a key
		// still load.
		mVersion = json.has(K_VERSION) ? json.getString(K_VERSION) : null;
		mZipSize = json.optLong(K_ZIP_SIZE, ZipDlManager.ZIP_SIZE_UNKNOWN);
		mTimestamp = json.optLong(K_TIMESTAMP, 0);
		mFinalDownloadUrl = json.has(K_FINAL_URL) ? json.getString(K_FINAL_URL) : null;
		mCachedSizeOnDisk = json.optLong(K_CACHED_SIZE, 0);
		mUnzippedSizeOnDisk = json.optLong(K_UNZIPPED_SIZE, 0);
	}

	protected void saveMeta() throws IOException {
		try {
			JSONObject json = new JSONObject();
			// URLs, version and final URL are written only when they are non-null, which matches
			// the has() checks in loadMeta.
			json.put(K_STATUS, mStatus);
			if (mUrls != null) {
				JSONArray urls = new JSONArray();
				for (String u : mUrls)
					urls.put(u);
				json.put(K_URLS, urls);
			}
			if (mVersion != null)
				json.put(K_VERSION, mVersion);
			json.put(K_ZIP_SIZE, mZipSize);
			json.put(K_TIMESTAMP, mTimestamp);
			if (mFinalDownloadUrl != null)
				json.put(K_FINAL_URL, mFinalDownloadUrl);
			json.put(K_CACHED_SIZE, mCachedSizeOnDisk);
			json.put(K_UNZIPPED_SIZE, mUnzippedSizeOnDisk);
			// saveMeta creates the dir when needed, which is how updateStatus brings a new dir
			// onto disk.
			if (!mDir.exists())
				mDir.mkdirs();
			// written aside and renamed, so an interrupted write never leaves broken meta data
			File tmp = new File(mDir, META_FILE_NAME + ".tmp");
			OutputStream out = new FileOutputStream(tmp);
			try {
				out.write(json.toString().getBytes(Charset.forName("UTF-8")));
			} finally {
				out.close();
			}
			// renameTo can fail when the target exists on some file systems, so the old file is
			// deleted and the rename is tried once more.
			if (!tmp.renameTo(getMetaFile())) {
				getMetaFile().delete();
				if (!tmp.renameTo(getMetaFile()))
					throw new IOException("cannot write " + getMetaFile());
			}
		} catch (JSONException e) {
			// JSON errors surface as an IOException, so callers handle a single exception type.
			throw new IOException(e);
		}
	}

	protected void saveMetaQuietly() {
		try {
			saveMeta();
		} catch (Throwable t) {
			// Any failure is swallowed, and it is logged only when DBG is set.
			if (ZipDlManager.DBG) android.util.Log.e(ZipDlManager.DBG_TAG, "saving meta data failed for " + mDir, t);
		}
	}

	private static String readText(File f) throws IOException {
		InputStream in = new FileInputStream(f);
		try {
			// The buffer is sized by the file length. A read that ends early stops the loop, and
			// only the bytes actually read are decoded.
			byte[] data = new byte[(int) f.length()];
			int off = 0;
			while (off < data.length) {
				int r = in.read(data, off, data.length - off);
				if (r < 0)
					break;
				off += r;
			}
			return new String(data, 0, off, Charset.forName("UTF-8"));
		} finally {
			in.close();
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof ZipDir))
			return false;
		// Two ZipDirs for the same absolute path are equal, and hashCode uses the same path, so a
		// dir read again from disk matches an instance created earlier.
		return mDir.getAbsolutePath().equals(((ZipDir) o).mDir.getAbsolutePath());
	}

	@Override
	public int hashCode() {
		return mDir.getAbsolutePath().hashCode();
	}
}
