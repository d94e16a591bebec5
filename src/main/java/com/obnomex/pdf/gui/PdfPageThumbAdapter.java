/*
 * A RecyclerView adapter that shows one thumbnail per raw PDF page, reading the page array from
 * the activity on every call. Position n maps to element n of that array. Binding passes the page
 * and the activity to the view holder, which draws it. Item ids come from each page's index, and
 * the view type marks double pages.
 */
package com.obnomex.pdf.gui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfRawPage;

public class PdfPageThumbAdapter extends RecyclerView.Adapter<PdfPageThumbViewHolder> {
	
	public static final int PDF_PAGE_THUMB_SINGLE_TYPE = 0;
	public static final int PDF_PAGE_THUMB_DOUBLE_TYPE = 1;
	
	private PdfReaderActivity mActivity;
	
	public PdfPageThumbAdapter(PdfReaderActivity activity) {
		mActivity = activity;
		// Ids are page indices from getItemId, which lets RecyclerView keep holders matched to
		// pages when the data changes.
		setHasStableIds(true);
	}

	public int getPdfPageThumbRecourceId() {
		return R.layout.pdf_page_thumb_item;
	}
	
	@Override
	@NonNull
	public PdfPageThumbViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(getPdfPageThumbRecourceId(), parent, false);
		return createPdfPageThumbViewHolder(v);
	}
	
	public PdfPageThumbViewHolder createPdfPageThumbViewHolder(View v) {
		return new PdfPageThumbViewHolder(v);
	}

	@Override
	public void onBindViewHolder(@NonNull PdfPageThumbViewHolder viewHolder, int pos) {
		final PdfRawPage page = getItem(pos);
		viewHolder.setPage(page, mActivity);
	}
	
	public PdfRawPage getItem(int pos) {
		// An absent array or an out-of-range position yields null, which the view holder shows as
		// an empty cell.
		if(mActivity.getAllPdfRawPages() != null) {
			if(pos >= 0 && pos < mActivity.getAllPdfRawPages().length) {
				return mActivity.getAllPdfRawPages()[pos];
			}
		}
		return null;
	}

	@Override
	public int getItemCount() {
		PdfRawPage[] pages = mActivity.getAllPdfRawPages();
		if(pages != null) {
			return pages.length;
		}
		return 0;
	}
	
	@Override
	public long getItemId(int pos) {
		PdfRawPage page = getItem(pos);
		if(page != null) return page.getIdx();
		// -1 is RecyclerView.NO_ID, returned for a position without a page.
		return -1;
	}

	@Override
	public int getItemViewType(int pos) {
		PdfRawPage page = getItem(pos);
		// Both view types inflate the same layout; the holder switches between its single and
		// double image views in setPage.
		if(page != null && page.isDoublePage()) {
			 return PDF_PAGE_THUMB_DOUBLE_TYPE;
		}
		return PDF_PAGE_THUMB_SINGLE_TYPE;
	}
	
}
