/*
 * Renders PDF pages into bitmap tiles on background threads and keeps them in an in-memory LRU
 * cache sized in bytes. Request methods look a tile up by a packed Long key. On a miss they build
 * a Tile, give it to the disk thread when a saved thumbnail or a gallery image file can be loaded,
 * or to the priority render queue otherwise, and return null so the caller waits for
 * onTileAvailable. The render thread takes the highest-priority queued tile and calls render(),
 * which fills pooled bitmaps through the page's PdfLib, caches the tile and notifies listeners;
 * thumbnails are also saved to the disk cache. Pages too big for one bitmap are downscaled,
 * rendered as a window around a required rect, or split into a CompoundTile grid whose visible
 * fragments render first.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES10;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.collection.LruCache;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.images.glide.GlideApp;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTile;
import com.obnomex.pdf.PdfTileDiskCache;
import com.obnomex.pdf.PdfTileFileListener;
import com.obnomex.pdf.PdfTileListener;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shared state: mTileQueue and the selected-page slots are guarded by this manager's monitor, the
 * disk queue by the DiskThread's monitor, and each tile's bitmaps by that tile's own monitor; the
 * androidx LruCache synchronizes itself.
 */
public class PdfTileManager {
	/**
	 * Queue priorities: both threads take larger values first, so gallery images (6) go before
	 * current fit pages (5), file renders (4), the visible part of large pages (3), the rest of
	 * large pages (2), fit pages (1) and thumbnails (0). The same values serve as the type field
	 * passed to getTileKey.
	 */
	protected static final int TILE_PRIO_GALLERY_IMG = 6;
	protected static final int TILE_PRIO_RENDER_TO_FILE = 4;
	protected static final int TILE_PRIO_FIT_CURRENT = 5;
	/**
	 * Cached side limit from getMaxTexWidthHeight. It is reused only once it is above 1; until
	 * then every call computes the limit again.
	 */
	protected int mGLMaxLargeTileWidthHeight;
	/**
	 * Set in getMaxTexWidthHeight as the pdfMaxZoomPageWidth resource integer multiplied by the
	 * display's horizontal dpi.
	 */
	private float MAX_ZOOM_WIDTH_PX;
	public static final String TAG = PdfTileManager.class.getSimpleName();
	protected static final int TILE_PRIO_THUMB = 0;
	protected static final int TILE_PRIO_FIT = 1;
	protected static final int TILE_PRIO_LARGE = 2;
	protected static final int TILE_PRIO_LARGE_HIGH = 3;
	/**
	 * Results of render(): RENDER_DONE_HIGH_PART makes the render thread requeue the tile so its
	 * remaining fragments render later. A tile that returns a negative code is not requeued.
	 */
	protected static final int RENDER_DONE_HIGH_PART = 1;
	protected static final int RENDER_DONE = 0;
	protected static final int RENDER_DISCARDED = -1;
	protected static final int RENDER_ALLOC_ERROR = -2;
	protected static final int RENDER_ERROR = -3;

	/**
	 * Keys come from getTileKey or getFileImgTileKey, and sizeOf uses Tile.getMemSize, so
	 * maxCacheSizeBytes bounds the estimated pixel bytes of all cached tiles.
	 */
	protected LruCache<Long, Tile> mCache;
	protected RenderThread mRenderThread;
	protected DiskThread mDiskThread;

	/**
	 * Static pass-throughs to the private helpers, taking the manager explicitly; Tile's
	 * constructor and loadFromDiskCache call them with PdfTileManager.this.
	 */
	static Point getMaxBitmapSizeFor(PdfTileManager manager, double pageWidth, double pageHeight, int memLimit) {
		return manager.getMaxBitmapSize(pageWidth, pageHeight, memLimit);
	}

	static PdfRawPage getPdfRawPageFor(PdfTileManager manager, int pageIDX) {
		return manager.getPdfRawPage(pageIDX);
	}

	static boolean tileSizeTooLargeFor(PdfTileManager manager,int width, int height){
		return manager.tileSizeTooLarge(width, height);
	}
	/**
	 * The two most recently selected raw pages, written round-robin by setRawPageSelected; -1
	 * marks an empty slot. A tile whose page is found here calls selectPageHint on its PdfLib
	 * before rendering.
	 */
	protected int[] mCurrSelectedRawPageIdx = new int[] { -1, -1 };
	
	/**
	 * Slot that the next setRawPageSelected call overwrites; it alternates between 0 and 1.
	 */
	protected int mCurrSelectedRawPageIdxCounter = 0;
	/**
	 * Matches the ARGB_8888 config used by every bitmap allocation, so width*height*4 is a
	 * bitmap's byte size.
	 */
	protected int mBytesPerpixel = 4;
	protected File mPdfDir;
	protected DisplayMetrics mDm = null;
	protected int mMaxCacheSizeBytes;
	/**
	 * Kept in descending priority order by putInQueue, with at most one entry per key because
	 * putInQueue replaces a queued tile that has the same key.
	 */
	protected ArrayList<Tile> mTileQueue = new ArrayList<Tile>();
	/**
	 * Byte budget for one large tile; the constructor rejects values above half the cache size.
	 */
	protected int mMaxLargeTileSizeBytes;
	protected PdfTileDiskCache mDiskCache;

	private Point calcTileBitmapSize(double pageWidth, double pageHeight) {
		int memLimit = Math.min(mMaxLargeTileSizeBytes, (1024*1024*64));
		if (pageWidth>pageHeight) {
			memLimit += memLimit;
		}
		if (pageWidth*pageHeight*mBytesPerpixel>memLimit) {
			// too big
			double newWidth = Math.sqrt(((double)memLimit*pageWidth)/(mBytesPerpixel*pageHeight));
			pageHeight = (pageHeight*newWidth)/(pageWidth);
			if (newWidth>pageHeight && newWidth>MAX_ZOOM_WIDTH_PX*2.0f) {
				pageHeight = pageHeight*2.0*MAX_ZOOM_WIDTH_PX/newWidth;
				pageWidth = MAX_ZOOM_WIDTH_PX*2.0f;
			} else if (pageHeight>newWidth && newWidth>MAX_ZOOM_WIDTH_PX) {
				pageHeight = pageHeight*MAX_ZOOM_WIDTH_PX/newWidth;
				pageWidth = MAX_ZOOM_WIDTH_PX;
			} else {
				pageWidth = newWidth;
			}
		}
		return new Point((int) Math.round(pageWidth), (int) Math.round(pageHeight));
	}

	/**
	 * Shrinks a page size to fit memLimit bytes and the texture side limit, keeping the aspect
	 * ratio. Example with 4 bytes per pixel: 4000x3000 needs 48,000,000 bytes; with memLimit
	 * 16,777,216 the width becomes about 2364.8 and the height about 1773.6; with a 2048 limit the
	 * wider side is clamped, giving 2048x1536.
	 */
	private Point getMaxBitmapSize(double pageWidth, double pageHeight, int memLimit) {
				
		// Solving w*h*4 = memLimit with h = w*pageHeight/pageWidth gives w =
		// sqrt(memLimit*pageWidth/(4*pageHeight)).
		if (pageWidth*pageHeight*mBytesPerpixel>memLimit) {
			// too big
			double newWidth = Math.sqrt(((double)memLimit*pageWidth)/(mBytesPerpixel*pageHeight));
			pageHeight = (pageHeight*newWidth)/(pageWidth);
			pageWidth = newWidth;
		}
		// Only the strictly longer side is compared with the texture limit, so a square size
		// passes this step unchanged.
		if (pageWidth>pageHeight) {
			if (pageWidth>getMaxTexWidthHeight()) {
				pageHeight = (double)(pageHeight*getMaxTexWidthHeight())/(pageWidth);
				pageWidth = getMaxTexWidthHeight();
			} 
		} else {		
			if (pageHeight>pageWidth) {
				if (pageHeight>getMaxTexWidthHeight()) {
					pageWidth = (double)(pageWidth*getMaxTexWidthHeight())/(pageHeight);
					pageHeight = getMaxTexWidthHeight();
				}				
			}
		}

		return new Point((int) Math.round(pageWidth), (int) Math.round(pageHeight));
	}

