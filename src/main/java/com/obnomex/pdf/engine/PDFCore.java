/*
 * Wraps the native "pdf" library for one PDF file. Call load() first: it opens the file through
 * openFile and builds a PdfRawPage for each page, using the sizes the native side reports.
 * selectPageHint stores the selected page in mSelectedPage. render then calls renderSelectedPage
 * when the requested page is that page, and renderPage otherwise. When PPDCore creates it for one
 * page of a PPD, hints also go to the parent and only page 0 is selected and rendered. Text search
 * is not available here.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.pdf.components.search.PdfTextSearchListener;
import com.obnomex.pdf.components.search.PdfTextSearchResult;
import com.obnomex.pdf.components.search.PdfTextSearchTask;

import java.io.File;
import java.util.List;

public class PDFCore implements PdfLib {
	
	/* the PdfCore that has spawed this one in case
	 * this is a single page handler for a PPD
	 * else this one is null
	 */
	
	private PPDCore mPPDCore;
	
	private static final String TAG = "PDFCore";
    public static final boolean DBG = false;
	/**
	 * This is static, so it keeps the id parsed by the most recent string-path constructor whose
	 * directory name was numeric; a failed parse leaves the earlier value in place.
	 */
	public static int mIssueId = -1;

    static {
        System.loadLibrary("pdf");
    }
	
	public boolean isPPD() {
		return mPPDCore != null;
	}
	
	private static boolean mNativePixelCacheInitialized = false;
    private int mMaxNativeMemUsedMB = 16;
	private long mNativeHandle;
	private int mNumPages;
	private int mSelectedPage = -1;
	private String mFilename;
	private File mPdfFile, mPdfDir;
	private String mPdfName;
	
	private PdfRawPage[] mPages;
	
	/**
	 * This constructor is used by PPDCore for a single page. mPdfName is the parent directory's
	 * name plus ".pdf" with no trimming, and mIssueId is left unchanged.
	 */
	public PDFCore(PPDCore ppdCore, File pdfFile, int memMB) {
		
		mPdfFile = pdfFile;
		mFilename = mPdfFile.getAbsolutePath();
		mPdfDir = mPdfFile.getParentFile();
		mPdfName = mPdfDir.getName() + ".pdf";
        mMaxNativeMemUsedMB = memMB;
		mPPDCore = ppdCore;
		
	}

	public PDFCore(String fileName, int memMB){
		/* the containing directory's name, up to its first dot,
		 * is taken as the issue id if it is numeric
		 */
		mFilename = fileName;
		mPdfFile = new File(mFilename);
		mPdfDir = mPdfFile.getParentFile();
		mPdfName = mPdfDir.getName();
		int dotIdx = mPdfName.indexOf('.');
		
		
		
		// Example: a parent directory named "1234.issue" gives "1234", so mIssueId becomes 1234
		// and mPdfName becomes "1234.pdf". A name that starts with a dot (index 0) is not cut.
		if (dotIdx > 0){
			mPdfName = mPdfName.substring(0, mPdfName.indexOf('.'));
			
		}
		try {
			mIssueId = Integer.parseInt(mPdfName);
		} catch (Throwable t) {

		}
		
		mPdfName = mPdfName + ".pdf";
		
		mMaxNativeMemUsedMB = memMB;
	}

    
    private native int     openFile(String filename, int memMB);
    private native void    selectPage(int page);
    private native void    releaseFile();

    private native int getPageWidth(int page);
    private native int getPageHeight(int page);
    private native double getPageAspect(int page);

    private native boolean renderPage(int page, Bitmap bitmap, int excess, int offsHor, int offsVer, int scaledWidth, int scaledHeight, int flags);
    private native boolean renderSelectedPage(Bitmap bitmap, int excess, int offsHor, int offsVer, int scaledWidth, int scaledHeight, int flags);
    
    @Override
	public void closeFile(boolean isRestart) {
    	synchronized (this) {
        	if (!isRestart) {
        		releaseFile();
        		mPages = null;
            	mNumPages = -1;
            	mSelectedPage = -1;
        	}
		}
	}

	@Override
	public boolean load() {
    	boolean loaded = false;
    	
    	synchronized (this) {
    		
    		try {
	    		// openFile returns the page count. A count of zero or less leaves the result false
	    		// and mPages as it was. Any throwable, including one from the native call, also
	    		// makes load return false.
	    		mNumPages = openFile(mFilename, mMaxNativeMemUsedMB);
	    		if (mNumPages > 0) {
	    			mPages = new PdfRawPage[mNumPages];
	    			
	    			for (int i = 0; i < mNumPages; i++){
	    				mPages[i] = new PdfRawPage(this, i, getPageWidth(i), getPageHeight(i));
	    			}
	    			
	    			loaded = true;
	    		}
    		} catch (Throwable t) {
    			
    		}
    		
    	}
    	
    	return loaded;
    }
	
	@Override
	public PdfRawPage[] getAllPages() {
		return mPages;
	}
	
	@Override
	public PdfRawPage getPage(int atIndex) {
		if (mPages == null){
			return null;
		}
		// Returns null before load; an index outside 0 to count-1 throws.
		return mPages[atIndex];
	};
	
	@Override
	public int getPageCount() {
		// This is 0 before load and -1 after closeFile(false).
		return mNumPages;
	}
	
	/**
	 * thread-safe way to select a page for rendering
	 */
	@Override
	public void selectPageHint(int page) {
		synchronized (this) {
			
			// The parent PPDCore records the hint for its recent-page list. This core holds only
			// one page, so the native selection is always page 0.
			if (isPPD()) {
				mPPDCore.selectPageHint(page);
				
				page = 0;
			}
			
			// mSelectedPage skips a repeated native selectPage for the same page, and render
			// compares against it to choose renderSelectedPage.
			if (mSelectedPage != page){
				selectPage(page);
				mSelectedPage = page;
			}
			
			
		}
	}
	
	@Override
	public synchronized boolean render(int subtractLeftPixels, Bitmap bitmap, int subtractTop, int offsetHor, int offsetVer, int scaledWidth, int scaledHeight, int flags) {
		// The first argument is taken as the page index. A PPD page core forces it to 0, which
		// matches what selectPageHint selected, so it takes the renderSelectedPage path.
		if (isPPD()) {
			
			subtractLeftPixels = 0;
			
		}
		long start = System.currentTimeMillis();
		
		boolean rendered;
		if (subtractLeftPixels == mSelectedPage) {
			rendered = renderSelectedPage(bitmap, subtractTop, offsetHor, offsetVer, scaledWidth, scaledHeight, flags);
			long end = System.currentTimeMillis();
		}
		else {
			rendered =    renderPage(subtractLeftPixels, bitmap, subtractTop, offsetHor, offsetVer, scaledWidth, scaledHeight, flags);
			long end = System.currentTimeMillis();
		}

		return rendered;
	}

	@Override
	public File getPdfDir() {
		return mPdfDir;
	}
	@Override
	public boolean isSearchAvailable() {
		return false;
	}
	@Override
	public PdfTextSearchTask searchText(String text, PdfTextSearchListener listener) {
		return null;
	}
	@Override
	public void cancel() {}
	@Override
	public List<PdfTextSearchResult> scanPage(int pageIdx, String text) {
		return null;
	}

	@Override
	public String getPdfFilePath() {
		return mFilename;
	}
}
