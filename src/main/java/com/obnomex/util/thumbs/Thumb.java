package com.obnomex.util.thumbs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Future;

/**
 * Cache entry for one URL. The file layout is: UTF url, UTF tag, int width, int height, int block
 * length, then the encoded block bytes.
 */
public class Thumb {
	private static final String DBG_TAG = "Thumbs";
	
	private static final boolean DBG = ThumbsManager.DBG;

	/**
	 * ctor: by url and tag
	 * @param url
	 * @param tag
	 */
	Thumb(String url, String tag) {
		mUrl = url;
		mHashCode = Thumb.urlHash(url);
		mTag  = tag;
	}

	/**
	 * ctor: by loading from file
	 * @param file
	 * @throws IOException
	 */
	Thumb(File file) throws IOException {
		mFile = file;
		String fileName = file.getName();
		// File names are the hex URL hash, optionally followed by "_N" from genFile. ix > 0 keeps
		// a name that starts with '_' intact.
		int ix = fileName.lastIndexOf('_');
		if (ix > 0) {
			fileName = fileName.substring(0, ix);
		}
		mHashCode = 0;	
		// Long.parseLong plus the int cast lets hashes of negative values round-trip, e.g.
		// "ffffffff" -> 4294967295L -> -1; Integer.parseInt would reject that text.
		mHashCode = (int) (mHashCode | Long.parseLong(fileName, 16));
		//
		//Check the hashCode/URL
		//
		FileInputStream fis = new FileInputStream( mFile);
		DataInputStream dis = new DataInputStream( new BufferedInputStream(fis));
		mUrl = dis.readUTF();
		mTag = dis.readUTF();
		mWidth = dis.readInt();
		mHeight = dis.readInt();
		// Estimate at 4 bytes per pixel, e.g. 100x80 -> 32000 bytes.
		mSizeBytes = mWidth * mHeight * 4;
		dis.close();
		// The stored URL must hash to the value in the file name, otherwise the file is treated as
		// corrupted.
		if (urlHash(mUrl) != mHashCode)
			throw new IOException("File " + file.getName() + " corrupted!");
	}

	static int urlHash(String url) {
		return url.hashCode();
	}
	
	///////// - private fields
	
	private String mUrl;
	
	private String mTag;
	
	private Bitmap mBitmap;
	
	private Future<?> mFuture;
	
	private File mFile;
	
	private int mSizeBytes;

	private int mHeight;

	private int mWidth;

	private int mHashCode;
	

	//////// - accessors/mutators
	
	File getFile() {
		return mFile;
	}

	String getUrl() {
		return mUrl;
	}
	

	//////// - public methods

	/**
	 * cancels the (pending) loading of this thumb!
	 */
	public void cancel() {
		synchronized (this) {
			if (mFuture != null) {
				mFuture.cancel(false);
			}
		}
	}

	/**
	 * load the Bitmap for this thumb from the cache-file. 
	 * @throws IOException 
	 */
	void loadBitmap() throws IOException {
		synchronized (this) {
			// A bitmap that is already loaded is kept. The reads below must follow the write order
			// in saveToFile.
			if (mBitmap == null) { // never sure!
				FileInputStream fis = new FileInputStream( mFile);
				DataInputStream dis = new DataInputStream( new BufferedInputStream(fis));
				//
				//Skip URL, tag, width and height.
				//
				dis.readUTF();
				dis.readUTF();
				dis.readInt();	
				dis.readInt();
				//
				//Read block size
				//
				int size = dis.readInt();
				byte[] binBlock = new byte[size];
				dis.readFully(binBlock);
				dis.close();
				//
				//decode block to Bitmap
				//
				mBitmap = BitmapFactory.decodeByteArray(binBlock, 0, size);
				if (DBG && mBitmap == null) Log.e(DBG_TAG, "Thumb.loadBitmap->null - not decoded from file!");
				System.gc();
				if (DBG) Log.i(DBG_TAG, "Thumb(" + hashCode() + ").loadBitmap:" + (mBitmap == null ? "null" : ("Bmp[" + mBitmap.getWidth() + "x" + mBitmap.getHeight() + "]")));
			}
		}
	}

	/**
	 * @return the sizeBytes
	 */
	int getSizeBytes() {
		return mSizeBytes;
	}

	@Override
	public boolean equals( Object o) {
		// Null or non-Thumb arguments end in a caught exception and yield false. The hash check
		// only short-cuts; the URL decides.
		try {
			Thumb other = (Thumb)o;
			if (other.mHashCode != mHashCode) { 
				return false;
			} else {
				return mUrl.equals( other.mUrl);
			}
		} catch (Throwable th) {
			return false;
		}
	}

	public void retryLoading() {
	}

	void setFuture(Future future) {
		synchronized (this) {
			mFuture = future;
		}
	}