	private int getPageCount() {
		return PdfReaderActivity.get().getAllPdfRawPages().length;
	}

	/**
	 * Any failure, such as an index outside the page array, gives null; the request methods then
	 * return null without queueing anything.
	 */
	private PdfRawPage getPdfRawPage(int pageIdx) {
		try {
			return PdfReaderActivity.get().getAllPdfRawPages()[pageIdx];

		} catch (Throwable e) {
			return null;
		}
	}
	/**
	 * True when the bitmap would exceed the large-tile byte budget or either side exceeds the
	 * texture side limit.
	 */
	private boolean tileSizeTooLarge(int width, int height){
		if (width*height*mBytesPerpixel>mMaxLargeTileSizeBytes || width>getMaxTexWidthHeight() || height>getMaxTexWidthHeight()) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Reads the display metrics to size compound-tile fragments, opens the per-directory disk
	 * cache, builds the byte-sized LRU cache and starts the render and disk threads.
	 */
	public PdfTileManager(File pdfDir, int maxCacheSizeBytes, int largeTileSizeBytes) {
		// Requires that at least two large tiles fit in the cache; for example a 32 MB cache
		// accepts at most 16 MB per large tile.
		if (largeTileSizeBytes>maxCacheSizeBytes>>1) {
			Log.e(TAG, "LargeTileSize too big: "+largeTileSizeBytes);
			throw new IllegalArgumentException("LargeTileSize too big: "+largeTileSizeBytes);
		}
		PdfReaderActivity.get().getWindowManager().getDefaultDisplay().getMetrics(mDm = new DisplayMetrics());
		// A fragment side is the shorter screen side, capped at 1024; a 1080x2340 screen gives
		// 1024.
		PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH = Math.min(mDm.widthPixels, mDm.heightPixels);		
		PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH = Math.min(PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH, 1024);
		
		Log.i(TAG, "Large Compund Tile Size: "+PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH);
		mMaxCacheSizeBytes = maxCacheSizeBytes;
		mMaxLargeTileSizeBytes = largeTileSizeBytes;
		mPdfDir = pdfDir;
		mDiskCache = PdfTileDiskCache.getInstance(pdfDir);
		// Capacity is in bytes, not entries, because sizeOf returns each tile's byte estimate.
		mCache = new LruCache<Long, PdfTileManager.Tile>(maxCacheSizeBytes) {

			@Override
			protected int sizeOf(Long key, Tile value) {
				return value.getMemSize();
			}

			@Override
			protected void entryRemoved(boolean evicted, Long key, Tile oldValue, Tile newValue) {
				// Called on eviction, removal and replacement. Non-thumbnail tiles are discarded,
				// which returns their bitmaps to the pool and blocks further rendering; thumbnails
				// keep their bitmap.
				if (!oldValue.ismIsThumb()) {
					oldValue.discard();
				}
			}

		};
		// Each thread constructor calls start(), so both threads run as soon as the manager
		// exists.
		mRenderThread = new RenderThread();
		mDiskThread = new DiskThread();

	}

	/**
	 * Returns the zoom at which a bitmap of the source aspect fills the large-tile budget, doubled
	 * for landscape, capped at maxZoom. Example: 600x800 with a 16,777,216-byte budget gives a
	 * width of sqrt(16,777,216*600/3200), about 1773.6, so the zoom is about 2.96 unless maxZoom
	 * is lower.
	 */
	public float calcOptimalZoomFactor(float srcWidth, float srcHeight, float maxZoom) {
		int mem = (srcWidth > srcHeight) ? mMaxLargeTileSizeBytes << 1 : mMaxLargeTileSizeBytes;

		float newWidth = (float) Math.sqrt(mem * srcWidth / (mBytesPerpixel * srcHeight));

		return Math.min(newWidth / srcWidth, maxZoom);
	}

	/**
	 * Stops both threads, which leave their loops after the current item, then evicts the cache so
	 * each non-thumbnail tile is discarded through entryRemoved. Errors during eviction are
	 * ignored.
	 */
	public void destroy() {
		if (mRenderThread != null) {
			mRenderThread.stopRenderer();
		}
		if (mDiskThread != null) {
			mDiskThread.stopLoader();
		}
		mRenderThread = null;
		mDiskThread = null;
		mNewestTileInCache=null;
		try {
			if (mCache != null)
				mCache.evictAll();
		} catch (Throwable e) {
		}
		
		mCache = null;

		
	}
	public PdfTileDiskCache getDiskCache(){
		return mDiskCache;
	}

	/**
	 * The path's hash code fills the upper 32 bits and width and height the lower fields.
	 */
	protected Long getFileImgTileKey(String absPath, long pageIdx, long width, long height) {
		return ((long) absPath.hashCode()) << 32 | (width << 16) | height;
	}
	/**
	 * Returns the largest bitmap side allowed for a tile: a limit derived from the screen size, or
	 * the GL maximum texture size when that can be queried, clamped to the screen-derived limit
	 * when it is larger than both that limit and 2048.
	 */
	public int getMaxTexWidthHeight() {
		
		if(mGLMaxLargeTileWidthHeight >1){
		return mGLMaxLargeTileWidthHeight;	
		}
		
		int maxTexWidthHeight;
		PdfReaderActivity.get().getWindowManager().getDefaultDisplay().getMetrics(mDm = new DisplayMetrics());
		MAX_ZOOM_WIDTH_PX = (float)PdfReaderActivity.get().getResources().getInteger(R.integer.pdfMaxZoomPageWidth)*mDm.xdpi;
		// Start from 1.5 times the longer screen side; above 3072 use 3072 if both sides are
		// smaller, else the longer side plus one sixteenth. Example: 1080x2340 gives 3510, both
		// sides are below 3072, so 3072.
		maxTexWidthHeight = Math.max(mDm.widthPixels, mDm.heightPixels);
		maxTexWidthHeight += maxTexWidthHeight>>1;
		if(maxTexWidthHeight>3072){
			if(3072>mDm.widthPixels && 3072>mDm.heightPixels){
				maxTexWidthHeight = 3072;
			}else{
				maxTexWidthHeight = Math.max(mDm.widthPixels, mDm.heightPixels);
				maxTexWidthHeight += maxTexWidthHeight>>4;
			}
		}
		try {
			// glGetIntegerv needs a current GL context on this thread; a result below 1 falls back
			// to the screen-derived limit and leaves the value uncached.
			GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE,
					mGlQueryResult, 0);
			mGLMaxLargeTileWidthHeight = mGlQueryResult[0];

			if (mGLMaxLargeTileWidthHeight < 1) {
				return maxTexWidthHeight;
			}
			// Example: a GL limit of 8192 against a screen limit of 3072 caches 3072.
			if (mGLMaxLargeTileWidthHeight > maxTexWidthHeight && mGLMaxLargeTileWidthHeight > 2048) {
				mGLMaxLargeTileWidthHeight = maxTexWidthHeight;
			}
			return mGLMaxLargeTileWidthHeight;
		} catch (Throwable e) {
			Log.e(TAG, "Failed to get GL_MAX_TEXTURE_SIZE", e);
		}
		

		return maxTexWidthHeight;
	}

	

