/*
 * Manages an issue stored as one PDF file per page inside a directory. load parses PagesMap.json
 * through PPDPagesMap and creates one PdfRawPage per entry, sized from its Box. This class never
 * renders pages itself. Callers ask getPdfLibForPage for a PDFCore bound to that page's file.
 * Those cores are cached: mPdfs keeps every core created, and an LruCache keeps up to 4 of them
 * open and closes each one it evicts. selectPageHint fills a three-slot ring of recent pages,
 * which getPdfLibForPage refreshes in the LRU. updateSingleFilesAvailabilityMap controls which
 * page files getSingleFile will hand out.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.util.SparseArray;

import androidx.collection.LruCache;

import com.obnomex.pdf.components.search.PdfTextSearchListener;
import com.obnomex.pdf.components.search.PdfTextSearchResult;
import com.obnomex.pdf.components.search.PdfTextSearchTask;

import java.io.File;
import java.util.List;

public class PPDCore implements PdfLib {
 
	private static final boolean DBG = false;
	private static final String TAG = "PPDCore";
	
	private String mFilename;
	private File mPdfDir;
	private PPDPagesMap mPagesMap;
	
	private String mSingleFileNameTemplate = null;
	/**
	 * Set by updateSingleFilesAvailabilityMap. While it is null, getSingleFile accepts any
	 * existing file and isPageReady reports false.
	 */
	private boolean[] mPagesAvailable;
	
	/**
	 * Created in load, so getPdfLibForPage and closeFile depend on load having run first.
	 */
	private LruCache<Integer, PDFCore> mLoadedPdfs;
	
	private PdfRawPage[] mPages;
	private int mNumPages;

