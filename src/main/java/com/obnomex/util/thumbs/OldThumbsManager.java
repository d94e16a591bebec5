package com.obnomex.util.thumbs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * <p>
 * Android components use a lot of thumbnails: news-feed items, avatars... So, we need some helper mechanism to
 * download and cache them.
 * </p>
 * <p>
 * <b>The ThumbsManager currently takes care of:</b>
 * <ol>
 * <li>downloading and caching [Bitmaps] from specified URL. You get a call-back when the Thumb is available and
 * ready to be displayed; a Thumb already known for a URL is reused instead of being downloaded again.
 * </li>
 * <li>allocating and managing a cache pool of files on the SDCard. Default is 100000 KB.</li>
 * <li>allocating and managing a cache pool of decoded Bitmaps in memory; the least recently used Bitmaps are
 * released first. Default is 15000 KB, but be VERY CAREFUL with that when increasing it.</li>
 * </ol>
 * </p>
 * <p>
 * <b>To use:</b>
 * <ol>
 * <li>call the static method 'init(...)' first. You can override default memory and storage limits. Use very carefully!</li>
 * <li>call the static method 'get()' to obtain the OldThumbsManager instance.</li>
 * <li>call the 'getThumb(...)' method to download Thumb from a given URL. See method documentation below. </li>
 * </ol>
 * </p>
 * 
 * @see {@link #init(Context, File)}
 * @see {@link #getThumb(String, String, ThumbListener)}
 * @see {@link #purge(File)}
 * @see {@link #shutDown()}
 */
public class OldThumbsManager
{
	public static final String DBG_TAG = "Thumbs";

	public static final String THUMBS_CACHE_DIR = ".thumbs";

	private static final int HTTP_READ_BUFFER_SIZE = 50000;
	private static final long HTTP_READ_LOOP_SLEEP_MS = 5;
	private static final long HTTP_TASK_DOWNLOAD_SPEED_LIMIT_BYTES_PER_SECOND = 10000000;
	private static final int HTTP_TIMEOUT_MS = 5000;

	public static int DEFAULT_MAX_RAM_PER_BITMAP_KB = 700;
	public static int DEFAULT_MAX_BITMAP_MEM_IN_USE_KB = 15000;
	public static int DEFAULT_MAX_THUMB_FILE_SIZE_TO_DOWNLOAD_KB = 1024;
	public static int DEFAULT_MAX_SDCARD_SPACE_IN_USE_KB = 100000; // 100MBs
	public static int DEFAULT_MAX_WORKER_THREADS = 1;

	public static boolean DBG = false;

	private long mNominalSdUseB;

	private ConnectivityManager mConnectivityManager;

	private Context mContext;
	private Activity mAct = null;
	private boolean mInitialized = false;

	private long mDiskSpaceInUse = 0;
	private int mRamInUse = 0;
	private int mMaxSingleThumbFileSize;
	private long mMaxSdUseB;
	private long mMaxRamB;
	private int mMaxRamPerBitmap;

	private File mThumbsCacheDir;

	private static Random smRandom = new Random();

	/* a) recently used Thumbs, in order: the most recently used ones are last. */
	private LinkedList<Thumb> mLastUsedThumbs = new LinkedList<Thumb>();
	/* b) files found in the cache directory at initialization that have not been used yet. */
	private HashSet<File> mUnusedFilesInCache = new HashSet<File>();
	/* c) collection of ALL known Thumbnails by url. */
	private HashMap<String, Thumb> mThumbs = new HashMap<String, Thumb>();

	private ExecutorService mExecutor;

	private Handler mHandler;
	private static OldThumbsManager smInstance;
	private static boolean smForceNoSD;

	private OldThumbsManager()
	{
	}

	/* == ACCUMULATED UTILITY FUNCTIONS == */

	private static boolean deleteDir(File dir)
	{
		try
		{
			if (dir.exists() && dir.isDirectory())
			{
				File[] files = dir.listFiles();
				if (files != null)
					for (int i = 0; i < files.length; i++)
						if (files[i].isDirectory())
							deleteDir(files[i]);
						else
							files[i].delete();
				dir.delete();
				return true;
			}
			else
				return false;
		} catch (Throwable err)
		{
			return false;
		}
	}

	private File genFile(String url)
	{
		synchronized (this)
		{
			try
			{
				/*
				 * we're not be initialized yet if the SD Card is not
				 * available, or if init(..) was called with null folder
				 */
				if (!mInitialized) mInitialized = initializeFS();
				if (!mInitialized) return null;

				// The name comes from the URL hash. Clashes get a random 0-999 suffix until a free
				// name is found. The lock keeps two workers in this process from picking the same
				// name.
				String fname = Integer.toHexString(Thumb.urlHash(url));
				File f = new File(mThumbsCacheDir, fname);
				while (f.exists())
					f = new File(mThumbsCacheDir, fname + "_" + smRandom.nextInt(1000));
				if (!f.createNewFile())
					return null;
				else
					return f;
			} catch (Throwable bad)
			{
				return null;
			}
		}
	}

	/* == PUBLIC STATIC METHODS == */

	/**
	 * Returns the instance of the ThumbsManager.
	 * 
	 * @return The instance of the ThumbsManager.
	 * @throws IllegalStateException
	 *             if init(Context, File) was not previously called.
	 * @see {@link #init(Context, File)}
	 */
	public static OldThumbsManager get()
	{
		if (smInstance == null) throw new IllegalStateException("ThumbsManager NOT initialized properly!");
		return smInstance;
	}

	private static Point getMaxBitmapSize(double w, double h, int bytesPerPixel, int maxBytesPerBitmap)
	{
		// Picks the width and height that keep the aspect ratio and make w*h*bytesPerPixel about
		// maxBytesPerBitmap. For 500x400, 4 bytes and 716800: k = sqrt(224000) = 473.3, so
		// 473x379. Rounding can overshoot slightly, here 717068 bytes.
		double k = Math.sqrt((maxBytesPerBitmap * w) / (bytesPerPixel * h));
		int finalW = (int) Math.round(k);
		int finalH = (int) Math.round((k * h) / w);
		return new Point(finalW, finalH);
	}

	/**
	 * Used only to tell a missing network from other I/O errors.
	 */
	private boolean hasNetwork()
	{
		boolean b = false;
		synchronized (this)
		{
			final NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();
			if (ni == null || !ni.isAvailable() || !ni.isConnected()) b = false;
			else b = true;
		}
		return b;
	}

	/**
	 * You should call this method before any other; get() fails until it has been called.
	 */
	public static void init(final Context context, final File cacheDirParent)
	{
		init(context, cacheDirParent, DEFAULT_MAX_BITMAP_MEM_IN_USE_KB, DEFAULT_MAX_SDCARD_SPACE_IN_USE_KB,
				DEFAULT_MAX_THUMB_FILE_SIZE_TO_DOWNLOAD_KB, DEFAULT_MAX_WORKER_THREADS,
				DEFAULT_MAX_RAM_PER_BITMAP_KB);
	}

	/**
	 * @param context
	 *            Used to reach the connectivity service. MAY NOT be null.
	 * @param cacheDir
	 *            MAY be NULL if you don't want to use the SD Card, but prepare for performance penalty.
	 * @param maxRamKb
	 *            Maximum memory in KiloBytes allocated for decoded Bitmaps kept in memory.
	 * @param maxSdMb
	 *            Maximum disk space in KiloBytes allocated for the cached files.
	 * @param maxFileSizeKb
	 *            Maximum size in KiloBytes of any Thumb's content. If the downloaded data exceeds this limit,
	 *            an error will be reported through the thumbError(...) method of ThumbListener.
	 * @param workerThreads
	 *            The number of threads used for downloading and loading Thumbs; must be >= 1.
	 * @param maxRamPerBitmapKb
	 *            Limit the amount of used memory for each bitmap. Default is around 700KBs.
	 * 
	 * @see {@link #purge(File)}
	 * @see {@link #getThumb(String, String, ThumbListener)}
	 * @see {@link #shutDown()}
	 */
	public static void init(final Context context, final File cacheDir,
			final int maxRamKb, final int maxSdMb, final int maxFileSizeKb,
			final int workerThreads, final int maxRamPerBitmapKb)
	{
		if (context == null) throw new IllegalArgumentException(
				"ThumbsManager.init(...): context MAY NOT be null");

		if (DBG) Log.i(DBG_TAG, "init(...)");

		// shutdown() lets tasks already submitted to the old executor finish.
		if (smInstance != null)
		{
			if (DBG) Log.i(DBG_TAG, "clear old instance");
			smInstance.shutDown();
			smInstance = null;
			System.gc();
		}

		if (cacheDir == null) smForceNoSD = true;
		else smForceNoSD = false;

		OldThumbsManager it = new OldThumbsManager();
		it.mContext = context;
		it.mConnectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		it.mHandler = new Handler(Looper.getMainLooper());

		it.mThumbsCacheDir = cacheDir != null ? new File(cacheDir, THUMBS_CACHE_DIR) : null;

		// These products are computed in int before widening, so values above 2097151 KB overflow.
		it.mMaxRamB = maxRamKb * 1024;
		it.mMaxSdUseB = maxSdMb * 1024;
		it.mMaxRamPerBitmap = maxRamPerBitmapKb * 1024;
		it.mMaxSingleThumbFileSize = maxFileSizeKb * 1024;
		it.mNominalSdUseB = ((it.mMaxSdUseB * 60) / 100);

		it.mInitialized = it.initializeFS();

		// A bad count throws after any previous instance was already shut down and cleared, so
		// get() keeps throwing until init succeeds.
		if (workerThreads == 1) it.mExecutor = Executors.newSingleThreadExecutor();
		else if (workerThreads > 1) it.mExecutor = Executors.newFixedThreadPool(workerThreads);
		else throw new IllegalArgumentException(
				"ThumbsManager.init(...): maxWorkerThreads must be >= 1");

		smInstance = it;
	}

	private boolean initializeFS()
	{
		if (!isSDCardAvailable()) return false;
		// Returns false when already initialized, so callers must call it only while mInitialized
		// is false or they reset the flag.
		if (!mInitialized)
		{
			try
			{
				// first, make sure dir exists
				if (!mThumbsCacheDir.exists())
				{
					if (!mThumbsCacheDir.mkdirs()) return false;
				}

				// second, startup/init the Cache registry
				mDiskSpaceInUse = 0;
				File[] files = mThumbsCacheDir.listFiles();
				for (int i = 0; i < files.length; i++)
				{
					// The size is counted first and subtracted again if no Thumb can be built from
					// the file. The file is deleted so later starts don't retry it.
					mDiskSpaceInUse += files[i].length();
					try
					{
						mUnusedFilesInCache.add(files[i]);
						Thumb queued = new Thumb(files[i]);
						mThumbs.put(queued.getUrl(), queued);
					}
					catch (Throwable e)
					{
						if (DBG) Log.e(DBG_TAG, "initFSerror", e);
						mDiskSpaceInUse -= files[i].length();
						files[i].delete();
						continue;
					}
				}
				return true;
			} catch (Throwable err)
			{
				return false;
			}
		}

		return false;
	}

	private static boolean isSDCardAvailable()
	{
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Purge/Clear the disk cache.
	 * 
	 * @param cacheDir
	 *            The folder that contains the thumbs cache folder.
	 * @return true if the cache folder was deleted.
	 * @see {@link #getThumb(String, String, ThumbListener)}
	 */
	public static boolean purge(File cacheDir)
	{
		if (!isSDCardAvailable()) return false;
		return deleteDir(new File(cacheDir, THUMBS_CACHE_DIR));

	}

	private void updateUsage(Thumb thumb)
	{
		synchronized (this)
		{
			mThumbs.put(thumb.getUrl(), thumb);
			// Remove then add moves the Thumb to the tail, the most recently used end.
			mLastUsedThumbs.remove(thumb);
			mLastUsedThumbs.add(thumb);
			// A file in use is no longer an unused cache file.
			mUnusedFilesInCache.remove(thumb.getFile());
		}
	}

	/*
	 * Releases Bitmaps, least recently used first, until at least 'size' bytes are free.
	 */
	void ensureFreeRam2(int size)
	{
		synchronized (this)
		{
			/*
			 * Recount the memory in use before releasing anything.
			 */
			mRamInUse = 0;
			for (int i = 0; i < mLastUsedThumbs.size(); i++)
			{
				mRamInUse += mLastUsedThumbs.get(i).memUsed();
			}

			int i = 0;
			// Releases bitmaps from the head, the least recently used, until 'size' bytes fit or
			// the list runs out. Thumbs stay in the list; only their bitmaps are dropped.
			while ((i < mLastUsedThumbs.size()) && (size > mMaxRamB - mRamInUse))
			{
				int released = mLastUsedThumbs.get(i).releaseBitmap();
				mRamInUse -= released;
				if (DBG && released > 0)
					Log.i(DBG_TAG, "ensureFreeRam(" + size + ") >> RELEASED_Thumb("
							+ mLastUsedThumbs.get(i).hashCode() + ")_idx_(i=" + i + " of "
							+ mLastUsedThumbs.size() + "): " + released + " >> USED: "
							+ mRamInUse);
				i++;
			}
		}
	}

	void addRamInUse(int bytes)
	{
		synchronized (this)
		{
			mRamInUse += bytes;
		}
	}

	/**
	 * @param url
	 *            The URL of the thumbnail image.
	 * @param tag
	 *            This allows you to invalidate a Thumb if it's URL remains unchanged but it's content doesn't.
	 *            You may, for example, use the timestamp or size (of the remote file/image).
	 * @param l
	 *            The callback that will listen for status updates, according to each task's progress.
	 * @return A 'Thumb' object referenced as unique identifier of the url/tag pair and that can be
	 *         'materialized' to a Bitmap. If its Bitmap is not available yet, a download or load task has been
	 *         scheduled and you will later receive the 'thumbAvailable' or 'thumbError' call-back. Otherwise,
	 *         you can easily retrieve its contents as a Bitmap.
	 */
	public Thumb getThumb(String url, String tag, ThumbListener l)
	{
		synchronized (this)
		{
			if (DBG) Log.i(DBG_TAG, "getThumb( url=" + url + "; tag=" + tag + " >>");

			// A null tag becomes "", so isSameTag compares it like any other tag.
			if (tag == null) tag = "";

			Thumb it = mThumbs.get(url);
			if (it != null && it.isSameTag(tag) && it.getBitmap() != null)
			{
				if (DBG) Log.i(DBG_TAG, ">> got it loaded...");
				updateUsage(it);
				return it;
			}
			else if (it == null)
			{
				if (DBG) Log.i(DBG_TAG, ">> will download...");

				// The new Thumb enters mThumbs only through updateUsage after a successful save. A
				// second request for the same URL before then schedules another download.
				it = new Thumb(url, tag);

				ThumbTask task = new ThumbTask(it, l);
				Future future = mExecutor.submit(task);
				it.setFuture(future);

				return it;
			}
			else
			{
				// A changed tag re-downloads into the existing file. The same tag with a released
				// bitmap reloads it from disk.
				boolean update = it.isSameTag(tag) == false;
				if (DBG) Log.i(DBG_TAG, ">> will load, update=" + update);
				ThumbTask task = new ThumbTask(it, update, l);
				// The update constructor leaves tag null, so the new tag must be set for
				// saveToFile to record it.
				task.tag = tag;
				Future future = mExecutor.submit(task);
				it.setFuture(future);
				updateUsage(it);
				return it;
			}
		}
	}

	/**
	 * Each task runs twice: first on an executor thread with pending true, doing the work, then
	 * again on the main thread after post(this), delivering the call-back. Status codes: 0
	 * success, -1 no network, -2 timeout, -3 decode error, -4 too big, -5 bad URL, -100 anything
	 * else.
	 */
	private class ThumbTask implements Runnable
	{
		final int OP_DOWNLOAD = 0;
		final int OP_LOAD = 1;
		final int OP_UPDATE = 2;

		/**
		 * The listener is held weakly, so a listener no longer referenced elsewhere may be
		 * collected and then receives no call-back.
		 */
		final WeakReference listenerRef;
		int status = 0;
		boolean pending = true;

		Thumb thumb;
		String tag;
		int op = 0;

		public ThumbTask(Thumb thumb, ThumbListener l)
		{
			this.thumb = thumb;
			tag = thumb.getTag();
			this.listenerRef = new WeakReference(l);
		}

		public ThumbTask(Thumb thumb, boolean update, ThumbListener l)
		{
			if (update) op = OP_UPDATE;
			else op = OP_LOAD;
			this.thumb = thumb;
			this.listenerRef = new WeakReference(l);
		}

		/*
		 * Returns the downloaded bytes, or null after setting 'status' to the error code.
		 */
		private byte[] download()
		{
			InputStream is = null;
            long startedAt = System.currentTimeMillis();

			try
			{
				byte[] chunk = new byte[HTTP_READ_BUFFER_SIZE];
				URL url = new URL(thumb.getUrl());
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				// Only the connect timeout is set. Reads are not time-limited.
				con.setConnectTimeout(HTTP_TIMEOUT_MS);
				con.setUseCaches(false);
				con.connect();

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				is = con.getInputStream();
				int len = is.read(chunk);
				int downloaded = 0;
				while (len > 0)
				{
					downloaded += len;
					// The size is checked before the chunk is written, so the buffer never holds
					// more than the limit. The default is 1024 KB = 1048576 bytes.
					if (downloaded > mMaxSingleThumbFileSize)
					{
						// too big
						status = -4;
						return null;
					}

					baos.write(chunk, 0, len);
					len = is.read(chunk);
				}
				try
				{
					Thread.sleep(HTTP_READ_LOOP_SLEEP_MS);
				}
				catch (Exception e)
				{
				}

				byte[] ba = baos.toByteArray();
				System.gc();
				return ba;

			} catch (MalformedURLException bad)
			{
				status = -5;
				if (DBG) bad.printStackTrace();
				return null;
			} catch (IOException ioe)
			{
				if (DBG) ioe.printStackTrace();
				if (!hasNetwork())
				{
					// no network
					status = -1;
					return null;
				}
				else
				{
					// timeout or unknown error
					if (System.currentTimeMillis() - startedAt >= HTTP_TIMEOUT_MS)
						status = -2;
					else status = -100;
					return null;
				}
			} catch (Throwable er)
			{
				// catch all other throwables: errors, runtime errors, etc
				status = -100;
				if (DBG) er.printStackTrace();
				return null;
			} finally
			{
				if (is != null)
					try
					{
						is.close();
					} catch (Exception e)
					{

					}
			}
		}

		private void postStatus(int status)
		{
			this.status = status;
			post(this);
		}

		private void postSuccess()
		{
			status = 0;
			post(this);
		}

		@SuppressWarnings("unchecked")
		protected void doInBackground()
		{
			if (op == OP_UPDATE)
			{
				if (DBG) Log.i(DBG_TAG, "ThumbTask(" + thumb.hashCode() + ").doInBackground > OP_UPDATE");

				byte[] ba = download();
				if (ba == null)
				{
					postStatus(status);
					return;
				}

				Bitmap b = null;
				try
				{
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(ba, 0, ba.length, options);
					BitmapFactory.Options options2 = new BitmapFactory.Options();
					boolean changed = false;
					if (options.outWidth * options.outHeight * 4 > mMaxRamPerBitmap * 3)
					{
						options2.inSampleSize = 2;
						changed = true;
					}
					b = BitmapFactory.decodeByteArray(ba, 0, ba.length, options2);
					if (b == null) throw new IllegalArgumentException("undecodable image");
					if (b.getWidth() * b.getHeight() * 4 > mMaxRamPerBitmap)
					{
						Point maxBounds = getMaxBitmapSize(b.getWidth(), b.getHeight(), 4, mMaxRamPerBitmap);
						Bitmap b2 = Bitmap.createScaledBitmap(b, maxBounds.x, maxBounds.y, true);
						b.recycle();
						b = b2;
						changed = true;
					}
					if (changed)
					{
						ByteArrayOutputStream b_baos = new ByteArrayOutputStream();
						b.compress(Bitmap.CompressFormat.JPEG, 100, b_baos);
						ba = b_baos.toByteArray();
					}
				}
				catch (Exception e)
				{
					if (DBG) Log.e(DBG_TAG, "DECODE_ERROR", e);
					postStatus(-3);
					return;
				}
				if (thumb.saveToFile(thumb.getFile(), ba, b, tag))
				{
					updateUsage(thumb);
					addRamInUse(thumb.memUsed());
					// A size of 1 makes this a recount that releases bitmaps only when memory is
					// already full.
					ensureFreeRam2(1); // recount the memory in use
					postSuccess();
				}
				else
				{
					postStatus(-100);
				}
			}
			else if (op == OP_LOAD)
			{
				if (DBG) Log.i(DBG_TAG, "ThumbTask(" + thumb.hashCode() + ").doInBackground > OP_LOAD: " + thumb.getTag());

				try
				{
					ensureFreeRam2(thumb.getSizeBytes());
					thumb.loadBitmap();
					Bitmap bitmap = thumb.getBitmap();
					if (thumb.setupBitmap(bitmap))
					{
						addRamInUse(thumb.memUsed());
						postSuccess();
					}
				}
				catch (Throwable e)
				{
					// Any load failure deletes the cached file and downloads again within this
					// same task and thread. OP_DOWNLOAD never recurses, so this happens at most
					// once.
					if (DBG) Log.e(DBG_TAG, "ThumbTask(" + thumb.hashCode() + ").doInBackground > OP_LOAD error: "+ thumb.getTag(), e);
					File f = thumb.getFile();
					if (f != null) f.delete();
					// and RE-DOWNLOAD
					op = OP_DOWNLOAD;
					doInBackground();
				}

				return;
			}
			else if (op == OP_DOWNLOAD)
			{
				if (DBG) Log.i(DBG_TAG, "ThumbTask(" + thumb.hashCode()+ ").doInBackground > OP_DOWNLOAD");

				// When less than one bitmap's budget is free, free ten. With the default 700 KB
				// that means 7168000 bytes.
				if (mMaxRamB - mRamInUse < mMaxRamPerBitmap) ensureFreeRam2(mMaxRamPerBitmap * 10);

				byte[] ba = download();
				if (ba == null)
				{
					postStatus(status);
					return;
				}

				Bitmap b = null;
				try
				{
					boolean changed = false;

					{
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeByteArray(ba, 0, ba.length, options);
						// A bounds-only decode gives the size without allocating pixels. Above
						// three per-bitmap budgets, decode at half width and height. For the
						// default 716800, a 1000x800 image needs 3200000 > 2150400 bytes and
						// decodes to 500x400.
						if (options.outWidth * options.outHeight * 4 > mMaxRamPerBitmap * 3)
						{
							BitmapFactory.Options options2 = new BitmapFactory.Options();
							options2.inSampleSize = 2;
							b = BitmapFactory.decodeByteArray(ba, 0, ba.length, options2);
							changed = true;

							if (DBG) Log.i(DBG_TAG, "ThumbBitmap(" + thumb.hashCode() + ")[" + options2.outWidth + "x" + options2.outHeight + "] pre-scaled to [" + b.getWidth() + "x" + b.getHeight() + "]");
						}
						else
						{
							b = BitmapFactory.decodeByteArray(ba, 0, ba.length);
						}
					}

					int width = b.getWidth();
					int height = b.getHeight();
					if (width * height * 4 > mMaxRamPerBitmap)
					{
						Point maxBounds = getMaxBitmapSize(width, height, 4, mMaxRamPerBitmap);
						Bitmap b2 = Bitmap.createScaledBitmap(b, maxBounds.x, maxBounds.y, true);
						b.recycle();
						changed = true;
						b = b2;
						b2 = null;

						if (DBG) Log.i(DBG_TAG, "ThumbBitmap(" + thumb.hashCode() + ")[" + width + "x" + height + "] scaled to [" + maxBounds.x + "x" + maxBounds.y + "]");
					}

					// The file is re-encoded from the scaled bitmap, so later loads from disk need
					// no scaling. JPEG keeps no alpha channel.
					if (changed)
					{
						ByteArrayOutputStream b_baos = new ByteArrayOutputStream();
						b.compress(Bitmap.CompressFormat.JPEG, 100, b_baos);
						ba = b_baos.toByteArray();
						b_baos = null;
						System.gc();
					}
				}
				catch (Exception e)
				{
					if (DBG) Log.e(DBG_TAG, "ThumbTask(" + thumb.hashCode() + ").doInBackground > OP_DOWNLOAD DECODE_ERROR", e);
					postStatus(-3);
					return;
				}

				File f = genFile(thumb.getUrl());
				if (thumb.saveToFile(f, ba, b, tag))
				{
					addRamInUse(thumb.memUsed());
					updateUsage(thumb);
					postSuccess();
				}
				else
				{
					postStatus(-100);
				}
			}
		}

		@Override
		public void run()
		{
			// The first run does the work off the UI thread. The second run delivers the result.
			if (pending)
			{
				pending = false;
				try
				{
					doInBackground();
				} catch (Throwable e)
				{
					if (DBG) Log.e(DBG_TAG, "ThumbTask(" + thumb.hashCode() + ").doInBackground Error", e);
				}
			}
			else
			{
				if (status < 0)
				{
					if (DBG) Log.e(DBG_TAG, "ThumbTask(" + thumb.hashCode() + ") >> fireError( "
							+ status + " ) for url=" + thumb.getUrl() + "; tag=" + tag);

					if (listenerRef.get() != null) ((ThumbListener) listenerRef.get()).thumbError(thumb, status);
				}
				else
				{
					if (DBG && thumb.getBitmap() == null)
						Log.e(DBG_TAG, "ThumbTask(" + thumb.hashCode() + ").mListener.thumbAvailable( NULL bitmap )");

					if (listenerRef.get() != null) ((ThumbListener) listenerRef.get()).thumbAvailable(thumb);
				}
			}
		}
	}

	protected void post(Runnable r)
	{
		// Both paths run the call-back on the main thread. The Activity is used when set through
		// setAct.
		Activity act = mAct;
		if (act != null) act.runOnUiThread(r);
		else mHandler.post(r);
	}

	public void setAct(Activity act)
	{
		synchronized (this)
		{
			this.mAct = act;
		}
	}

	public void shutDown()
	{
		// Stops only the executor. Queued tasks still run, caches are kept, and later getThumb
		// calls are rejected by the executor.
		mExecutor.shutdown();
	}

}