	/**
	 * Scans the whole queue instead of taking index 0 because setPrio can raise a queued tile's
	 * priority after insertion. The strict > keeps the earliest of equal priorities, which
	 * putInQueue makes the most recently queued one.
	 */
	protected Tile getNextTileToRender() {
		synchronized (this) {
			Tile tile;
			if (!mTileQueue.isEmpty()) {
				int maxPrio = mTileQueue.get(0).getPrio();
				int maxIdx = 0;
				for (int i = 0; i < mTileQueue.size(); i++) {
					
					int prio = mTileQueue.get(i).getPrio();
					if (prio > maxPrio) {
						maxIdx = i;
						maxPrio = prio;
					}
				}
				tile = mTileQueue.remove(maxIdx);
				return tile;
			}
		}
		return null;
	}

	/**
	 * Packs the page index into bits 0-15, height into 16-31, width into 32-47 and the type from
	 * bit 48.
	 */
	protected Long getTileKey(long p, long type, long width, long height) {
		// Folds fit (1) into fit-current (5) and large-high (3) into large (2), so one page at one
		// size has a single key even when its priority differs or later changes through setPrio.
		if(type==1)type=5;
		if(type==3)type=2;

		return p | (type << 48) | (width << 32) | (height << 16);
	}
	int[] mGlQueryResult = new int[1];

	protected boolean isRawPageSelected(int rawPage) {
		return mCurrSelectedRawPageIdx[0] == rawPage || mCurrSelectedRawPageIdx[1] == rawPage;
	}

	/**
	 * Replaces any queued tile with the same key and inserts before the first entry of lower or
	 * equal priority, which keeps the queue in descending order and puts newer tiles ahead of
	 * older ones of the same priority.
	 */
	protected void putInQueue(Tile t) {
		synchronized (this) {
			Tile existingTile = null;
			for (int i = 0; i < mTileQueue.size(); i++) {
				if (mTileQueue.get(i).getKey().equals(t.getKey())) {
					existingTile = mTileQueue.remove(i);
					break;
				}
			}
			if (existingTile != null) {
				// The replaced tile's listeners move to the new one, so earlier requesters are
				// still notified.
				t.addListeners(existingTile.getListeners());
			}
			for (int i = 0; i < mTileQueue.size(); i++) {
				if (t.getPrio() >= mTileQueue.get(i).getPrio()) {
					mTileQueue.add(i, t);
					mRenderThread.wakeRenderer();
					return;
				}
			}
			mTileQueue.add(t);
			mRenderThread.wakeRenderer();
		}
	}

	/**
	 * Removes the first queued tile with the same key; a tile already taken by the render thread
	 * is not affected.
	 */
	protected void removeFromQueue(Tile t) {
		synchronized (this) {
			for (int i = 0; i < mTileQueue.size(); i++) {
				if (mTileQueue.get(i).getKey().equals(t.getKey())) {
					mTileQueue.remove(i);
					return;
				}
			}
		}

	}

	/**
	 * Thumbnail lookup that queues work only when a listener is given. It uses type 0 like
	 * requestThumbTile, so both share one cache entry per page and size.
	 */
	public Tile requestFileTile(int rawPage, PdfTileListener listener) {

		PdfRawPage pdfRawPage = getPdfRawPage(rawPage);
		if (pdfRawPage == null)
			return null;
		// Single pages and double-page spreads use different thumbnail widths but the same height.
		int width = (pdfRawPage.isSinglePage()) ? PdfReaderActivity.get().getPdfPageThumbWidth() : PdfReaderActivity
				.get().getPdfDoublePageThumbWidth();
		int height = PdfReaderActivity.get().getPdfPageThumbHeight();
		Tile t = mCache.get(getTileKey(rawPage, 0, width, height));
		if (t == null && listener != null) {
			t = new Tile(TILE_PRIO_THUMB, rawPage, width, height, null, true, listener);
			// A thumbnail already in the disk cache is loaded by the disk thread instead of being
			// rendered.
			if (mDiskCache.hasTile(rawPage)) {
				mDiskThread.enqueueTile(t);
			} else {
				putInQueue(t);
			}

			return null;
		}

		return t;

	}

	/**
	 * Returns the cached fit tile, or queues a render and returns null. Image files use the higher
	 * fit-current priority; because getTileKey maps type 1 to 5, both priorities share one cache
	 * entry.
	 */
	public Tile requestFitPageTile(int rawPage, boolean singlePage, boolean isImgFile, int width, int height,
			PdfTileListener listener) {
		try {
			Tile t = mCache.get(getTileKey(rawPage, (isImgFile?TILE_PRIO_FIT_CURRENT:TILE_PRIO_FIT), width, height));

			if (t == null && listener != null) {
				if (singlePage) {
					setRawPageSelected(rawPage);
				}
				t = new Tile((isImgFile?TILE_PRIO_FIT_CURRENT:TILE_PRIO_FIT), rawPage, width, height, null, false, listener);
				putInQueue(t);
				return null;
			}

			return t;
		} catch (Throwable e) {
			Log.e(TAG, "requestFitPageTile", e);
		}
		return null;
	}

	protected Tile mNewestTileInCache;

	/**
	 * Gallery images are decoded by the disk thread at their file size; the orientation is passed
	 * in the raw page index slot.
	 */
	public Tile requestGalleryFileTile(File srcFile, int orientation, int width, int height, PdfTileListener listener) {

		Tile t = mCache.get(getFileImgTileKey(srcFile.getAbsolutePath(), orientation, width, height));

		if (t == null&& listener != null) {
			t = new Tile(TILE_PRIO_GALLERY_IMG, orientation, width, height, srcFile, listener);
			mDiskThread.enqueueTile(t);
			return null;
		}

		return t;
	}

	/**
	 * Looks up by the large type and, on a miss, queues a CompoundTile at large-high priority. Its
	 * key maps type 3 to 2, so later lookups find it. The false argument means compound tiles are
	 * not thumbnails.
	 */
	public Tile requestLargePageTile(int rawPage, boolean onScreen, boolean singlePage, int width, int height,
			Rect required, PdfTileListener listener) {
		try {
			Tile t = mCache.get(getTileKey(rawPage, TILE_PRIO_LARGE, width, height));

			if (t == null && listener != null) {
				if (onScreen) {
					setRawPageSelected(rawPage);

				}
				CompoundTile cT = new CompoundTile(TILE_PRIO_LARGE_HIGH, rawPage, width, height, required, false,
						listener);
				
				putInQueue(cT);
				return null;
			}

			return t;
		} catch (Throwable e) {
			Log.e(TAG, "requestLargePageTile", e);
		}
		return null;
	}

	/**
	 * Holds the manager lock while queueing so the render thread cannot start in between. Queueing
	 * from the last page down leaves page 0 ahead of the others at the same priority. Without
	 * listeners, each thumbnail is only written to the disk cache.
	 */
	public void requestPreRenderAllThumbs() {
		synchronized (this) {
			for (int i = getPageCount() - 1; i >= 0; i--) {
				requestThumbTile(i, null);
			}
		}
	}

	/**
	 * Clearing the rendered flag makes getBitmap return null until the new render finishes.
	 */
	public void requestReRender(Tile t) {
		t.mRendered.set(false);
		putInQueue(t);
		mRenderThread.wakeRenderer();

	}

