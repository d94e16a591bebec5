/*
 * Downloads a zip archive for a ZipDir on a background AsyncTask, resuming from the bytes already
 * on disk, then unpacks it into the ZipDir's directory, along with any .zip entries it contains.
 * doInBackground waits for a usable network, tries the candidate URLs in turn, and streams the
 * body to the zip file, reconnecting with a Range header when a read fails. It then extracts the
 * archive in two passes, one to size it and one to write it. Progress runs on a 0–1000 scale
 * shared between the worker thread (mCurrProgress) and the UI-thread callbacks. Network changes
 * arrive through uiEvent, which wakes threads blocked in blockOnNetworkConditions. startDownload
 * must be called to execute the task, and onPostExecute hands the result to the listeners and then
 * to ZipDlManager.onDownloadFinished.
 */
package com.obnomex.p4p.policies.storage.download.zip;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.storage.IssueDirEvent;
import com.obnomex.p4p.policies.userid.UserIdPolicy;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.util.FilesUtil;
import com.obnomex.util.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The Integer result of doInBackground is a status code: 3 after unpacking, 1 when cancelled, -1
 * for a general failure, -2 when the network is unavailable and -3 when storage is not mounted;
 * onPostExecute treats any negative value as an error.
 */
public class ZipDownloadTask extends AsyncTask<Void,Integer,Integer> implements ZipDownload, EvReceiver {

	private ZipDlManager mZipDlManager;
	private ZipDir mZipDir;
	private ZipDownloadListener mListener;
	/**
	 * Starts at -1 so that the first progress update always differs from it and is reported.
	 */
	protected int mLastReportedProgress = -1;
	/**
	 * Written by the worker thread and read by the UI thread and by getProgress; holds a value
	 * from 0 to MAX_PROGRESS.
	 */
	private int mCurrProgress;
	/**
	 * Set only by cancel(); stop() clears it, so a pause differs from a purge.
	 */
	private boolean mCanceledWithPurge = false;
	private boolean mQueued = true;
	/**
	 * Set once extraction begins; from then on stop() does nothing, so the unzip is left to
	 * finish.
	 */
	private AtomicBoolean mUnzipInProgress = new AtomicBoolean(false);
	/**
	 * Seeded in onPreExecute and updated in uiEvent; blockOnNetworkConditions and the read loop
	 * poll it from the worker thread.
	 */
	private AtomicBoolean mNetworkProperForDownload = new AtomicBoolean(false);
	private long mStartDownloadTime;
	/**
	 * Zip file length before and after this run; their difference is the byte count logged in
	 * onPostExecute.
	 */
	private long mInitialFileRange, mFinalFileRange;
	/**
	 * Keys are held weakly, so a listener that nothing else references drops out of the set
	 * without being removed.
	 */
	private WeakHashMap<ZipDownloadListener, Void> mListeners = new WeakHashMap<ZipDownloadListener, Void>();
	private WeakHashMap<ZipDownloadCompletedListener,Object>
			mDownloadCompletedListeners = new WeakHashMap<ZipDownloadCompletedListener, Object>();


	/**
	 * Created lazily and reused for every progress post, so each post carries the same event
	 * object.
	 */
	private IssueDirEvent mProgressIssueDirEvent;

	/**
	 * Download takes 0–900 of the scale and unzip takes 900–1000. When child zips exist, the outer
	 * unzip uses 900–950 and the child zips use 950–1000.
	 */
	private static final int MAX_PROGRESS = 1000;
	private static final int MAX_PROGRESS_DOWNLOAD_ZIP = 900;
	private static final int MAX_PROGRESS_UNZIP = MAX_PROGRESS - MAX_PROGRESS_DOWNLOAD_ZIP;//100

	private IssueDirEvent getDownloadProgressIssueDirEvent() {
		if(mProgressIssueDirEvent == null) mProgressIssueDirEvent = new IssueDirEvent(getZipDir(), IssueDirEvent.TYPE.DOWNLOAD_PROGRESS);
		return mProgressIssueDirEvent;
	}

	private void postDownloadPaused() {
		EV.post("evIssueDirUpdate", new IssueDirEvent(getZipDir(), IssueDirEvent.TYPE.DOWNLOAD_PAUSED));
	}