//	will try to keep at most last 3 visited PPD pages in memory
	private int mMRSPageIdx = 0;
	/**
	 * A ring of the last three distinct hinted pages; -1 marks an empty slot.
	 */
	private int[] mMostRecentSelectedPages = new int[]{-1,-1,-1};
	
	/**
	 * Keeps every PDFCore created, keyed by page, whether or not it is loaded. An evicted and
	 * closed core is therefore reused and reopened by its own load.
	 */
	private SparseArray<PDFCore> mPdfs = new SparseArray<PDFCore>();
	
	public PPDCore(File pdfDir) {
		mPdfDir = pdfDir;
		mFilename = mPdfDir.getAbsolutePath();
		mSingleFileNameTemplate = mPdfDir.getName() + ".%d.pdf";
	}

	@Override
	public boolean load() {
		
		try {
			mPagesMap = new PPDPagesMap(mPdfDir);
			
			mNumPages  = mPagesMap.getPageCount();
			
			if (mNumPages <= 0)
				return false;
			
			
			mPages = new PdfRawPage[mNumPages];
			
			
			for (int i = 0; i < mNumPages; i ++) {
				
				PPDPagesMap.PPDPage page = mPagesMap.getPageAt(i);
				mPages[i] = new PdfRawPage(this, i, page.getBox().width(), page.getBox().height());
				
			}
			
			mLoadedPdfs = new LruCache<Integer, PDFCore>(4) {
	    		
	    		@Override
	    		protected void entryRemoved(boolean evicted, Integer key, PDFCore oldValue, PDFCore newValue) {
					closeEvictedFile(evicted, key, oldValue, newValue);
	    		};
	    		
	    		protected void closeEvictedFile(boolean evicted, Integer key, PDFCore oldValue, PDFCore newValue) {
	    			if (evicted){
	    				//free em
	    				oldValue.closeFile(false);
	    			}
	    		}
	    	};	
			
			return true;
		} catch (Throwable t) {
		}
		return false;
	}
	
	

	@Override
	public void closeFile(boolean isRestart) {
		if (isRestart) {
			return;
		}

		if (mLoadedPdfs != null) {
			// evictAll calls entryRemoved with evicted set to true, which closes every loaded page
			// core.
			mLoadedPdfs.evictAll();
		}

		mPages = null;
		mFilename = null;
		mNumPages = -1;
		
		
	}

	@Override
	public PdfRawPage[] getAllPages() {
		return mPages;
	}

	@Override
	public PdfRawPage getPage(int atIndex) {
		if (mPages == null)
			return null;
		return mPages[atIndex];
	}

	@Override
	public int getPageCount() {
		return mNumPages;
	}

	@Override
	public void selectPageHint(int page) {
		
		boolean mContains = false;
		// Example: after hints 5, 6 and 7 the ring is {5, 6, 7}. A further hint of 6 changes
		// nothing, and a hint of 8 overwrites the 5 in slot 0.
		for (int i = 0; i < mMostRecentSelectedPages.length; i ++) {
			
			if (mMostRecentSelectedPages[i] == page) {
				mContains = true;
			}
			
		}
		if (mContains == false) {
			mMostRecentSelectedPages[mMRSPageIdx] = page;
			
			mMRSPageIdx ++;
			
			mMRSPageIdx = mMRSPageIdx % mMostRecentSelectedPages.length;
		}
	}

	@Override
	public boolean isSearchAvailable() {
		return false;
	}
	@Override
	public PdfTextSearchTask searchText(String text, PdfTextSearchListener listener){
		return null;
	}
	@Override
	public void cancel() {
	}
	
	@Override
	public boolean render(int pageIdx, Bitmap bitmap, int patchX,
							int patchY, int patchWidth, int patchHeight,
							int hw, int flags) {
		
		throw new IllegalStateException("should not ever get in here..");
	}
	@Override
	public List<PdfTextSearchResult> scanPage(int pageIdx, String text) {
		return null;
	}

	@Override
	public File getPdfDir() {
		return mPdfDir;
	}
	
	@Override
	public String getPdfFilePath() {
		return mFilename;
	}
	
	public File getSingleFile(int page){
		
		synchronized (this) {
			if (mPagesAvailable == null || mPagesAvailable[page] == true){
				// Page indices are zero-based but files are numbered from 1, so page 0 in
				// directory "1234" maps to "1234.1.pdf". A page index beyond the availability
				// array throws.
				final File mF = new File(mPdfDir, String.format(mSingleFileNameTemplate, page+1));
				if (mF.exists()) {
					return mF;
				}
			}
		}
		
		return null;
	}
	
	public boolean isPageReady(int page){
		
		if (mPagesAvailable == null) {
			return false;
		}
		
		if(page  < 0 || page >= mPagesAvailable.length){
			return false;
		}
		return mPagesAvailable[page];
	}
	
	public void updateSingleFilesAvailabilityMap(boolean[] bA) {
		synchronized (this) {
			if (mPagesAvailable == null) {
				mPagesAvailable = new boolean[bA.length];
				
			}
			// The array is sized on the first call, so a later array must not be longer than the
			// first one.
			System.arraycopy(bA, 0, mPagesAvailable, 0, bA.length);
		}
	}
	
	public int getPPDPageNo(int pageHint){
		if (pageHint >= 0 && pageHint < mPagesMap.mPageCount) {
			final PPDPagesMap.PPDPage pp = mPagesMap.getPageAt(pageHint);
			if (pp != null) {
				return pp.getPageNo();
			}
		}
		return -1;
	}
	
	
	public PdfLib getPdfLibForPage(int page){
		synchronized (this) {
			
			
			
			// Reading the recently hinted pages moves them to most-recent in the LRU, so the put
			// below evicts some other file first. Slots holding -1 simply miss.
			for (int k : mMostRecentSelectedPages){
				mLoadedPdfs.get(k);
			}
			
			final PDFCore saved =  mLoadedPdfs.get(page);

			if (saved != null) {
				
				return saved;
				
			}
			
			PDFCore hook = mPdfs.get(page);
			
			if (hook == null) {
				try {
					final File f = getSingleFile(page);
					if (f == null) {
						return null;
					}
					hook = new PDFCore(this, f, 16);
					mPdfs.put(page, hook);
				} catch (Throwable t) {
					hook = null;
				}
				
			}
			if (hook == null) {
				return null;
			}
			
			// The core is put in the cache before load so that a failed load can be removed. That
			// remove reports evicted as false, so entryRemoved does not close the core a second
			// time.
			mLoadedPdfs.put(page, hook);
			
			if(hook.load()){
				return hook;
			} else {
				hook.closeFile(false);
				mLoadedPdfs.remove(page);
			}
		}
		return null;
	}

	
	
    
    
}