	/**
	 * Keeps the aspect ratio while shrinking to the large-tile budget. Example: 3000x4000 needs
	 * 48,000,000 bytes; with 16,777,216 bytes the width becomes about 1773.6 and the height about
	 * 2364.8, so the tile is 1774x2365.
	 */
	public void requestRenderToFile(int rawPage, int width, int height, File file, Bitmap.CompressFormat format, int quality,
			PdfTileFileListener listener) {
		if (width * height * mBytesPerpixel > mMaxLargeTileSizeBytes) {
			//oversize
			double newWidth = width;
			double newHeight = height;
			if (newWidth * newHeight * mBytesPerpixel > mMaxLargeTileSizeBytes) {
				// too big
				double scaledWidth = Math.sqrt(((double)mMaxLargeTileSizeBytes*newWidth)/(mBytesPerpixel*newHeight));
				newHeight = (newHeight*scaledWidth)/newWidth;
				newWidth = scaledWidth;
			} 
			width = (int) Math.round(newWidth);
			height = (int) Math.round(newHeight);
		}

		Tile t = new Tile(TILE_PRIO_RENDER_TO_FILE, rawPage, width, height, file, format, quality, listener);
		putInQueue(t);
	}

	/**
	 * Returns the cached thumbnail, which may still be rendering, or starts a disk load or render
	 * and returns null. Unlike requestFileTile, it also queues work with a null listener.
	 */
	public Tile requestThumbTile(int rawPage, PdfTileListener listener) {
		try {
			PdfRawPage pdfRawPage = getPdfRawPage(rawPage);

			if (pdfRawPage == null)
				return null;
			int width = (pdfRawPage.isSinglePage()) ? PdfReaderActivity.get().getPdfPageThumbWidth() : PdfReaderActivity
					.get().getPdfDoublePageThumbWidth();
			int height = PdfReaderActivity.get().getPdfPageThumbHeight();
			Tile t = mCache.get(getTileKey(rawPage, TILE_PRIO_THUMB, width, height));

			if (t == null) {
				t = new Tile(TILE_PRIO_THUMB, rawPage, width, height, null, true, listener);
				if (mDiskCache.hasTile(rawPage)) {
					mDiskThread.enqueueTile(t);
				} else {
					putInQueue(t);
					
				}
				return null;
			} else {
				// A cached but unrendered thumbnail gets the new listener so it is notified when
				// the pending render finishes.
				if(!t.isRendered()){
					t.addListener(listener);
					
				}
			}

			return t;
		} catch (Throwable e) {
			Log.e(TAG, "requestThumbTile", e);
		}
		return null;

	}

	/**
	 * Example: with slots {-1,-1}, selecting 5 gives {5,-1}, then 6 gives {5,6}, then 7 overwrites
	 * slot 0 giving {7,6}; selecting a page already present changes nothing.
	 */
	protected void setRawPageSelected(int rawPageIdx) {
		if (mCurrSelectedRawPageIdx[0] == rawPageIdx || mCurrSelectedRawPageIdx[1] == rawPageIdx)
			return;

		mCurrSelectedRawPageIdx[mCurrSelectedRawPageIdxCounter] = rawPageIdx;
		mCurrSelectedRawPageIdxCounter ^= 1;
	}

	/**
	 * Loads tiles from disk on its own thread so decoding does not block rendering; a tile that
	 * cannot be loaded moves to the render queue.
	 */
	class DiskThread extends Thread {
		protected ArrayList mQueue = new ArrayList();
		AtomicBoolean mRunning = new AtomicBoolean(true);

		public DiskThread() {
			start();
		}

		/**
		 * Sleeps until enqueueTile or stopLoader calls notify on this thread object.
		 */
		private void waitForLoadWork() {
			synchronized (this) {
				try {
					if (mQueue.isEmpty())
						wait();
				} catch (Throwable e) {
				}
			}
		}

		/**
		 * Takes index 0 without rescanning because enqueueTile keeps the list in descending
		 * priority order.
		 */
		protected Tile takeNextTile() {
			synchronized (this) {
				if(!mQueue.isEmpty())
				return (Tile) mQueue.remove(0);
			}
			return null;
		}

		public void wakeLoader() {
			synchronized (this) {
				notify();
			}
		}

		/**
		 * Same dedupe and ordering rules as putInQueue, applied to the disk queue.
		 */
		protected void enqueueTile(Tile t) {
			synchronized (this) {
				Tile existingTile = null;
				for (int i = 0; i < mQueue.size(); i++) {
					if (((Tile) mQueue.get(i)).getKey().equals(t.getKey())) {
						existingTile = (Tile) mQueue.remove(i);
						break;
					}
				}
				if (existingTile != null) {
					t.addListeners(existingTile.getListeners());
				}
				for (int i = 0; i < mQueue.size(); i++) {
					if (t.getPrio() >= ((Tile) mQueue.get(i)).getPrio()) {
						mQueue.add(i, t);
						wakeLoader();
						return;
					}
				}
				mQueue.add(t);
				wakeLoader();
			}
		}

		/**
		 * The run loop sees the cleared flag after its current item and exits.
		 */
		public void stopLoader() {
			mRunning.set(false);
			wakeLoader();
		}

		@Override
		public void run() {
			while (mRunning.get()) {
				try {
					Tile tile = takeNextTile();				
					if (tile != null) {
						
						System.currentTimeMillis();
						boolean rendered = false;
						if (tile.mPrio == TILE_PRIO_GALLERY_IMG) {
							rendered = tile.loadFromFile();
						} else {
							rendered = tile.loadFromDiskCache();
						}
						// A disk load that fails, such as a missing or wrongly sized cached
						// thumbnail, falls back to a normal render.
						if (!rendered) {
							PdfTileManager.this.putInQueue(tile);
						}

					} else {
						waitForLoadWork();
					}
				} catch (Throwable e) {

				}

			}
		}
	}

	/**
	 * One page bitmap, or a window of a page, plus the state the threads share: the discarded flag
	 * is final once set, the rendered flag gates getBitmap, and the allocated flag records whether
	 * the bitmaps match the render rect.
	 */
	public class Tile extends PdfTile {
		protected Long mKey;

		/**
		 * Held weakly so a queued file render does not keep the listener alive.
		 */
		protected WeakReference<PdfTileFileListener> mFileRenderListener;
		protected File mFileRenderFile;
		protected int mFileQuality = 80;
		protected Bitmap.CompressFormat mFileFormat;

		protected AtomicBoolean mDiscarded = new AtomicBoolean(false);
		protected AtomicBoolean mRendered = new AtomicBoolean(false);
		protected AtomicBoolean mAllocated = new AtomicBoolean(false);
		protected int mPrio = TILE_PRIO_THUMB;

		/**
		 * Page render tile; when the page is too large, only a part around the required rect
		 * (or a downscaled page if none is given) is rendered.
		 */
		protected Tile(int prio, int rawPageIdx, int width, int height, Rect required, boolean isThumb,
				PdfTileListener listener) {
			super(rawPageIdx, listener, isThumb);

			mPrio = prio;
			mPageWidth = width;
			mPageHeight = height;
			// An oversized page is either downscaled as a whole (no required rect) or rendered as
			// a window around the required rect at full scale.
			if (tileSizeTooLargeFor(PdfTileManager.this,width,height)) {
				if (required == null) {
					// mPageWidth and mPageHeight shrink, so the PdfLib renders the whole page at
					// the smaller size.
					Point p = getMaxBitmapSizeFor(PdfTileManager.this, width, height, mMaxLargeTileSizeBytes);
					mPageWidth = p.x;
					mPageHeight = p.y;
					mRenderedRect.set(0,0,mPageWidth,mPageHeight);
				} else {
					//init max rendered rect					
					double renderWidth = (required.width() << 4);
					double renderHeight = (required.height() << 4);

					if (renderWidth * renderHeight * mBytesPerpixel > mMaxLargeTileSizeBytes) {
						// too big
						double newWidth = Math.sqrt(((double)mMaxLargeTileSizeBytes*renderWidth)/(mBytesPerpixel*(double)renderHeight));
						renderHeight = (renderHeight*newWidth)/(renderWidth);
						renderWidth = newWidth;
					} 
					
					if(renderWidth>getMaxTexWidthHeight())renderWidth=getMaxTexWidthHeight();
					if(renderHeight>getMaxTexWidthHeight())renderHeight=getMaxTexWidthHeight();
					
					int w =  (int)Math.round(renderWidth);
					// The window never exceeds the page, so setupRenderRectForRequired can always
					// shift it fully inside.
					if(w>width)w=width;
					
					int h = (int)Math.round(renderHeight);
					if(h>height)h=height;
					mRenderedRect.set(0,0,w,h);
					setupRenderRectForRequired(required);
				}

			}else{
				mRenderedRect.set(0,0,width,height);
			}
			
			
			// The key uses the requested size, not the reduced one, so later lookups with that
			// size find this tile.
			mKey = getTileKey(rawPageIdx, prio, width, height);
		}

