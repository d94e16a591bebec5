package com.obnomex.util.thumbs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.obnomex.p4p.policies.images.glide.GlideApp;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.ExecutorService;

/**
 * Process-wide singleton. init() must run before get(), and calling init() again replaces the
 * instance.
 */
public class ThumbsManager {
	//////// - static fields

	public static boolean DBG = false;

	public static final String DBG_TAG = "Thumbs";
	/**
	 * maximum RAM-space used by this manager
	 */
	public static int DEFAULT_MAX_BITMAP_MEM_IN_USE_KB = 15000;

	/**
	 * the maximum file-size in KB of a (candidate) single thumb-file to be
	 * loaded from the web
	 */
	public static int DEFAULT_MAX_THUMB_FILE_SIZE_TO_DOWNLOAD_KB = 1024;

	public static int DEFAULT_MAX_WORKER_THREADS = 1;

	/**
	 * the maximum size on the SDCard in KB this manager tries to stay below
	 */
	public static int DEFAULT_MAX_SDCARD_SPACE_IN_USE_KB = 100 * 1000;
	
	public static final String THUMBS_CACHE_DIR = ".thumbs";
	
	private static final int HTTP_READ_BUFFER_SIZE = 50000;

	private static final long HTTP_READ_LOOP_SLEEP_MS = 5;

	private static final long HTTP_TASK_DOWNLOAD_SPEED_LIMIT_BYTES_PER_SECOND = 10 * 1000 * 1000;

	private static final int HTTP_TIMEOUT_MS = 5000;

	private static ThumbsManager smInstance;

	private static boolean smForceNoSD;
	
	private static Random smRandom = new Random();

	

	////////// - ctors/initialization

	private ThumbsManager() {
		super();
	}

	
	//////// - private fields
	
	private Activity mAct = null;
	
	/**
	 * stores the last used Thumb-instances with the last used at the end of the
	 * list (easy access, MRU)
	 */
	private LinkedList<Thumb> mLastUsedThumbs;

	/**
	 * Used to run Runnables in a thread pool.
	 */
	private ExecutorService mExecutor;

	/**
	 * mMaxSdUse[B]*(Threshold/100)
	 */
	private long mNominalSdUseB;

	/**
	 * [B]
	 */
	private long mMaxSdUseB;
	
	/**
	 * [B]
	 */
	private long mMaxRamB;
	
	private Context mContext;

	private Handler mHandler;

	private File mThumbsCacheDir;

	/**
	 * our list of files in the cache which are not in-use anymore => first kick
	 * candidates when ensureDiskSpace() is called
	 */
	private HashSet<File> mUnusedFilesInCache;

	private boolean mInitialized;
	
	private long mDiskSpaceInUse;

	/**
	 * the thumbs by url
	 */
	private HashMap<String, Thumb> mThumbs;

	/** [B] */
	private int mMaxRamPerBitmap;
	
	private int mRamInUse;

	private int mMaxSingleThumbFileSize;

	private ConnectivityManager mConnectivityManager;


	/////////////////// - statics