	/**
	 * Maps the stage recorded in getLastDownloadError to an event type: null or "DOWNLOAD FAILED"
	 * give a generic error, "OPEN ZIP FILE" gives an invalid zip and "UNZIP FILE" gives an unzip
	 * error.
	 */
	private void postDownloadError() {
		IssueDirEvent issueDirEvent = null;
		if(getZipDir().getLastDownloadError() == null || getZipDir().getLastDownloadError().equals("DOWNLOAD FAILED")) {
			issueDirEvent = new IssueDirEvent(getZipDir(), IssueDirEvent.TYPE.DOWNLOAD_ERROR);
		} else {
			if(getZipDir().getLastDownloadError().equals("OPEN ZIP FILE")) {
				issueDirEvent = new IssueDirEvent(getZipDir(), IssueDirEvent.TYPE.DOWNLOAD_ERROR_INVALID_ZIP);
			} else if(getZipDir().getLastDownloadError().equals("UNZIP FILE")) {
				issueDirEvent = new IssueDirEvent(getZipDir(), IssueDirEvent.TYPE.DOWNLOAD_ERROR_UNZIP);
			}
		}
		EV.post("evIssueDirUpdate", issueDirEvent);
	}

	private void postDownloadProgressUpdate() {
		EV.post("evIssueDirUpdate", getDownloadProgressIssueDirEvent());
	}

	private  void postDownloadStarted() {
		EV.post("evIssueDirUpdate", new IssueDirEvent(getZipDir(), IssueDirEvent.TYPE.DOWNLOAD_STARTED));
	}

	/**
	 * Restores progress from the ZipDir on the 900 download scale, so a resumed task reports its
	 * earlier position before any bytes arrive.
	 */
	ZipDownloadTask(ZipDlManager zipDlManager, ZipDir zipDir, boolean queued) {
		mZipDlManager = zipDlManager;
		mZipDir = zipDir;
		mQueued = queued;
		mCurrProgress = mZipDir.getDownloadProgress(MAX_PROGRESS_DOWNLOAD_ZIP);
	}

	@Override
	public ZipDir getZipDir() {
		return mZipDir;
	}

	public boolean isCancelledWithPurge() {
		return mCanceledWithPurge;
	}

	/**
	 * Waits on this object's monitor, rechecking the flag every 5 s or as soon as uiEvent calls
	 * notify. Any throwable, such as an interrupt from cancel(true), ends the wait without an
	 * error, so callers must check the network and cancel state again.
	 */
	protected void blockOnNetworkConditions() {
		synchronized (this) {
			Log.e("DlManager", "blockOnNetworkConditions - enter");
			try {
				while (!mNetworkProperForDownload.get()) {
					wait(5 * 1000);
				}
			} catch (Throwable x) {
			}
			Log.e("DlManager", "blockOnNetworkConditions - exit");
		}
	}