		/**
		 * File-output tile: render() sends it to renderToFile, which notifies the weakly held file
		 * listener instead of tile listeners.
		 */
		protected Tile(int prio, int rawPageIdx, int width, int height, File mFileRenderFile, Bitmap.CompressFormat format,
				int quality, PdfTileFileListener fileListener) {
			super(rawPageIdx, null, true);
			mFileRenderListener = new WeakReference<PdfTileFileListener>(fileListener);
			this.mFileRenderFile = mFileRenderFile;
			this.mFileFormat = format;
			this.mFileQuality = quality;
			this.mPageWidth = width;
			this.mPageHeight = height;
			mRenderedRect.set(0,0,width,height);
			mPrio = prio;
			mKey = getTileKey(rawPageIdx, prio, width, height);

		}

		/**
		 * Gallery-image tile with no render rect; loadFromFile sets the bitmap rect after
		 * decoding.
		 */
		protected Tile(int prio, int orientation, int width, int height, File srcFile, PdfTileListener listener) {
			super(orientation, listener, true);
			mKey = getFileImgTileKey(srcFile.getAbsolutePath(), orientation, width, height);
			mPrio = prio;
			
			mPageWidth = width;
			mPageHeight = height;
			mFileRenderFile = srcFile;
		}

		/**
		 * Leaves size, rect and key to the subclass constructor.
		 */
		protected Tile(int rawPageIdx, PdfTileListener listener, boolean isThumb) {
			super(rawPageIdx, listener, isThumb);
		}

		/**
		 * Renders the whole rect into a pooled bitmap, compresses it into the file and gives the
		 * bitmap back through destroy(). It returns the literal values of RENDER_ALLOC_ERROR,
		 * RENDER_ERROR and RENDER_DONE.
		 */
		private int renderToFile() {
			FileOutputStream bmpOut = null;
			try {
				if (!allocBitmap()) {
					return -2;
				}
				mPdfRawPage.getPdfLib().render(mRawPageIdx, mBitmap, mPageWidth, mPageHeight, mRenderedRect.left,
						mRenderedRect.top, mRenderedRect.width(), mRenderedRect.height());
				mInBitmapRect.set(0, 0, mRenderedRect.width(), mRenderedRect.height());
				bmpOut = new FileOutputStream(mFileRenderFile);
				boolean success = mBitmap.compress(mFileFormat, mFileQuality, bmpOut);
				PdfTileFileListener listener = mFileRenderListener.get();
				// The listener receives the bitmap size even when compress reported failure; the
				// return value carries that result.
				if(listener!=null)listener.onPdfTileFileReady(this.mFileRenderFile, mBitmap.getWidth(), mBitmap.getHeight());
				this.destroy();
				if (success)
					return 0;
				return -3;
			} catch (Throwable e) {
				return -3;
			} finally {
				try {
					bmpOut.close();
				} catch (Throwable e) {
				}
			}
			
		}
		
		/**
		 * Bitmaps come from and go back to Glide's shared pool, so a tile must not use mBitmap
		 * after destroy().
		 */
		final BitmapPool getBitmapPool2() {
			return GlideApp.get(App.get()).getBitmapPool();
		}

		/**
		 * Reuses the current bitmap only when it is still alive and exactly the render rect's
		 * size. Otherwise it takes a pooled bitmap whose old pixels are not cleared, which the
		 * following render overwrites.
		 */
		protected boolean allocBitmap() {
			if (mBitmap == null || mBitmap.isRecycled() || mBitmap.getWidth()!=mRenderedRect.width() || mBitmap.getHeight()!=mRenderedRect.height()) {
				try {
					mBitmap = getBitmapPool2().getDirty(mRenderedRect.width(), mRenderedRect.height(), Bitmap.Config.ARGB_8888);
					mAllocated.set(mBitmap!=null);
					return mBitmap != null;
				} catch (OutOfMemoryError e) {
					Log.e(TAG, "NO MEMORY FOR TILE: [" + mRawPageIdx+","+mRenderedRect.width()+","+mRenderedRect.height()+"]");
					mAllocated.set(false);
					return false;
				}
			}
			mAllocated.set(true);
			return true;
		}

		/**
		 * A plain tile ignores the rect: it covers any request once rendered.
		 */
		public boolean coversRequiredRect(Rect req) {
			return mRendered.get();
		}

		/**
		 * Synchronized with render(), so a bitmap is never returned to the pool while it is being
		 * filled.
		 */
		protected void destroy() {
			synchronized (this) {				
				mRendered.set(false);
				if (mBitmap != null) {
					getBitmapPool2().put(mBitmap);
				}
				mBitmap=null;
			}

		}

		public void discard() {
			mDiscarded.set(true);
			destroy();
		}

		/**
		 * Draws only the rendered part of the bitmap into target; it returns false until rendering
		 * finishes or after destroy().
		 */
		public boolean draw(Canvas canvas, Rect target, Paint paint) {
			
			
				if(getBitmap()==null) {
					return false;
				}else{
					canvas.drawBitmap(getBitmap(), mInBitmapRect, target, paint);
					return true;
				}
			
			
		}

		/**
		 * Hides the bitmap until the rendered flag is set, so callers never see a half-drawn or
		 * released bitmap.
		 */
		@Override
		public Bitmap getBitmap(){
			if(mRendered.get()){
			
			return super.getBitmap();}else{
				return null;
			}
		}
		protected Long getKey() {
			return mKey;
		}

		/**
		 * Before allocation the size is estimated from the render rect, so the LRU cache can count
		 * a tile that is still waiting to render.
		 */
		protected int getMemSize() {
			if (mBitmap != null) {
				return mBitmap.getWidth() * mBitmap.getHeight() * mBytesPerpixel;
			} else if (mRenderedRect != null) {
				return mRenderedRect.width() * mRenderedRect.height() * 4;

			}
			return 0;
		}

		public int getPrio() {
			return mPrio;
		}

		/**
		 * False for a window of a larger page; the listeners receive the same comparison as their
		 * second argument.
		 */
		public boolean isFullPage(){
			return mRenderedRect.width()==mPageWidth && mRenderedRect.height()==mPageHeight;
		}
		
		public boolean isRendered() {
			return mRendered.get();
		}

