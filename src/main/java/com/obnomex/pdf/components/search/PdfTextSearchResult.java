/*
 * Holds one search hit and paints its highlight. draw maps each stored fraction rectangle onto the
 * page's drawn size and position, then fills it with one translucent yellow paint shared by all
 * hits.
 */
package com.obnomex.pdf.components.search;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.obnomex.pdf.engine.PdfRawPage;

import java.util.ArrayList;
import java.util.List;

/**
 * One hit of a text search: the page, the text shown in the results list, and the hit areas on the
 * page as fractions (0..1) of the page width and height.
 */
public class PdfTextSearchResult {

	/**
	 * Shared by every result and set up once in the static block, so changing it changes every
	 * highlight.
	 */
	protected static final Paint sHighlightPaint = new Paint();

	static {
		sHighlightPaint.setColor(Color.YELLOW);
		sHighlightPaint.setAlpha(100);
		sHighlightPaint.setStyle(Paint.Style.FILL);
	}

	protected final PdfRawPage mRawPage;
	protected final CharSequence mResultText;
	/**
	 * A copy of the passed list, though the RectF objects are shared with the caller; a null list
	 * leaves no areas, so draw paints nothing.
	 */
	protected final List<RectF> mRelativeRects = new ArrayList<>();
	/**
	 * Reused for every rectangle, so one result must not be drawn on two threads at once.
	 */
	private final RectF mDrawRect = new RectF();

	public PdfTextSearchResult(PdfRawPage rawPage, CharSequence resultText, List<RectF> relativeRects) {
		mRawPage = rawPage;
		mResultText = resultText;
		if (relativeRects != null) {
			mRelativeRects.addAll(relativeRects);
		}
	}

	public PdfRawPage getRawPage() {
		return mRawPage;
	}

	public CharSequence getResultText() {
		return mResultText;
	}

	/**
	 * Highlights the hit areas on a page drawn at width x height with its top left corner at
	 * (left, top).
	 */
	public void draw(Canvas canvas, float width, float height, float left, float top) {
		for (RectF r : mRelativeRects) {
			// For example, r.left 0.25 on a page drawn 400 wide at left 20 gives x 120.
			mDrawRect.set(left + r.left * width, top + r.top * height, left + r.right * width, top + r.bottom * height);
			canvas.drawRect(mDrawRect, sHighlightPaint);
		}
	}
}