	@Override
	protected Integer doInBackground(Void... voids) {
		blockOnNetworkConditions();
		byte[] buffer = new byte[ZipDlManager.HTTP_READ_BUFFER_SIZE];
		File zipFile = mZipDir.getZipFile();
		long fileRange = zipFile.length();
		this.mInitialFileRange = fileRange;
		mStartDownloadTime = System.currentTimeMillis();
		long contentLength = mZipDir.getZipSize();
		// When the ZipDir knows the size, the download resumes from the current file length. When
		// the size is 0 (unknown), it restarts from byte 0.
		long rangeStart = contentLength == 0 ? 0 : fileRange;
		long minFileRangeSizeForTimeCheck = contentLength * ZipDlManager.HTTP_DL_PROMILS_TO_UPDATE_PROGRES / 1000;//for 1000MB update range ticker every 5MB
		// Records the stage that is running, so a failure from here on is reported as a download
		// error by postDownloadError.
		mZipDir.setLastDownloadError("DOWNLOAD FAILED");
		// A known size that the file already reaches skips the network and goes straight to
		// unpacking.
		if (rangeStart < contentLength || contentLength == 0) {
			String[] urls = mZipDir.getMultipleUrls();
			// Without a URL list, the single URL from getUrl is the only candidate.
			if(urls == null) urls = new String[]{mZipDir.getUrl()};
			OutputStream outputStream = null;
			InputStream inputStream = null;

			try {
				String url = mZipDir.getUrl();
				// false after a failed secure download; the same URL is then retried with AKAMAIFAILED
				boolean akamaiSuccess = true;
				int urlIndex = 0;
				Response res = null;
				// Each pass selects one URL by index. The loop ends at the first response with a
				// readable body or when the indices run out.
				do {
					try {
						mZipDir.selectUrl(urlIndex);
						url = mZipDir.getUrl();
						mZipDir.prepareDir();
						if(!zipFile.exists()) {
							zipFile.createNewFile();
						}
						if(mZipDir.isSecureDownload()) {
							// - USER ID CUSTOMIZATION -
							url = url.replace("http://", "https://");
							UserIdPolicy.UserId userId = App.get().getUserIdPolicy().getUserId();
							String UDID = userId.udid;
							String APPID = userId.appId;
							String SSOID = userId.p4pSsoId;

							if (!url.contains("?")){
								url +="?UDID="+UDID;
							} else {
								if(!url.endsWith("?") && !url.endsWith("&")) {
									url += "&UDID="+UDID;
								} else {
									url +="UDID="+UDID;
								}
							}
							url +="&APPID="+APPID;
							url +="&SSOID="+(SSOID==null ? "" : SSOID);
							if (!akamaiSuccess)
								url += "&AKAMAIFAILED=1";
						}
						// Stores the final URL, including any added parameters, on the ZipDir.
						mZipDir.setFinalDownloadUrl(url);
						Request.Builder reqBuilder = new Request.Builder().url(url);

						reqBuilder.header("User-Agent", App.get().p4pInstanceParams().getUserAgent());

						if (rangeStart > 0) {
							if(ZipDlManager.DBG)
								Log.d("DlManager",
										"Starting download with range from " + rangeStart
												+ " for:\n" + zipFile.getParentFile().getName());
							// Asks the server only for the bytes after those already on disk,
							// which matches the append mode used when the file is opened below.
							reqBuilder.header("Range", ("bytes=" + rangeStart + "-"));
						} else {
							if(ZipDlManager.DBG)
								Log.d("DlManager",
										"Starting download for:\n" + zipFile.getParentFile().getName());
						}
						Request request = reqBuilder.build();
						OkHttpClient client = App.get().p4pHttp().getP4PHttpClient();
						blockOnNetworkConditions();
						// The network is checked again just before the call, because URL
						// preparation may have taken time.
						res = client.newCall(request).execute();
						int status = res.code();
						if(mZipDir.isSecureDownload() && status ==204) {
							// no further URL is tried
							urlIndex = urls.length;
							// In a do-while, continue jumps straight to the loop condition and
							// skips urlIndex++. With urlIndex equal to urls.length the loop exits
							// with no stream, and the method returns -1 or -2.
							continue;
						}

						if (status < 400) {
							// Taken from the response's request, so it is the URL after any
							// redirects; later range retries reuse it.
							String usedUrl = res.request().url().toString();
							if (contentLength == 0)
								contentLength = res.body().contentLength();

							// With no length from the server, 10 MiB is used as the denominator.
							// Past that point calcProgress returns a flat 900, since extraRange is
							// 0.
							if (contentLength < 0)
								contentLength = 10 * 1024 * 1024;
							if(ZipDlManager.DBG)
								Log.d("DlManager", "ResponseStatus:"+res.code()+" "+res.message()
										+" for:\n" + zipFile.getParentFile().getName());
							inputStream = res.body().byteStream();
							url = usedUrl;
						}else{
							if(akamaiSuccess && mZipDir.isSecureDownload()) {
								// the same URL is tried once more
								urlIndex--;
								akamaiSuccess = false;
							}
							res.body().close();
							// Caught just below, where urlIndex++ moves to the next URL. After the
							// decrement above, the same URL is tried again instead.
							throw new Exception("Bad HTTP response-"+status+" "+res.message());
						}
					} catch (Throwable x) {
						if(ZipDlManager.DBG) Log.e("DlManager", "Error in URL selecting loop(" + urlIndex + ")", x);
					}
					urlIndex++;
				} while (inputStream == null && urlIndex < urls.length);

				// Returns -1 when every URL failed while the network was up, and -2 when the
				// network is down.
				if(inputStream == null) {
					if(mZipDlManager.isNetworkAvailable())
						return -1;
					else return -2;
				}

				mCurrProgress = calcProgress(rangeStart, contentLength, 0, 1, false);
				publishProgress(mCurrProgress);
				long updateTicker = System.currentTimeMillis();
				postDownloadProgressUpdate();
				// Append mode when a range was requested, so new bytes follow the part already on disk.
				outputStream = new FileOutputStream(zipFile, rangeStart > 0);
				int zeroProgressRetryCount = 0;
				long startRange = 0;
				long readBufferBytes = 0;
				fileRange = rangeStart;
				// Each pass drains the current stream. It ends with break when the stream finishes
				// normally, or after a failed read reopens the stream at fileRange.
				while (true) {
					if(ZipDlManager.DBG) Log.d("DlManager","Start dl-loop with startRange:"+startRange+" fileRange: "+fileRange);
					long lastProgressUpdateRange = fileRange;
					boolean retry;
					try {
						int read = inputStream.read(buffer);
						// The first read uses plain read(); later reads use
						// FilesUtil.readStreamToFillBuffer. The loop ends when a read returns 0 or
						// less.
						while (read > 0){
							outputStream.write(buffer, 0, read);
							fileRange += read;
							readBufferBytes +=read;
							// Progress is published only after enough bytes have arrived, or at
							// the last byte, and only once the update interval has passed since
							// the previous publish.
							if ((readBufferBytes > minFileRangeSizeForTimeCheck || fileRange == contentLength)
									&& (System.currentTimeMillis() - updateTicker) > ZipDlManager.HTTP_DL_PROGRESS_UPDATE_INTERVAL) {
								updateTicker = System.currentTimeMillis();
								mCurrProgress = calcProgress(fileRange, contentLength, 0, 1, false);
								publishProgress(mCurrProgress);
								readBufferBytes = 0;
							}

							try {
								Thread.sleep(ZipDlManager.HTTP_READ_LOOP_SLEEP_MS);
							}catch(Exception e){}
							// A plain Exception here reaches the catch below, which rethrows it
							// because the task is cancelled. The outer catch then returns 1.
							if (isCancelled() || isCancelledWithPurge())
								throw new Exception();
							// Thrown as an IOException so that the catch below treats it like a
							// broken connection and may retry once the network returns.
							if (!mNetworkProperForDownload.get())
								throw new IOException("break on network conditions");
							read =FilesUtil.readStreamToFillBuffer(inputStream, buffer);
						}
						retry = false;
					} catch (Throwable x) {
						if (isCancelled() || isCancelledWithPurge())
							throw new Exception();
						// A failure after more than MIN_RETRY_DOWNLOADED_SIZE_BYTES of progress
						// always retries and resets the counter. Failures with less progress retry
						// up to MAX_RETRY_DOWNLOAD_WITH_ZERO_PROGRESS times in a row, and the next
						// one is rethrown.
						retry = (fileRange - lastProgressUpdateRange) > ZipDlManager.MIN_RETRY_DOWNLOADED_SIZE_BYTES;
						if (retry) {
							zeroProgressRetryCount = 0;
						} else {
							if (zeroProgressRetryCount < ZipDlManager.MAX_RETRY_DOWNLOAD_WITH_ZERO_PROGRESS) {
								zeroProgressRetryCount++;
								retry = true;
							} else {
								retry = false;
							}
						}
						if(ZipDlManager.DBG) Log.e("DlManager","Ex in dl-loop; retry="+ retry+" zeroProgressRetryCount="+zeroProgressRetryCount,x);
						try {
							inputStream.close();
						} catch (Exception xx) {
						}
						if (!retry) throw x;
						inputStream = null;
					}

					if (retry) {
						// reopen the stream on a new connection, continuing at fileRange
						long timeout = ZipDlManager.MAX_WAIT_FOR_CONNECTION_ON_RETRY_MILLIS;
						// Polls every 2 s for an active network, giving up on waiting after
						// MAX_WAIT_FOR_CONNECTION_ON_RETRY_MILLIS and trying anyway.
						boolean hasActiveNetwork = App.get().getNetworkPolicy().hasActiveNetwork();
						long time = System.currentTimeMillis();
						while (!hasActiveNetwork && (System.currentTimeMillis() - time) < timeout) {
							if(ZipDlManager.DBG) Log.d("DlManager", "No network..");
							try {
								Thread.sleep(2 * 1000);
							} catch (Throwable xx) {
							}
							hasActiveNetwork = App.get().getNetworkPolicy().hasActiveNetwork();
						}

						try {
							Thread.sleep(2 * 1000);
						} catch (Throwable xx) {
						}
						int status = 0;
						res = null;
						// Reconnects until a response arrives. Status stays below 100 only while
						// no response has been received, and those attempts repeat until the
						// timeout that started with the network wait has passed.
						while (true) {
							blockOnNetworkConditions();
							if (isCancelled()) {
								throw new IOException("cancelled");
							}
							try {
								Request.Builder b = new Request.Builder();
								b.url(url);
								b.header("User-Agent", App.get().p4pInstanceParams().getUserAgent());
								if(ZipDlManager.DBG) Log.d("DlManager","Retry download after "+(fileRange-lastProgressUpdateRange)/ZipDlManager.MIN_RETRY_DOWNLOADED_SIZE_BYTES + " min parts downloaded at last try, range: "+fileRange+" for:\n" + zipFile.getParentFile().getName()+"");
								// The range starts at fileRange, the count of bytes already
								// written, so the appended output stays contiguous.
								b.header("Range","bytes=" + fileRange +"-");
								Request r = b.build();
								res = App.get().p4pHttp().getP4PHttpClient()
										.newCall(r).execute();
								status = res.code();
							} catch (Throwable x) {
								if(ZipDlManager.DBG) Log.e("DlManager", "Error reconnecting; time reconnecting="+(System.currentTimeMillis()-time), x);
								try {
									Thread.sleep(2 * 1000);
								} catch (Throwable xx) {
								}
							}
							if (status < 100 && (System.currentTimeMillis() - time) < timeout) continue;
							if (status < 400) {
								if (ZipDlManager.DBG) Log.d("DlManager", "Retry status:"+status+" "+res.message()+" for:\n" + zipFile.getParentFile().getName());
								inputStream = res.body().byteStream();
								break;
							} else {
								throw new Exception("Bad HTTP response-"+status+" "+res.message());
							}
						}
					} else {
						break;
					}
					// Only tracks the range at which the last pass began; it is used for logging.
					startRange = lastProgressUpdateRange;
				}

				mFinalFileRange = fileRange;
			}catch (Throwable e) {
				if(ZipDlManager.DBG) Log.e("DlManager", "Error downloading zip",e);

				// A cancelled task returns 1 before the error is marked on the ZipDir. Otherwise
				// an unmounted storage returns -3, no network returns -2, and anything else
				// returns -1.
				if(isCancelled()) return 1;
				mZipDir.markDownloadError();

				if(!ZipDlManager.isStorageMounted()){
					return -3;
				}

				if(!mZipDlManager.isNetworkAvailable()){
					return -2;
				}

				return -1;
			}finally{
				if(outputStream!=null){
					try{
						outputStream.close();
					}catch(Exception e){}
				}
				if(inputStream!=null){
					try{
						inputStream.close();
					}catch(Exception e){}
				}
			}
		}

		// Set before opening the archive, so an open failure is reported as an invalid zip. It is
		// changed to "UNZIP FILE" once the entries are readable.
		mZipDir.setLastDownloadError("OPEN ZIP FILE");
		mUnzipInProgress.set(true);
		Vector<String> childZips = new Vector<String>(5);
		try {
			ZipFile zf = null;
			// On API 24 and later the archive is first opened with the CP437 charset. If either
			// helper throws, the default ZipFile constructor is used instead.
			if (Build.VERSION.SDK_INT >= 24) {
				Charset cp437 = Charset.forName("CP437");
				try {
					ZipCharsetSupport.check();
					zf = CharsetZipFileOpener.open(zipFile, cp437);
				} catch (Throwable x) {
					zf = null;
				}
			}
			if (zf == null) zf = new ZipFile(zipFile);
			Enumeration<?> entries;
			ZipEntry entry;
			long totalBytes = 0;

			entries = zf.entries();
			mZipDir.setLastDownloadError("UNZIP FILE");

			// The first pass only creates directories, collects the names of .zip entries and sums
			// the uncompressed sizes used for progress.
			while (entries.hasMoreElements()) {
				entry = ((ZipEntry) entries.nextElement());
				if (entry.isDirectory()) {
					File createdirectory = new File(mZipDir.getDir(), entry.getName());
					// Throws if a directory entry resolves outside the ZipDir directory. The
					// throwable is caught below, which deletes the download directory.
					if (!createdirectory.getCanonicalPath().startsWith(mZipDir.getDir().getCanonicalPath())) {
						throw new SecurityException("zt");
					}
					if (!(createdirectory.isDirectory()))
						createdirectory.mkdirs();
					continue;
				}
				if (entry.getName().endsWith(".zip")) {
					childZips.add(entry.getName());
				}

				// ZipEntry.getSize returns -1 when the size is unknown, which lowers the total.
				totalBytes += entry.getSize();
			}


			entries = zf.entries();
			long currBytes = 0;
			long progressUpdateTicker = 0;

			// The second pass writes every file entry, stopping between entries or buffers once
			// the task is cancelled.
			while (entries.hasMoreElements() && !isCancelled()) {
				entry = ((ZipEntry) entries.nextElement());
				if (entry.isDirectory()) {
					continue;
				}
				File f = new File(mZipDir.getDir(), entry.getName());
				// Adding the separator rejects names that resolve outside the directory, including
				// names whose path only shares the directory's prefix.
				if (!f.getCanonicalPath().startsWith(mZipDir.getDir().getCanonicalPath() + File.separator)) {
					throw new SecurityException("zt");
				}
				if (!(f.getParentFile().isDirectory())) f.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(f);

				InputStream in = zf.getInputStream(entry);

				//insert into file
				int read = in.read(buffer);

				while (read > 0 && !isCancelled()) {
					out.write(buffer, 0, read);
					currBytes += read;

					// With range and contentLength both 1, calcProgress uses its unzip branch. For
					// example, 400 of 800 bytes gives 950, or 925 when child zips remain, since
					// their half is kept for the next stage.
					mCurrProgress = calcProgress(1, 1, currBytes, totalBytes, !childZips.isEmpty());
					// Progress is published at most every 100 ms.
					if (System.currentTimeMillis() - progressUpdateTicker > 100) {
						publishProgress(mCurrProgress);
						progressUpdateTicker = System.currentTimeMillis();
					}

					read = in.read(buffer);
				}

				out.close();
			}
			zf.close();

			// Each .zip entry extracted above is opened and unpacked into the same directory. Any
			// .zip inside it is unpacked one level further.
			if (!childZips.isEmpty()) {
				Vector<ZipFile> childZipFiles = new Vector<ZipFile>(5);
				long childZipTotalSize = 0;
				for (int i = 0; i < childZips.size(); i++) {
					File childZipFile = new File(mZipDir.getDir(), childZips.get(i));
					ZipFile childZip = new ZipFile(childZipFile);
					childZipFiles.add(childZip);
					Enumeration<?> childEntries = (Enumeration<?>) childZip.entries();
					while (childEntries.hasMoreElements()) {
						entry = ((ZipEntry) childEntries.nextElement());
						if (entry.isDirectory()) {
							File createdirectory = new File(mZipDir.getDir(), entry.getName());
							if (!createdirectory.getCanonicalPath().startsWith(mZipDir.getDir().getCanonicalPath())) {
								throw new SecurityException("zt");
							}
							if (!(createdirectory.isDirectory()))
								createdirectory.mkdirs();
							continue;
						}
						// The second total covers only the child zips, so their progress has its
						// own denominator.
						childZipTotalSize += entry.getSize();
					}
				}

				// currBytes is reset here, so the unzipped size recorded later counts only the
				// bytes from the child zips.
				currBytes = 0;
				for (int z = 0; z < childZipFiles.size(); z++) {
					ZipFile childZip = childZipFiles.get(z);
					Enumeration<?> childZipEntries = (Enumeration<?>) childZip.entries();
					while (childZipEntries.hasMoreElements() && !isCancelled()) {
						entry = ((ZipEntry) childZipEntries.nextElement());
						if (entry.isDirectory()) {
							continue;
						}
						File f = new File(mZipDir.getDir(), entry.getName());
						if (!f.getCanonicalPath().startsWith(mZipDir.getDir().getCanonicalPath() + File.separator)) {
							throw new SecurityException("zt");
						}
						if (!(f.getParentFile().isDirectory())) f.getParentFile().mkdirs();
						OutputStream out = new FileOutputStream(f);
						InputStream in = childZip.getInputStream(entry);
						int read = in.read(buffer);

						while (read > 0 && !isCancelled()) {
							out.write(buffer, 0, read);
							currBytes += read;

							// Maps the child bytes to 950–1000. For example, 300 of 600 bytes
							// gives 900 + 50 + 25 = 975.
							mCurrProgress = calcSubZipsProgres(currBytes, childZipTotalSize);
							if (System.currentTimeMillis() - progressUpdateTicker > 100) {
								publishProgress(mCurrProgress);
								progressUpdateTicker = System.currentTimeMillis();
							}

							read = in.read(buffer);
						}

						out.close();
						// unpack a nested zip into a directory of its own
						if (f.getName().endsWith(".zip")) {
							// The directory is named after the file with every dot replaced, so
							// "a.b.zip" unpacks into "a_b_zip" at the top of the ZipDir directory.
							File unzippedDir = new File(mZipDir.getDir(), f.getName().replace('.', '_'));
							FilesUtil.zipFileUnpack(f, unzippedDir, true);
						}
					}
					childZip.close();
				}
				// The child zip files are deleted only after all of them have been unpacked.
				for (int i = 0; i < childZips.size(); i++) {
					new File(mZipDir.getDir(), childZips.get(i)).delete();
				}
			}


			if (isCancelled()) return 1;

			// On success the downloaded archive is deleted and the error stage is cleared.
			zipFile.delete();
			mZipDir.setLastDownloadError(null);
			mZipDir.setUnzippedSizeOnDisk(currBytes);
			return 3;
		} catch (Throwable e) {
			// A cancelled task returns 1 and keeps its files. With storage unmounted it returns -3
			// without deleting anything. Other failures delete the zip's parent directory and
			// return -1.
			if (isCancelled()) return 1;
			if (!ZipDlManager.isStorageMounted()) {
				if (ZipDlManager.DBG) Log.e("DlManager", "Error unpacking zip ( SDCARD problem )", e);
				return -3;
			} else {
				if (ZipDlManager.DBG) Log.e("DlManager", "Error unpacking zip", e);
			}
			try {
				ZipDlManager.deleteDir(zipFile.getParentFile());
			} catch (Throwable x) {
			}
			return -1;
		}
	}
	