		/**
		 * Only thumbnails use the disk cache. A loaded bitmap is put into the memory cache and
		 * announced only when someone is listening; either way the method returns true.
		 */
		protected boolean loadFromDiskCache() {
			if (mIsThumb) {
				if (PdfTileManager.this.mDiskCache.hasTile(mRawPageIdx)) {

					mBitmap = PdfTileManager.this.mDiskCache.loadTileBitmap(mRawPageIdx);
					if (mBitmap != null) {
						// A bitmap of another size is kept only when the page has no PdfLib or a
						// PPDCore one; otherwise it is recycled and false makes the disk thread
						// queue a render.
						if (mBitmap.getWidth() != mPageWidth || mBitmap.getHeight() != mPageHeight) {
							// size differs: keep the cached bitmap only for PPD pages or pages without a PdfLib
							PdfLib pdfLib = getPdfRawPageFor(PdfTileManager.this, mRawPageIdx).getPdfLib();
							if(pdfLib==null || pdfLib instanceof PPDCore){
								mInBitmapRect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());

								mRendered.set(true);
								Collection<PdfTileListener> listeners = getListeners();
								if(listeners.size()>0){									
									PdfTileManager.this.mCache.put(mKey, this);
									for (PdfTileListener pdfTileListener : listeners) {
										if (pdfTileListener != null) {
											
											pdfTileListener.onTileAvailable(this, true);
										}
									}
								}

								return true;
							}else{
								
								mBitmap.recycle();
								mRendered.set(false);
								return false;
							}
						}
						mInBitmapRect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
						mRendered.set(true);
						Collection<PdfTileListener> listeners = getListeners();
						if(listeners.size()>0){
							PdfTileManager.this.mCache.put(mKey, this);

							for (PdfTileListener pdfTileListener : listeners) {
								if (pdfTileListener != null) {
									pdfTileListener.onTileAvailable(this, (mRenderedRect.width()==mPageWidth && mRenderedRect.height()==mPageHeight));
								}
							}
						}
						return true;
					}

				}
			}
			return false;
		}

