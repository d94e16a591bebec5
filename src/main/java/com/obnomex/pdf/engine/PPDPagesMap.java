/*
 * Reads an issue's PagesMap.json, a JSON object keyed "1" to "N" whose records hold PageNumber,
 * RealPageNumber, DoublePage and Box. It builds one PPDPage per record, holding that page's PDF
 * and thumbnail paths, its logical page numbers and its bounds. PPDPage.verifyAndPreparePage
 * checks whether a page's PDF is present and moves its thumbnail into the "cache" subdirectory. It
 * records the outcome in the shared mPagesAvailable array and in mLastVerifiedPage. genPagesMap
 * goes the other way and builds the same JSON shape from raw page sizes.
 */
package com.obnomex.pdf.engine;

import android.graphics.Rect;

import com.obnomex.util.TextUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PPDPagesMap {

	
	
	protected static final String THUMB_FILENAME_FORMAT = "Page_%1$s.png";
	protected static final String PDF_FILENAME_FORMAT = "%1$s.%2$s.pdf";
	protected static final String THUMB_CACHE_FILENAME_FORMAT = "%1$s.thumb";
	
	
	protected static final String K_REAL_PAGE_NUMBER = "RealPageNumber";
	protected static final String K_SECOND_PAGE_NUMBER = "SecondPageNumber";
	protected static final String K_DOUBLE_PAGE = "DoublePage";
	protected static final String K_PAGE_NUMBER = "PageNumber";
	protected static final String K_BOX = "Box";
	protected PPDPage[] mPages;
	protected int mPageCount = 0;
	protected File mPdfDir;
	protected File mThumbsCacheDir;
	
	protected int mLastVerifiedPage;
	protected boolean[] mPagesAvailable;
	
	/**
	 * This is an inner class: it reads the enclosing map's mPdfDir, mThumbsCacheDir and
	 * mPagesAvailable, and writes its mLastVerifiedPage.
	 */
	public class PPDPage {
		
		protected String mIssueId;
		protected int mPageNo;
		protected int mRawPageIdx;
		protected int[] mLogicalPageNumber; //like 3,4 or simply 3
		protected boolean mIsDoublePage;
		protected Rect mBox;
		protected File mPdfFile, mThumbFile;
		
		protected boolean mPdfDataReady = false;
		
		public PPDPage(int rawPage, String issueId, JSONObject pagesMapRec) throws JSONException {
			
			mIssueId = issueId;
			mRawPageIdx = rawPage;
			mPageNo = pagesMapRec.getInt(K_PAGE_NUMBER);
			
			
			// Example: issue "1234" with PageNumber 3 gives "1234.3.pdf" and "Page_3.png". With
			// the JSON-string constructor mPdfDir is null, so both paths are relative.
			mPdfFile = new File(mPdfDir, String.format(PDF_FILENAME_FORMAT, mIssueId, mPageNo));
			mThumbFile = new File(mPdfDir, String.format(THUMB_FILENAME_FORMAT, mPageNo));
			
			int realPageNumber = pagesMapRec.getInt(K_REAL_PAGE_NUMBER);
			mIsDoublePage = pagesMapRec.getBoolean(K_DOUBLE_PAGE);
			
			// A double page covers two logical numbers, so RealPageNumber 7 gives {7, 8}.
			if (mIsDoublePage) {
				
				mLogicalPageNumber = new int[2];
				mLogicalPageNumber[0] = realPageNumber;
				mLogicalPageNumber[1] = realPageNumber + 1;
				
			} else {
				
				mLogicalPageNumber = new int[1];
				mLogicalPageNumber[0] = realPageNumber;
				
			}
			
			// Example: "{{0, 0}, {612,792}}" becomes "0,0,612,792". Rect reads these as left, top,
			// right and bottom, so width() is 612 only because the origin is 0.
			final String boxStr = pagesMapRec.getString(K_BOX).replace(" ", "").replace("{", "").replace("}", "");
			final String[] boxStrArr = boxStr.split(",");
			
			mBox = new Rect(Integer.parseInt(boxStrArr[0]), Integer.parseInt(boxStrArr[1]), Integer.parseInt(boxStrArr[2]), Integer.parseInt(boxStrArr[3]));
		}
		
		protected PPDPage(int rawPageIdx, int pageNo) {
			mRawPageIdx = rawPageIdx;
			mPageNo = pageNo;
		}

		public Rect getBox() {
			return mBox;
		}
		
		public String getIssueId() {
			return mIssueId;
		}
		
		public int[] getLogicalPageNumber() {
			return mLogicalPageNumber;
		}
		
		public int getOrder() {
			return mPageNo;
		}
		
		public int getPageNo() {
			return mPageNo;
		}
		
		public File getPdfFile() {
			return mPdfFile;
		}
		
		public File getThumbFile() {
			return mThumbFile;
		}

		public boolean ismIsDoublePage() {
			return mIsDoublePage;
		}

		public boolean isPdfDataReady() {
			return mPdfDataReady;
		}
		
		/**
		 * returns true if the PDF itself exists (not only the thumb);
		 * an existing thumb is moved into the thumb cache
		 */
		public boolean verifyAndPreparePage(){
			
			
			// If the PDF exists and a thumbnail is present, readiness depends on moving the
			// thumbnail, and a failed rename marks the page unavailable. Example: PageNumber 3
			// moves the thumbnail to "cache/2.thumb". Once it has been moved, a later call finds
			// no thumbnail and reports ready. If the PDF is missing, the earlier flag is kept.
			if (mPdfFile.exists()) {
			
				if (mThumbFile.exists()) {
					mPdfDataReady = mThumbFile.renameTo(new File(mThumbsCacheDir, String.format(THUMB_CACHE_FILENAME_FORMAT, mPageNo - 1)));
				} else {
					mPdfDataReady = true;
				}
				
			}
			
			// mRawPageIdx must be below the length of mPagesAvailable, which parsePagesMapJson
			// sizes to the page count.
			mPagesAvailable[mRawPageIdx] = mPdfDataReady;
			if (mPdfDataReady) {
				mLastVerifiedPage = mRawPageIdx;
			}
			
			return mPdfDataReady;
		}
		

		
	}
	
	/**
	 * for just a dummy map
	 */
	protected PPDPagesMap(){
		
	}
	
	/**
	 * @param pdfDataDir must be a dir. for an issue that includes the pdfs, thumbs and PagesMap.json;
	 * a "cache/" subdirectory for the thumbs is created if missing
	 * 
	 * @throws JSONException
	 */
	public PPDPagesMap(File pdfDataDir) throws JSONException {
		
		mPdfDir = pdfDataDir;
		
		mThumbsCacheDir = new File(mPdfDir, "cache/");
		
		if (!mThumbsCacheDir.exists()) {
			mThumbsCacheDir.mkdir();
		}
		
		String issueId = pdfDataDir.getName();
		 
		final String pagesMapJson = TextUtils.loadTextFile(new File(pdfDataDir, "PagesMap.json"));
		
		parsePagesMapJson(issueId, pagesMapJson);
		
	}
	
	/**
	 * create pages map for issue from the given json
	 * @throws JSONException 
	 */
	public PPDPagesMap(int issueId, String pagesMapJson) throws JSONException {
		
		parsePagesMapJson(Integer.toString(issueId), pagesMapJson);
		
		
	}

	public static JSONObject genPagesMap(PdfRawPage[] pdfs) {
		
		try {
			
			JSONObject obj = new JSONObject();
			
			int realPageCounter = 1; //when doublePage, there are 2 real pages
			
			for (int i = 0; i < pdfs.length; i++){
				
				PdfRawPage pdf = pdfs[i];
				
				// A page wider than it is tall counts as a double page and uses two real numbers.
				// Example: portrait, landscape, portrait gives RealPageNumber 1, then 2 with
				// SecondPageNumber 3, then 4. Any failure returns null.
				final boolean doublePage = pdf.mRawWidth > pdf.mRawHeight;
				JSONObject pagesMapJson = new JSONObject();
				
				final int pageNumber = i + 1;
				pagesMapJson.put(K_PAGE_NUMBER, pageNumber);
				pagesMapJson.put(K_REAL_PAGE_NUMBER, realPageCounter);
				
				pagesMapJson.put(K_DOUBLE_PAGE, doublePage);
				
				pagesMapJson.put(K_BOX, "{{0, 0}, {" + pdf.mRawWidth + "," + pdf.mRawHeight + "}}");
				
				realPageCounter++;
				
				if (doublePage) {
					pagesMapJson.put(K_SECOND_PAGE_NUMBER, realPageCounter);
					
					realPageCounter ++;
				}
				
				obj.put(Integer.toString(pageNumber), pagesMapJson);
				
			}
			
			return obj;
			
		} catch (Throwable t) {
			
			t.printStackTrace();
			
		}
		
		return null;
		
	}
	
	private void parsePagesMapJson(String issueId, String pagesMapJson) throws JSONException{
		
		final JSONObject mapJson = new JSONObject(pagesMapJson);
		
		// The keys must be exactly "1" to "N"; a gap makes getJSONObject throw JSONException,
		// which aborts the whole parse.
		mPageCount = mapJson.length();
		
		mPagesAvailable = new boolean[mPageCount];
		mPages = new PPDPage[mPageCount];
		
		for (int i = 0; i < mPageCount; i++) {
			final JSONObject rec = mapJson.getJSONObject(Integer.toString(i + 1));
			mPages[i] = new PPDPage(i, issueId, rec);
		}
	}
	
	/**
	 * Matches PageNumber rather than the array index; returns null when no page has that number.
	 */
	public PPDPage getPage(int pageNo) {
		for (int i = 0; i < mPages.length; i++) {
			if(mPages[i].mPageNo == pageNo){
				return mPages[i];
			}
		}
		return null;
	}

	public PPDPage getPageAt(int idx) {
		return mPages[idx];
	}

	public int getPageCount() {
		return mPageCount;
	}

	public boolean[] getPagesAvailable() {
		return mPagesAvailable;
	}
	
}