	/**
	 * During download, range 450 of 1000 gives 450*900/1000 = 405. Once the range reaches the
	 * length, the result is 900 plus MAX_PROGRESS_UNZIP (halved when splitInProgress) times
	 * extraRange/childsCount.
	 */
	private int calcProgress(long range, long contentLength, long extraRange, long childsCount, boolean splitInProgress) {
		if(range < contentLength) return (int)((range * MAX_PROGRESS_DOWNLOAD_ZIP)/contentLength);
		else return (int)(MAX_PROGRESS_DOWNLOAD_ZIP+ ((int)(MAX_PROGRESS_UNZIP /(splitInProgress ? 2 : 1))) * extraRange/childsCount);
	}

	/**
	 * Always at least 950, the point where the outer archive's half of the unzip range ends.
	 */
	private int calcSubZipsProgres(long range, long contentSize) {
		return MAX_PROGRESS_DOWNLOAD_ZIP + (MAX_PROGRESS_UNZIP/2) + (int)(MAX_PROGRESS_UNZIP/2 *range/contentSize);
	}

	@Override
	public void cancel() {
		mCanceledWithPurge = true;
		cancel(true);
	}

	@Override
	public int getProgress() {		
		return mCurrProgress;
	}

	@Override
	public int getProgressMax() {		
		return MAX_PROGRESS;
	}
	
