/*
 * Maps one pager position to its raw pages and to the logical page indexes and numbers they cover.
 * The raw-page constructors walk the pages in order from a start index and give each page its
 * logical indexes, two for a double page. They also report the index after the last one, so
 * positions chain by passing getNextLogicalPageIdx into the next constructor. Building a position
 * writes these indexes back into its raw pages, so constructing one changes the pages. A logical
 * number is always its index plus one.
 */
package com.obnomex.pdf.engine;

/**
 * One position of the reader's pager: one raw page, two raw pages side by side (landscape
 * spread), or a custom page (e.g. an ad) that shows no PDF page and carries its own data.
 * A double raw page counts as two logical pages.
 */
public class PdfViewPage {

	protected final PdfRawPage[] mRawPages;
	protected final int[] mRawPageIdx;
	protected final int[] mLogicalPageIdx;
	protected final int[] mLogicalPageNo;
	protected final int mNextLogicalPageIdx;
	protected final Object mCustomPageData;
	protected final boolean mIsCustomPage;

	public PdfViewPage(PdfRawPage rawPage, int logicalPageIdx) {
		this(new PdfRawPage[]{rawPage}, logicalPageIdx);
	}

	public PdfViewPage(PdfRawPage leftRawPage, PdfRawPage rightRawPage, int logicalPageIdx) {
		this(new PdfRawPage[]{leftRawPage, rightRawPage}, logicalPageIdx);
	}

	/**
	 * A custom page placed before logical page logicalPageIdx; it uses up no logical page.
	 */
	public PdfViewPage(int logicalPageIdx, int[] rawPageIdx, Object customPageData) {
		mRawPages = new PdfRawPage[0];
		// Stored as passed rather than read from pages, since a custom page holds none.
		mRawPageIdx = rawPageIdx;
		mLogicalPageIdx = new int[]{logicalPageIdx};
		mLogicalPageNo = new int[]{logicalPageIdx + 1};
		// The next index equals this one, so the following position starts at the same logical
		// page.
		mNextLogicalPageIdx = logicalPageIdx;
		mCustomPageData = customPageData;
		mIsCustomPage = true;
	}

	/**
	 * Two passes: the first counts logical slots to size the arrays, and the second assigns
	 * consecutive indexes.
	 */
	private PdfViewPage(PdfRawPage[] rawPages, int logicalPageIdx) {
		mRawPages = rawPages;
		mRawPageIdx = new int[rawPages.length];
		int count = 0;
		for (PdfRawPage p : rawPages) {
			// A double raw page takes two logical slots.
			count += p.isDoublePage() ? 2 : 1;
		}
		mLogicalPageIdx = new int[count];
		mLogicalPageNo = new int[count];
		int l = logicalPageIdx;
		int k = 0;
		for (int i = 0; i < rawPages.length; i++) {
			PdfRawPage p = rawPages[i];
			mRawPageIdx[i] = p.getIdx();
			int n = p.isDoublePage() ? 2 : 1;
			int[] pageIdx = new int[n];
			int[] pageNo = new int[n];
			// For example, start 4 with a single page and then a double page: the single gets 4,
			// the double gets 5 and 6, numbers run 5 to 7, and the next index is 7.
			for (int j = 0; j < n; j++, l++, k++) {
				pageIdx[j] = l;
				pageNo[j] = l + 1;
				mLogicalPageIdx[k] = l;
				mLogicalPageNo[k] = l + 1;
			}
			// Each raw page receives only its own indexes, not the whole position's.
			p.assingLogicalPageIdx(pageIdx);
			p.assingLogicalPageNumber(pageNo);
		}
		mNextLogicalPageIdx = l;
		mCustomPageData = null;
		mIsCustomPage = false;
	}

	public PdfRawPage[] getRawPages() {
		return mRawPages;
	}

	public int[] getRawPageIdx() {
		return mRawPageIdx;
	}

	public int[] getLogicalPageIdx() {
		return mLogicalPageIdx;
	}

	public int[] getLogicalPageNo() {
		return mLogicalPageNo;
	}

	public int getNextLogicalPageIdx() {
		return mNextLogicalPageIdx;
	}

	public boolean isCustomPage() {
		return mIsCustomPage;
	}

	public Object getCustomPageData() {
		return mCustomPageData;
	}

	@Override
	public String toString() {
		// For example, raw pages 3 and 4 give PdfViewPage{raw=3,4}.
		StringBuilder sb = new StringBuilder("PdfViewPage{raw=");
		for (int i = 0; i < mRawPageIdx.length; i++) {
			sb.append(i > 0 ? "," : "").append(mRawPageIdx[i]);
		}
		return sb.append(mIsCustomPage ? ", custom}" : "}").toString();
	}
}
