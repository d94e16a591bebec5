package com.obnomex.pdf;

import android.graphics.Rect;

import com.obnomex.p4p.model.Issue;

public class PdfImgUriBuilder {

	protected StringBuilder mSb;
	protected static final String RENDER_SPEC_PREFIX_FIT_SIZE = "fit:";
	protected static final String RENDER_SPEC_PREFIX_ABSOLUTE_SIZE = "abs:";
	/**
	 * Set by absSize or fitSize. Both overwrite the prefix and the size, so the last call wins.
	 */
	protected String mRenderSpecPreffix;
	protected int mPageWidth;
	protected int mPageHeight;
	protected final static String TILE_SPEC_FULL = "full/";
	/**
	 * Stays true until patch() is called. After that, build() writes the four patch coordinates
	 * instead of "full/".
	 */
	protected boolean mFullPagePatch = true;
	protected int mPatchLeft;
	protected int mPatchTop;
	protected int mPatchRight;
	protected int mPatchBottom;
	/**
	 * Left at 0 when withRawPage is never called, so build() then names the first page.
	 */
	protected int mRawPageIdx;

	protected PdfImgUriBuilder() {

	}

	public static PdfImgUriBuilder newThumb(int id, boolean preview) {
		PdfImgUriBuilder b = new PdfImgUriBuilder();
		b.mSb = new StringBuilder("pdf://thumb/");
		b.mSb.append(id);
		if (preview) {
			b.mSb.append(".preview.zip");
		}
		b.mSb.append('/');
		return b;
	}

	public static PdfImgUriBuilder newThumb(Issue e, boolean preview) {
		return newThumb(e.getId(), preview);
	}

	public static PdfImgUriBuilder newTile(int issueId, boolean preview) {
		PdfImgUriBuilder b = new PdfImgUriBuilder();
		b.mSb = new StringBuilder("pdf://tile/");
		b.mSb.append(issueId);
		if (preview) {
			b.mSb.append(".preview.zip");
		}
		b.mSb.append('/');
		return b;
	}

	public static PdfImgUriBuilder newTile(Issue e, boolean preview) {
		return newTile(e.getId(), preview);
	}

	public PdfImgUriBuilder absSize(int width, int height) {
		mRenderSpecPreffix = RENDER_SPEC_PREFIX_ABSOLUTE_SIZE;
		mPageWidth = width;
		mPageHeight = height;
		return this;
	}

	public PdfImgUriBuilder fitSize(int width, int height) {
		mRenderSpecPreffix = RENDER_SPEC_PREFIX_FIT_SIZE;
		mPageWidth = width;
		mPageHeight = height;
		return this;
	}

	public PdfImgUriBuilder patch(int left, int top, int right, int bottom) {
		mFullPagePatch = false;
		this.mPatchLeft = left;
		this.mPatchTop = top;
		this.mPatchRight = right;
		this.mPatchBottom = bottom;
		return this;
	}

	public PdfImgUriBuilder patch(Rect r) {
		return patch(r.left, r.top, r.right, r.bottom);
	}

	public String build() {
		mSb.append(mRawPageIdx);
		mSb.append('/');
		mSb.append(mRenderSpecPreffix);
		mSb.append(mPageWidth);
		mSb.append(':');
		mSb.append(mPageHeight);
		mSb.append('/');
		if (mFullPagePatch) {
			mSb.append(TILE_SPEC_FULL);
		} else {
			mSb.append(mPatchLeft);
			mSb.append(':');
			mSb.append(mPatchTop);
			mSb.append(':');
			mSb.append(mPatchRight);
			mSb.append(':');
			mSb.append(mPatchBottom);
			mSb.append('/');
		}
		return mSb.toString();
	}

	public PdfImgUriBuilder withRawPage(int rawPageIdx) {
		this.mRawPageIdx = rawPageIdx;
		return this;
	}

}