	@Override
	protected void onPostExecute(Integer result) {						
		long fileRange = mFinalFileRange - mInitialFileRange;
		long time = System.currentTimeMillis()-mStartDownloadTime;
		Log.i("DlManager", TextUtils.formatSizeToMB(fileRange)+" downloaded("+(result.intValue()<0 ? "INCOMPLETE" : "COMPLETE")+") in "+time+"ms");
		if(result.intValue() < 0) {
			if(mListener!=null) {
				mListener.onZipDownloadError(this,result);
			}
			// The listeners are copied first, so a callback that removes itself does not change
			// the map while it is being iterated.
			ArrayList<ZipDownloadListener> list = new ArrayList<ZipDownloadListener>();
			synchronized (mListeners) {				
				Iterator<ZipDownloadListener> keySet = mListeners.keySet().iterator();
				while(keySet.hasNext()) {
					list.add(keySet.next());					
				}
				for(ZipDownloadListener l : list) l.onZipDownloadError(this,result);
			}
			postDownloadError();
		}else{
			mZipDir.setLastDownloadError(null);
			mZipDir.updateStatus(3);
			if(mListener!=null) {
				mListener.onZipDownloadProgressUpdate(this, mCurrProgress, MAX_PROGRESS);
			}
			ArrayList<ZipDownloadListener> list = new ArrayList<ZipDownloadListener>();
			synchronized (mListeners) {				
				Iterator<ZipDownloadListener> keySet = mListeners.keySet().iterator();
				while(keySet.hasNext()) {
					list.add(keySet.next());					
				}
				for(ZipDownloadListener l : list) l.onZipDownloadProgressUpdate(this, mCurrProgress, MAX_PROGRESS);
			}

			// Completion listeners are told only on the success path, after the progress
			// listeners.
			ArrayList<ZipDownloadCompletedListener>
					dcl = new ArrayList<ZipDownloadCompletedListener>();
			synchronized (mDownloadCompletedListeners) {
				Iterator<ZipDownloadCompletedListener> keySet = mDownloadCompletedListeners.keySet().iterator();
				while(keySet.hasNext()) {
					dcl.add(keySet.next());
				}
				for(ZipDownloadCompletedListener l : dcl) l.onZipDownloadCompleted(this);
			}

			postDownloadProgressUpdate();
			EV.post("evIssueDirUpdate", new IssueDirEvent(mZipDir, IssueDirEvent.TYPE.READY));
		}
		mZipDlManager.onDownloadFinished(this);
	}//onPostExecute()
	