	/** 
	 * makes this thumb read/useable (if it hasnt been cancelled...)
	 * @param bitmap
	 * @return false if setup was not done cause thumb had been cancelled
	 */
	boolean setupBitmap(Bitmap bitmap) {
		synchronized (this) {
			// Accepts the bitmap unless a future exists and was cancelled. bitmap must not be
			// null, since its width is read below.
			if (mFuture == null || !mFuture.isCancelled()) {
				mFuture = null;
				mBitmap = bitmap;
				if (DBG) Log.i(DBG_TAG, "Thumb(" + hashCode() + ").setup:" + (mBitmap == null ? "null" : ("Bmp[" + mBitmap.getWidth() + "x" + mBitmap.getHeight() + "]")));
				mWidth = bitmap.getWidth();
				mHeight = bitmap.getHeight();
				mSizeBytes = mWidth * mHeight * 4;
				return true;
			} else {
				return false;
			}
		}
	}

	public Bitmap getBitmap() {
		synchronized (this) {
			// Callers get an exception rather than a recycled bitmap; null means not loaded.
			if (mBitmap != null && mBitmap.isRecycled()) {
				throw new IllegalStateException("getBitmap(RECYCLED)");
			} else {
				return mBitmap;
			}
		}
	}

	/**
	 * @return the tag
	 */
	public String getTag() {
		synchronized (this) {
			return mTag;
		}
	}

	/** 
	 * sets up the bitmap and writes it together with url, tag and size to the cache-file
	 * @return false if setup was not done cause thumb had been cancelled
	 */
	boolean saveToFile( File file, byte[] binBlock, Bitmap bitmap, String tag) {
		// False only for a cancelled thumb. Refused disk space or a failed write still return
		// true, with the bitmap set in memory.
		if (!setupBitmap( bitmap)) {
			return false;
		}
		mFile = file;
		mTag  = tag;
		// Rough size: 12 bytes for the three ints plus 2 per char, e.g. url of 40 chars, empty
		// tag, 5000-byte block -> 12+80+0+5000 = 5092.
		if (ThumbsManager.get().ensureDiskSpace( 12 + mUrl.length() * 2 + mTag.length() * 2 + binBlock.length)) {
			//
			//There is enough disk space.
			//
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream( file);
				DataOutputStream dos = new DataOutputStream( new BufferedOutputStream(fos));
				dos.writeUTF( mUrl);
				dos.writeUTF(mTag);
				dos.writeInt(mWidth);
				dos.writeInt(mHeight);
				dos.writeInt(binBlock.length);
				dos.write( binBlock);
				dos.flush();
			} catch (Exception ex) {
				//Should not happen! Hope there is enough space
			} finally {
				try {
					fos.close();
				} catch (Exception ex) {
				}
			}
		}
		return true;
	}

	/**
	 * Thumbs are always singletons anyways; since HashMaps depend on the hashCode
	 * the following semantics should be kept:
	 */
	@Override
	public int hashCode() {
		// URL hash, so equal thumbs (same URL) always share a hash code.
		return mHashCode;
	}

	/**
	 * @param tag
	 * @return true if parameter equals tag
	 */
	public boolean isSameTag(String tag) {
		return mTag.equals(tag);
	}
	
	public final boolean matches( String url) {
		return url.equals( mUrl);
	}

	/**
	 * @return the memory used by the in-memory Bitmap, 0 if there is none
	 */
	public int memUsed() {
		synchronized (this) {
			if (mBitmap != null) {
				// Computed from the current bitmap, not from mSizeBytes.
				return mBitmap.getWidth() * mBitmap.getHeight() * 4;
			} else {
				return 0;
			}
		}
	}
	
	/**
	 * frees the (eventually) in-memory loaded Bitmap to allow for garbage collection.
	 * @return the number of bytes released
	 */
	public int releaseBitmap() {
		synchronized (this) {
			// The lock is reentrant, so the nested synchronized call does not block.
			return releaseBitmap( false);
		}
	}
	
	/**
	 * frees the (eventually) in-memory loaded Bitmap to allow for garbage collection.
	 * @param force to recycle the Bitmap instead of waiting for garbage collection 
	 * @return the number of bytes released
	 */
	public int releaseBitmap( boolean force) {
		synchronized (this) {
			if (mBitmap == null) {
				return 0;
			}
			if (DBG) Log.i(DBG_TAG, "Thumb(" + hashCode() + ").releaseBitmap:" + (mBitmap == null ? "null" : ("Bmp[" + mBitmap.getWidth() + "x" + mBitmap.getHeight() + "]")));
			// Recycling invalidates the bitmap for anyone still holding it.
			if (force) {
				mBitmap.recycle();
			} 
			if (DBG && mSizeBytes == 0) {
				Log.e(DBG_TAG, "mSizeBytes == 0 !!!!!!!");
			}
			mBitmap = null;
			// Returns the 4-bytes-per-pixel estimate from the last setup or file header, not a
			// measured size.
			return mSizeBytes;
		}
	}

}