		/**
		 * Decodes the whole image at its own size; a load that succeeds is announced as full.
		 */
		protected boolean loadFromFile() {
			this.mBitmap = BitmapFactory.decodeFile(mFileRenderFile.getAbsolutePath());
			if (this.mBitmap != null) {
				mInBitmapRect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());

				mRendered.set(true);
				Collection<PdfTileListener> listeners = getListeners();
				if(listeners.size()>0){
					PdfTileManager.this.mCache.put(mKey, this);

					for (PdfTileListener pdfTileListener : listeners) {
						if (pdfTileListener != null) {
							pdfTileListener.onTileAvailable(this, true);
						}
					}
				}
				return true;
			} else {
				mBitmap.recycle();
				mRendered.set(false);
				
				return false;
			}
		}

		/**
		 * Synchronized with destroy(). It returns RENDER_DONE after a successful render and a
		 * negative code when the tile is discarded, unwanted, unallocated or fails.
		 */
		protected int render() {
			synchronized (this) {
				
				if (!mDiscarded.get()) {
					// File-output tiles take their own path and never enter the memory cache.
					if (this.mFileRenderFile != null) {
						return renderToFile();
					}
					mRendered.set(false);

					try {
						
						
						Collection<PdfTileListener> listeners = getListeners();
						// A non-thumbnail tile that no one listens to is skipped; a thumbnail
						// still renders so it can be saved to disk.
						if (listeners.size() == 0 && !mIsThumb) {
							return RENDER_DISCARDED;
						}
						// Putting the tile again under its own key would call entryRemoved with
						// this tile as the old value and discard it, so it is put only when
						// another tile or none is cached.
						if(listeners.size()>0 && PdfTileManager.this.mCache.get(mKey) != this){
							mNewestTileInCache = this;
							PdfTileManager.this.mCache.put(mKey, this);
						}

						if (allocBitmap()) {
							if (isRawPageSelected(mRawPageIdx)) {								
								mPdfRawPage.getPdfLib().selectPageHint(mRawPageIdx);
							}
							mPdfRawPage.getPdfLib().render(mRawPageIdx, mBitmap, mPageWidth, mPageHeight, mRenderedRect.left,
									mRenderedRect.top, mRenderedRect.width(), mRenderedRect.height());
							mInBitmapRect.set(0, 0, mRenderedRect.width(), mRenderedRect.height());
							mRendered.set(true);
							for (PdfTileListener pdfTileListener : getListeners()) {
								if (pdfTileListener != null) {
									pdfTileListener.onTileAvailable(this, (mRenderedRect.width()==mPageWidth && mRenderedRect.height()==mPageHeight));
								}
							}
							// Thumbnails are written to the disk cache; with no listeners the
							// bitmap is released right after saving.
							if (mIsThumb) {
								
								PdfTileManager.this.mDiskCache.saveTile(mRawPageIdx, mBitmap);

								if (getListeners().size() == 0) {
									destroy();
								}
							}
						} else {
							// alloc error
							return RENDER_ALLOC_ERROR;
						}
					} catch (Throwable e) {
						// Removing the key runs entryRemoved, which discards a non-thumbnail tile
						// cached under that key.
						PdfTileManager.this.mCache.remove(mKey);
						
						return RENDER_ERROR;
					}

				} else {
					return RENDER_DISCARDED;
				}
			}
			return RENDER_DONE;
		}

		public void setPrio(int prio) {
			this.mPrio = prio;
		}

		/**
		 * Centers the rect on the required rect, then shifts it back inside the page without
		 * resizing. Example: page 3000x4000, rect 1600x2000, required center (2900,100): left 2100
		 * shifts to 1400, top -900 shifts to 0, giving 1400,0-3000,2000.
		 */
		public void setupRenderRectForRequired(Rect required) {
			mRendered.set(false);
			mRenderedRect.offset((required.centerX() - mRenderedRect.centerX()),
					(required.centerY() - mRenderedRect.centerY()));
			if (mRenderedRect.left < 0) {
				mRenderedRect.offset(-mRenderedRect.left, 0);
			}
			if (mRenderedRect.right > mPageWidth) {
				mRenderedRect.offset(mPageWidth - mRenderedRect.right, 0);
			}

			if (mRenderedRect.top < 0) {
				mRenderedRect.offset(0, -mRenderedRect.top);
			}
			if (mRenderedRect.bottom > mPageHeight) {
				mRenderedRect.offset(0, mPageHeight - mRenderedRect.bottom);
			}
		}

		@Override
		public String toString() {
			return "Tile [mPrio=" + mPrio + ", mIsThumb=" + mIsThumb + ", mRawPageIdx=" + mRawPageIdx + ", mPageWidth="
					+ mPageWidth + ", mPageHeight=" + mPageHeight + "]";
		}

	}

	/**
	 * Splits a large page into a grid of fragment bitmaps. Only fragments flagged as required get
	 * bitmaps, the visible ones render first, and each finished fragment is announced to the
	 * listeners.
	 */
	public class CompoundTile extends Tile {
		protected Rect[][] mRenderRects;
		protected boolean[][] mRequiredRects;
		protected boolean[][] mRenderDoneRects;
		protected Bitmap[][] mBitmaps;
		protected Rect mDrawRect = new Rect();
		protected Rect mLastRequiredRect = new Rect();
		protected RectF mDrawRectScaled = new RectF();
		protected int mMemSize = 0;

		protected CompoundTile(int prio, int rawPageIdx, int width0, int height0, Rect required, boolean onScreen,
				PdfTileListener listener) {
			super(rawPageIdx, listener,onScreen);
			this.mPrio = prio;
			mPageWidth = width0;
			mPageHeight = height0;
			int max = PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH;
			// Rows and columns are the ceiling of size over the fragment width, and the last one
			// takes the remainder. Example: width 2500 with 1024 gives 3 columns of 833, 833 and
			// 834.
			int colCount = width0 / max + ((width0 % max > 0) ? 1 : 0);
			int rowCount = height0 / max + ((height0 % max > 0) ? 1 : 0);

			mRenderRects = new Rect[rowCount][colCount];
			mRequiredRects = new boolean[rowCount][colCount];
			mRenderDoneRects = new boolean[rowCount][colCount];
			mBitmaps = new Bitmap[rowCount][colCount];

			int wTmp = width0 / colCount;
			int hTmp = height0 / rowCount;
			int lastW = width0 - (colCount - 1) * wTmp;
			int lastH = height0 - ((rowCount - 1) * hTmp);
			for (int i = 0; i < rowCount; i++) {
				for (int j = 0; j < colCount; j++) {
					Rect r = new Rect(j * wTmp, i * hTmp, j * wTmp + wTmp, i * hTmp + hTmp);
					if (j == colCount - 1) {
						r.right = r.left + lastW;
					}
					if (i == rowCount - 1) {
						r.bottom = r.top + lastH;
					}

					mRenderRects[i][j] = r;
					mRenderDoneRects[i][j] = false;
					// Bytes of the full page, summed over all fragments; getMemSize caps it
					// because only some fragments get bitmaps.
					mMemSize += r.width() * r.height() * mBytesPerpixel;
				}
			}
			// Flags the fragments to allocate before the key is set; this also clears the
			// allocated flag so the first render allocates.
			setupRenderRectForRequired(required);

			mKey = getTileKey(rawPageIdx, prio, width0, height0);
		}

		/**
		 * Returns bitmaps of fragments that are no longer required to the pool before taking
		 * bitmaps for newly required ones, which keeps the pooled memory near the budget.
		 */
		@Override
		protected boolean allocBitmap() {
			try {
				for (int i = 0; i < mBitmaps.length; i++) {
					for (int j = 0; j < mBitmaps[i].length; j++) {
						if (mBitmaps[i][j] != null && !mRequiredRects[i][j]) {
							getBitmapPool2().put(mBitmaps[i][j]);
							mBitmaps[i][j]= null;
						}
					}
				}

				for (int i = 0; i < mBitmaps.length; i++) {
					for (int j = 0; j < mBitmaps[i].length; j++) {
						if (mRequiredRects[i][j] && mBitmaps[i][j] == null) {
							mBitmaps[i][j] = getBitmapPool2().getDirty(mRenderRects[i][j].width(),
									mRenderRects[i][j].height(), Bitmap.Config.ARGB_8888);
						}
					}
				}

				mAllocated.set(true);
				return true;
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "NO MEMORY FOR TILE: [" + mRawPageIdx+","+mRenderedRect.width()+","+mRenderedRect.height()+"]");
				
				mAllocated.set(false);
				return false;
			}
		}

		/**
		 * Recording a new required rect raises the priority and makes a running render repeat its
		 * pass; the result is false while any fragment touching the rect is unrendered.
		 */
		@Override
		public boolean coversRequiredRect(Rect required) {
			if (mRendered.get()) {
				return true;
			}

			if (!required.equals(mLastRequiredRect)) {
				mLastRequiredRect.set(required);
				this.setPrio(TILE_PRIO_LARGE_HIGH);
			}
			for (int i = 0; i < mRenderRects.length; i++) {
				for (int j = 0; j < mRenderRects[i].length; j++) {
					Rect r = mRenderRects[i][j];
					if (r.intersects(mRenderRects[i][j], required)) {
						if (!mRenderDoneRects[i][j]) {
							return false;
						}
					}
				}
			}
			return true;
		}

		@Override
		protected void destroy() {
			synchronized (this) {				
				mRendered.set(false);
				if (mBitmaps != null) {
					for (int i = 0; i < mBitmaps.length; i++) {
						for (int j = 0; j < mBitmaps[i].length; j++) {
							if (mBitmaps[i][j] != null) {					
								getBitmapPool2().put(mBitmaps[i][j]);
								mBitmaps[i][j] =null;
							}
						}
					}

				}
			}
		}

		/**
		 * Draws each finished fragment at its page-pixel position on the canvas; target is not
		 * used and the result is always true.
		 */
		@Override
		public boolean draw(Canvas canvas, Rect target, Paint paint) {
			for (int i = 0; i < mRenderRects.length; i++) {
				for (int j = 0; j < mRenderRects[i].length; j++) {
					if (mBitmaps[i][j] != null&&mRenderDoneRects[i][j]) {
						Rect r = mRenderRects[i][j];
					
						mDrawRect.set(0, 0, mBitmaps[i][j].getWidth(), mBitmaps[i][j].getHeight());
						
						canvas.drawBitmap(mBitmaps[i][j], mDrawRect,  r, paint);
					
					}
				}
			}
			return true;
		}

		/**
		 * Never reports more than one large tile's budget, matching what
		 * setupRenderRectForRequired allocates for the rect it is given.
		 */
		@Override
		protected int getMemSize() {
			return (mMemSize>mMaxLargeTileSizeBytes)?mMaxLargeTileSizeBytes:mMemSize;
		}

		@Override
		protected synchronized int render() {
			if (mDiscarded.get()) {
				return RENDER_DISCARDED;
			}
			try {

				// Put into the cache only when the key is absent, so this tile is not passed to
				// entryRemoved as its own old value.
				if (getListeners().size() > 0 && PdfTileManager.this.mCache.get(mKey) == null) {
					mNewestTileInCache = this;
					PdfTileManager.this.mCache.put(mKey, this);
				}
				// The allocated flag lets a requeued tile skip reallocation; it is false after
				// setupRenderRectForRequired changes the required fragments.
				if (mAllocated.get() || allocBitmap()) {
					if (isRawPageSelected(mRawPageIdx)) {
						mPdfRawPage.getPdfLib().selectPageHint(mRawPageIdx);
					}
					
					Rect lastRequired = new Rect();
					// Each pass renders fragments touching the last required rect, then fills in
					// the other allocated ones; it repeats if coversRequiredRect recorded a new
					// rect meanwhile.
					do {

						lastRequired.set(mLastRequiredRect);
						
						for (int i = 0; i < mBitmaps.length && !mDiscarded.get(); i++) {
							for (int j = 0; j < mBitmaps[i].length && !mDiscarded.get(); j++) {
								Rect r = mRenderRects[i][j];
								if (mBitmaps[i][j] != null && !mRenderDoneRects[i][j]
										&& r.intersects(r, lastRequired)) {
									mPdfRawPage.getPdfLib().render(mRawPageIdx, mBitmaps[i][j], mPageWidth, mPageHeight,
											r.left, r.top, r.width(), r.height());
									
									// setupRenderRectForRequired can run on another thread during
									// this render and clear the flag. Returning a high-part result
									// makes the render thread requeue the tile, and the next
									// render() reallocates for the new fragment set.
									if(!mAllocated.get()){
										//realloc error
										return RENDER_DONE_HIGH_PART;
									}
									mRenderDoneRects[i][j] = true;
									for (PdfTileListener pdfTileListener : getListeners()) {
										if (pdfTileListener != null) {
											pdfTileListener.onTileAvailable(this, (mRenderedRect.width()==mPageWidth && mRenderedRect.height()==mPageHeight));
										}
									}
								}
							}
						}
						// After the visible fragments the tile drops to large priority and is
						// requeued, so higher-priority work can run before the fill-in pass.
						if (getPrio() == TILE_PRIO_LARGE_HIGH) {
							this.setPrio(TILE_PRIO_LARGE);
							return RENDER_DONE_HIGH_PART;
						}

						// done with required frags, fill in the rest
						for (int i = 0; i < mBitmaps.length&& !mDiscarded.get()&& lastRequired.equals(mLastRequiredRect) ; i++) {
							for (int j = 0; j < mBitmaps[i].length&& !mDiscarded.get()&& lastRequired.equals(mLastRequiredRect);j++) {
								if (mBitmaps[i][j] != null && !mRenderDoneRects[i][j]) {
									Rect r = mRenderRects[i][j];
									mPdfRawPage.getPdfLib().render(mRawPageIdx, mBitmaps[i][j], mPageWidth, mPageHeight,
											r.left, r.top, r.width(), r.height());
									
									if(!mAllocated.get()){
										//realloc error
										return RENDER_DONE_HIGH_PART;
									}
									mRenderDoneRects[i][j] = true;
								}
							}
						}
					} while (!lastRequired.equals(mLastRequiredRect));
					mRendered.set(true);
					for (PdfTileListener pdfTileListener : getListeners()) {
						if (pdfTileListener != null) {
							pdfTileListener.onTileAvailable(this, (mRenderedRect.width()==mPageWidth && mRenderedRect.height()==mPageHeight));
						}
					}
				} else {
					// alloc error
					return RENDER_ALLOC_ERROR;
				}
			} catch (Throwable e) {
				Log.e(PdfTileManager.TAG, "CompoundTile Render Error",e);
				return RENDER_ERROR;
			}
			mRendered.set(true);
			return RENDER_DONE;
		}

		/**
		 * Flags fragments touching the required rect, then grows the flagged block by whole rows
		 * and columns while the byte budget (doubled for landscape) still exceeds one full
		 * fragment.
		 */
		@Override
		public void setupRenderRectForRequired(Rect required) {
			mAllocated.set(false);
			this.setPrio(TILE_PRIO_LARGE_HIGH);
			mLastRequiredRect.set(required);
			mRendered.set(false);

			int memLimit = (mPageWidth > mPageHeight) ? mMaxLargeTileSizeBytes << 1 : mMaxLargeTileSizeBytes;
			// minRow and maxRow hold column indices (second array index) and minCol and maxCol
			// hold row indices (first index). If no fragment touches the rect, they keep these
			// starting values, which span the whole grid.
			int maxRow = mRenderRects[0].length - 1;
			int maxCol = mRenderRects.length - 1;
			int minRow = 0;
			int minCol = 0;
			int minX = Integer.MAX_VALUE;
			int minY = Integer.MAX_VALUE;
			int maxX = Integer.MIN_VALUE;
			int maxY = Integer.MIN_VALUE;
			int mask = 0x00;
			for (int i = 0; i < mRenderRects.length; i++) {
				for (int j = 0; j < mRenderRects[i].length; j++) {

					Rect r = mRenderRects[i][j];
					if (r.intersects(r, required)) {
						mRequiredRects[i][j] = true;
						memLimit -= r.width() * r.height() * mBytesPerpixel;
						if (r.left < minX) {
							minX = r.left;
							minRow = j;
						}
						if (r.top < minY) {
							minY = r.top;
							minCol = i;
						}
						if (r.right > maxX) {
							maxX = r.right;
							maxRow = j;
						}
						if (r.bottom > maxY) {
							maxY = r.bottom;
							maxCol = i;
						}
					} else {
						mRequiredRects[i][j] = false;
						mRenderDoneRects[i][j] = false;
					}
				}
			}
			// grow the required area by whole fragment rows/columns while memory allows
			int maxMem = (PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH * PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH)
					* mBytesPerpixel;
			// Adds a row below, a row above, a column right and a column left in turn; mask bits
			// 1, 2, 4 and 8 mark exhausted sides. Example: a 3000x4000 page in 1000-pixel
			// fragments with budget 16,777,216 and only [1][1] visible leaves 12,777,216. Row 2
			// and row 0 follow, then column 2 overshoots to -7,222,784, giving six fragments.
			while (memLimit > maxMem && mask != 0x0F) {

				if (maxCol < mRenderRects.length - 1) {
					maxCol++;
					int j = minRow;
					while (j <= maxRow) {
						Rect r = mRenderRects[maxCol][j];
						mRequiredRects[maxCol][j++] = true;
						memLimit -= r.width() * r.height() * mBytesPerpixel;
					}
				} else {
					mask |= 0x01;
				}
				if (memLimit < maxMem) {
					break;
				}
				if (minCol > 0) {
					minCol--;
					int j = minRow;
					while (j <= maxRow) {
						Rect r = mRenderRects[minCol][j];
						mRequiredRects[minCol][j++] = true;
						memLimit -= r.width() * r.height() * mBytesPerpixel;
					}

				} else {
					mask |= 0x02;
				}
				if (memLimit < maxMem) {
					break;
				}
				if (maxRow < mRenderRects[0].length - 1) {
					maxRow++;
					int j = minCol;
					while (j <= maxCol) {
						Rect r = mRenderRects[j][maxRow];
						mRequiredRects[j++][maxRow] = true;
						memLimit -= r.width() * r.height() * mBytesPerpixel;
					}
				} else {
					mask |= 0x04;

				}
				if (memLimit < maxMem) {
					break;
				}

				if (minRow > 0) {
					minRow--;
					int j = minCol;
					while (j <= maxCol) {
						Rect r = mRenderRects[j][minRow];
						mRequiredRects[j++][minRow] = true;
						memLimit -= r.width() * r.height() * mBytesPerpixel;
					}
				} else {
					mask |= 0x08;
				}
			}
			// The rendered rect is the bounding box of the flagged block; it is compared with the
			// page size when notifying listeners.
			mRenderedRect.set(mRenderRects[minCol][minRow].left, mRenderRects[minCol][minRow].top,
					mRenderRects[maxCol][maxRow].right, mRenderRects[maxCol][maxRow].bottom);

			mInBitmapRect.set(mRenderedRect);
		}

	}

	/**
	 * Single consumer of the render queue. It sleeps on its own monitor, which putInQueue and
	 * stopRenderer notify.
	 */
	class RenderThread extends Thread {
		AtomicBoolean mRunning = new AtomicBoolean(true);

		public RenderThread() {
			start();
		}

		private void waitForRenderWork() {
			synchronized (this) {
				try {
					if (PdfTileManager.this.mTileQueue.isEmpty())
						wait();
				} catch (Throwable e) {
				}
			}
		}

		public void wakeRenderer() {
			synchronized (this) {
				notify();
			}
		}

		public void stopRenderer() {
			mRunning.set(false);
			wakeRenderer();
		}

		@Override
		public void run() {
			while (mRunning.get()) {
				try {
					Tile t = getNextTileToRender();

					int[] selRawPageIdx = PdfReaderActivity.get().getCurrRawPageIdx();

					if (t != null) {
						// A large-priority tile whose page is not currently shown is discarded and
						// dropped from the cache; its render() call then returns RENDER_DISCARDED
						// at once.
						if (t.getPrio() == TILE_PRIO_LARGE && t.getRawPageIdx() != selRawPageIdx[0]
								&& (selRawPageIdx.length <= 1 || t.getRawPageIdx() != selRawPageIdx[1])) {
							Log.i(TAG + "-RT", "Discarding LargeTile render for rawPage: " + t.getRawPageIdx());
							t.discard();
							PdfTileManager.this.mCache.remove(t.getKey());
						}
						System.currentTimeMillis();

						// Only a partly rendered compound tile or one whose fragments changed is
						// requeued; every other result ends the tile's queue life.
						if (t.render() == RENDER_DONE_HIGH_PART) {
							
							PdfTileManager.this.putInQueue(t);
						}
						// A tile finished after stopRenderer gives its bitmaps back to the pool.
						if (!mRunning.get()) {
							t.destroy();
							
						}

					} else {
						waitForRenderWork();
					}

				} catch (Throwable e) {

				}
			}
		}

	}
}