	@Override
	protected void onPreExecute() {
		EV.register("evNetworkMonitorStatusUpdate", this);
		mNetworkProperForDownload.set(App.get().getNetworkPolicy().hasNetworkForDownload());

		if(mListener!=null) {
			mListener.onZipDownloadProgressUpdate(this, mCurrProgress, MAX_PROGRESS);			
		}
		ArrayList<ZipDownloadListener> list = new ArrayList<ZipDownloadListener>();
		synchronized (mListeners) {				
			Iterator<ZipDownloadListener> keySet = mListeners.keySet().iterator();
			while(keySet.hasNext()) {
				list.add(keySet.next());					
			}
			for(ZipDownloadListener l : list) l.onZipDownloadProgressUpdate(this, mCurrProgress, MAX_PROGRESS);
		}
		
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		synchronized (this) {
			
			if(values.length > 0) values[0].intValue();
			int progress = mCurrProgress;
			if(progress!=mLastReportedProgress) {
				mLastReportedProgress = progress;
				if(mListener!=null) {
					mListener.onZipDownloadProgressUpdate(this, progress, MAX_PROGRESS);			
				}
				
				ArrayList<ZipDownloadListener> list = new ArrayList<ZipDownloadListener>();
				synchronized (mListeners) {				
					Iterator<ZipDownloadListener> keySet = mListeners.keySet().iterator();
					while(keySet.hasNext()) {
						list.add(keySet.next());					
					}
					for(ZipDownloadListener l : list) l.onZipDownloadProgressUpdate(this, mCurrProgress, MAX_PROGRESS);
				}

				postDownloadProgressUpdate();
			}			
		}
	}
	