	private static boolean deleteDir( File dir) {
		// Deletes recursively. Returns true whenever dir was an existing directory, even if some
		// deletions failed. A missing dir or any exception gives false.
		boolean result;
		try {
			if (dir.exists() && dir.isDirectory()) {
				File[] files = dir.listFiles();		
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						File nf = files[i];
						if (nf.isDirectory()) { 
							deleteDir( nf);
						} else { 
							nf.delete();
						}
					}
				}
				dir.delete();
				result = true;
			} else {
				result = false;
			}
		} catch (Throwable th) {
			result = false;
		}
		return result;
	}

	/**
	 * generates a unique file in the THUMBS_CACHE_DIR.
	 * 
	 * @param url
	 * @return the new file or null
	 */
	private File genFile( String url) {
		synchronized (this) {
			File file = null;
			try {
				if (!mInitialized) {
					mInitialized = initializeFS();
				}
				if (mInitialized) {
					// Name is the hex URL hash. On a collision a random "_0".."_999" suffix is
					// tried until the name is free; Thumb(File) strips that suffix.
					String fn = Integer.toHexString(Thumb.urlHash(url));
					file = new File( mThumbsCacheDir, fn );
					while ( file.exists()) {
						file = new File( mThumbsCacheDir, fn + "_" + smRandom.nextInt(1000));
					}
					if (!file.createNewFile()) {
						file = null; //Problem
					}
				}
			} catch ( Throwable th) {
				file = null;
			}
			return file;
		}
	}

	/**
	 * Returns the Singleton.
	 * 
	 * @return
	 */
	public static ThumbsManager get() {
		if (smInstance == null) {
			throw new IllegalStateException( "ThumbsManager NOT initialized properly!");
		} else {
			return smInstance;
		}
	}
	
	/**
	 * keeps the aspect ratio of width/height while width * height * bytesPerPixel equals maxBytes
	 */
	private static Point getMaxBitmapSize(double width, double height, int bytesPerPixel, int maxBytes) {		
		// Example: 400x300, 4 bytes per pixel, 120000 bytes -> sqrt(120000*400/1200) = 200 wide,
		// 300*200/400 = 150 high, and 200*150*4 = 120000.
		double newWidth = Math.sqrt(maxBytes * width / (bytesPerPixel * height));
		int w2 = (int) Math.round(newWidth);
		int h2 = (int) Math.round(height * newWidth / width);		 
			  		 
		return new Point(w2, h2);
	}
	
	private boolean hasNetwork() {
		synchronized (this) {
			NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();
			return (ni != null && ni.isAvailable() && ni.isConnected());
		}
	}

	/**
	 * init with the DEFAULT_...-values
	 * @param context
	 * @param dir
	 */
	public static void init( Context context, File dir) {
		init( context, dir, DEFAULT_MAX_BITMAP_MEM_IN_USE_KB, DEFAULT_MAX_SDCARD_SPACE_IN_USE_KB, 
			DEFAULT_MAX_THUMB_FILE_SIZE_TO_DOWNLOAD_KB, DEFAULT_MAX_WORKER_THREADS, 
			DEFAULT_MAX_RAM_PER_BITMAP_KB);
	}

	/** see DEFAULT_...-fields for explanation */
	public static int DEFAULT_MAX_RAM_PER_BITMAP_KB = 700;
	
	/**
	 * 
	 * @param context
	 * @param dir
	 * @param maxBitmapMemInUse
	 *            in KB
	 * @param maxSdCardSpaceInUse
	 *            in KB
	 * @param maxThumbFileSize
	 *            in KB
	 * @param workerThreads
	 * @param maxMemPerBitmap
	 *            in KB
	 */
	public static void init( Context context, File dir, int maxBitmapMemInUse, int maxSdCardSpaceInUse, 
			int maxThumbFileSize, int workerThreads, int maxMemPerBitmap) {
		if (context == null) {
			throw new IllegalArgumentException( "ThumbsManager.init(...): context MAY NOT be null" );
		}
		if (DBG) Log.i( DBG_TAG, "init(...)");
		if (smInstance != null) {
			if (DBG) Log.i( DBG_TAG, "clear old instance");
			// The previous instance's executor is shut down before it is replaced.
			smInstance.shutDown();
			smInstance = null;
			System.gc();
		}
		// A null dir means no cache directory; mThumbsCacheDir stays null.
		smForceNoSD = dir == null;
		ThumbsManager tm = new ThumbsManager();
		tm.mContext = context;
		tm.mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		tm.mHandler = new Handler( Looper.getMainLooper());
		tm.mUnusedFilesInCache = new HashSet<File>();
		tm.mThumbs = new HashMap<String, Thumb>();
		tm.mLastUsedThumbs = new LinkedList<Thumb>();
		tm.mRamInUse = 0;
		tm.mThumbsCacheDir = dir == null ? null : new File( dir, THUMBS_CACHE_DIR );
		// The KB-to-byte products are computed in int, so inputs must stay below 2097152 KB to
		// avoid overflow before widening.
		tm.mMaxRamB = maxBitmapMemInUse * 1024;
		tm.mMaxSdUseB = maxSdCardSpaceInUse * 1024;
		tm.mMaxRamPerBitmap = maxMemPerBitmap * 1024;
		tm.mMaxSingleThumbFileSize = maxThumbFileSize * 1024;
		// 60% of the maximum, e.g. 100000 KB -> 102400000 B max, 61440000 B nominal.
		tm.mNominalSdUseB = tm.mMaxSdUseB * 60L / 100L; /* threshold.. 100 */
		// mInitialized is still false here, so the cache directory from a previous run is wiped.
		tm.mInitialized = tm.initializeFS();
		smInstance = tm;
	}
	
	/**
	 * clears the cache dir
	 * 
	 * @return true if the cache dir may be used
	 */
	private boolean initializeFS() {
		// Runs the wipe only once and only while external storage is mounted. deleteDir catches
		// everything itself, so true is returned even if nothing was deleted.
		if (isSDCardAvailable() && !mInitialized) {
			try {
				deleteDir( mThumbsCacheDir);
				return true;
			} catch (Throwable ioex) {
				return false;
			}
		}
		return false;
	}
	
	private static boolean isSDCardAvailable() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/** 
	 * purge
	 * @param dir - the folder containing the THUMBS_CACHE_DIR
	 */
	public static boolean purge( File dir) {
		if (!isSDCardAvailable()) {
			return false;
		} else {
			File td = new File( dir, THUMBS_CACHE_DIR);
			return deleteDir(td);
		}
	}

	/**
	 * marks the thumb as the most recently used
	 * @param thumb
	 */
	private void updateUsage( Thumb thumb) {
		synchronized (this) {
			mThumbs.put( thumb.getUrl(), thumb);
			// Remove then add moves the thumb to the tail (most recent). remove matches by equals,
			// i.e. by URL.
			mLastUsedThumbs.remove( thumb);
			mLastUsedThumbs.add( thumb);
			mUnusedFilesInCache.remove( thumb.getFile());
		}
	}

	/**
	 * 
	 * @param neededB
	 * @return if able to satisfy the needed...
	 */
	boolean ensureDiskSpace( int neededB) {
		synchronized (this) {
			if (isSDCardAvailable()) {
				// A file larger than the single-file limit or the whole budget can never fit, so
				// no eviction is attempted.
				if ((mMaxSingleThumbFileSize < neededB) || (mMaxSdUseB < neededB)) {
					//
					//Refuse to write a file which is bigger than allowed OR freeing all files before won't help...
					//
					return false;
				}
				if (mMaxSdUseB < (neededB + mDiskSpaceInUse)) {
					//
					//We have to get free space now if there is a usable method...
					//
					//
					//Try to delete unused files first.
					//
					Iterator<File> it = mUnusedFilesInCache.iterator();
					// Files no longer in use go first, then thumb files from the head of the list
					// (least recently used).
					while (it.hasNext() && (mMaxSdUseB < (neededB + mDiskSpaceInUse))) {
						//
						//Just delete files as long as the hard disk value not satisfied.
						//
						File other = it.next();
						// The length is read before deleting, because a deleted file reports 0.
						long diff = other.length();
						boolean success = other.delete();
						if (success) {
							mDiskSpaceInUse -= diff;
						} 
					}
					int ix = 0;
					while (ix < mLastUsedThumbs.size() && (mMaxSdUseB < (neededB + mDiskSpaceInUse)) && !mLastUsedThumbs.isEmpty()) {
						File other = mLastUsedThumbs.get(ix).getFile();
						long diff = other.length();
						boolean success = other.delete();
						if (success) {
							mDiskSpaceInUse -= diff;
						} 
						++ix;
					}
				}
				// The caller writes neededB next, so they count as in use. true even when eviction
				// could not free enough space.
				mDiskSpaceInUse += neededB;
				return true;
			} else {
				return false;
			}
		}
	}

	//////// - interface:

	/**
	 * @param url
	 *            different looking url-request will result in another cached bitmap...
	 * @param tag
	 *            changing the tag will result in a new bitmap instead of a cached one!
	 * @param tl
	 * @return Thumb
	 */
	public Thumb getThumb( String url, String tag, ThumbListener tl) {
		synchronized (this) {
			if (DBG) Log.i( DBG_TAG, "getThumb( url=" + url + "; tag=" + tag + " >>");
			Thumb t = mThumbs.get( url );
			// A null tag is treated as "" so it compares equal to an empty stored tag.
			if (tag == null) { tag = ""; }
			// Only a thumb with a matching tag and a loaded bitmap is marked as used. Otherwise
			// the existing thumb is returned as is, even with a different tag. getBitmap throws if
			// that bitmap was recycled.
			if (t != null && t.isSameTag(tag) && (t.getBitmap() != null)) {
				updateUsage(t);
			} else {
				if (t == null) {
					t = new Thumb(url, tag);
					mThumbs.put( url, t );
				}
			}
			return t;
		}
	}

	/**
	 * @param act
	 * @param url
	 * @param tag
	 *            changing the tag will result in a new bitmap instead of a cached one!
	 * @param iv 
	 */
	public void loadImage( Activity act, String url, String tag, ImageView iv ) {
		if (DBG) Log.i(DBG_TAG, "loadImage( url=" + url + "; tag=" + tag + " >>");
		
		// Goes through Glide, not this cache. The tag is the signature, so a new tag gives a new
		// cache entry.
		GlideApp.with(act)
				.load(url)
				.signature(new ObjectKey(tag))
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.into(iv);
	}
	
	protected void post( Runnable runnable) {
		// Runs on the registered Activity's UI thread, or else via the main-looper handler.
		if (mAct != null) {
			mAct.runOnUiThread(runnable);
		} else {
			mHandler .post( runnable);
		}
	}
	
	public void setAct( Activity act) {
		synchronized (this) {
			mAct = act;
		}
	}

	/**
	 * shutdown the worker-thread...
	 */
	public void shutDown() {
		if (mExecutor != null) {
			// shutdown() lets already submitted tasks finish and does not interrupt them.
			mExecutor.shutdown();
		}
	}

}