	@Override
	public boolean startDownload() {
		
		synchronized(this) {
			if(!isCancelled()) {
				// Status 1 is set below when the task is executed, so seeing it here only
				// refreshes the progress event.
				if(mZipDir.getStatus() == 1) {
					postDownloadProgressUpdate();
					return true;
				}else{

					if(!mZipDlManager.isNetworkAvailable()
							|| !ZipDlManager.isStorageMounted()) {
						return false;
					}
					if(mQueued) {
						if(ZipDlManager.DBG) Log.d("DlManager","Start queued download of "+mZipDir.getUrl());						
						// Only queue position 0 executes the task, and only while it is still
						// PENDING, since an AsyncTask can run only once. Other positions set
						// status 2.
						int queuePos = mZipDlManager.addToQueue(mZipDir);
						if(queuePos==0 && getStatus() == Status.PENDING) {
							mZipDir.updateStatus(1);
							postDownloadStarted();
							executeOnExecutor(ZipDlManager.executor, new Void[]{null});
						}else{
							mZipDir.updateStatus(2);
						}
					}else{
						if(ZipDlManager.DBG) Log.d("DlManager","Start direct download of "+mZipDir.getUrl());
						// Runs on AsyncTask's default executor instead of ZipDlManager.executor. A
						// task that has already run is cancelled unless its ZipDir is at status 1.
						if(getStatus() == Status.PENDING) {
							mZipDir.updateStatus(1);
							mZipDlManager.setCurrDownload(mZipDir);
							execute(new Void[]{null});
							postDownloadStarted();
						}else{
							if(mZipDir.getStatus()!=1) cancel();
						}
					}
					
					postDownloadProgressUpdate();
					return true;
				}
			}else{
				postDownloadProgressUpdate();
			}
		}
		return false;
	}
	
	@Override
	public void stop() {
		if(!mUnzipInProgress.get()) { // an unzip already in progress is allowed to finish
			mCanceledWithPurge =false;
			cancel(true);
			mZipDir.updateStatus(4);
			postDownloadPaused();
			mZipDlManager.onDownloadFinished(this);
		}
	}

	@Override
	public void setListener(ZipDownloadListener listener) {
		synchronized (this) {
			mListener = listener;
		}		
	}

	@Override
	public void addListener(ZipDownloadListener listener) {				
		synchronized (this) {
			synchronized (mListeners) {				
				mListeners.put(listener, null);
			}			
		}		
	}

	@Override
	public void removeListener(ZipDownloadListener listener) {
		synchronized (mListeners) {	
			if(mListeners.keySet().contains(listener)) mListeners.remove(listener);
		}
	}

	@Override
	public void addDownloadCompletedListener(ZipDownloadCompletedListener listener) {

		if (listener == null)
			return;

		synchronized (mDownloadCompletedListeners) {
			// A PPDPartsDownload is stored as its own value. Because WeakHashMap holds values
			// strongly, this keeps the entry alive until it is removed.
			if (listener instanceof PdfPPDService.PPDPartsDownload) {
				mDownloadCompletedListeners.put(listener, listener);
			} else{
				mDownloadCompletedListeners.put(listener, null);
			}
		}
	}

	@Override
	public void removeDownloadCompletedListener(
			ZipDownloadCompletedListener listener) {

		if (listener == null)
			return;

		synchronized (mDownloadCompletedListeners) {
			if (mDownloadCompletedListeners.keySet().contains(listener)) {
				mDownloadCompletedListeners.remove(listener);
			}
		}
	}

	@Override
	public boolean uiEvent(String name, Object data) {

		// Events are ignored once the task has finished.
		if(getStatus() == Status.FINISHED) return false;

		if(name.equals("evNetworkMonitorStatusUpdate")) {
			boolean currProperForDownloadStateFalse = mNetworkProperForDownload.get();
			boolean isNetConnectedAndAuthenticated =
					App.get().getNetworkPolicy().hasNetworkForDownload();
			mNetworkProperForDownload.set(isNetConnectedAndAuthenticated);
			Log.e("DlManager", "ZipDownload - new network state proper for download: "+ isNetConnectedAndAuthenticated);
			// Notifies the waiting worker only when the state changes from unusable to usable;
			// other changes just update the flag.
			if(!currProperForDownloadStateFalse && isNetConnectedAndAuthenticated) {
				synchronized (this) {
					notify();
				}
			}

			return true;

		}

		return false;
	}
}
