/*
 * A pager fragment that looks up its PdfViewPage by position through the PdfReaderActivity
 * singleton and hands it to the PdfView of its inflated layout. The lookup is tried in the index
 * constructor and again in onCreateView if no page was found by then. When the pager deselects the
 * fragment, its view leaves cut mode and drops back to zoom 1, so the page is unzoomed when it
 * returns.
 */
package com.obnomex.pdf.engine;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.app.databinding.PdfPageFragmentBinding;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfReaderActivity;

import java.util.List;

/**
 * Pager fragment showing the PdfViewPage at its position in a PdfView.
 */
public class PdfViewPageFragment extends PageFragment {

	protected PdfPageFragmentBinding mBinding;

	public PdfViewPageFragment() {
	}

	@SuppressLint("ValidFragment")
	public PdfViewPageFragment(int idx) {
		mIdx = idx;
		PdfReaderActivity a = PdfReaderActivity.get();
		if (a != null) {
			mViewPage = a.getViewPage(idx);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mBinding = PdfPageFragmentBinding.inflate(inflater, container, false);
		if (mViewPage == null && PdfReaderActivity.get() != null) {
			// A fragment built while the activity was absent gets its page here instead.
			mViewPage = PdfReaderActivity.get().getViewPage(mIdx);
		}
		mBinding.pdfBgWorkProgressIndicator.setVisibility(View.GONE);
		mBinding.pdfView.setViewPage(mViewPage);
		return mBinding.getRoot();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Released with the view; getPdfView and postInvalidate do nothing until the next
		// onCreateView.
		mBinding = null;
	}

	@Override
	public void onDeselected(PageFragment deselectedFragment) {
		super.onDeselected(deselectedFragment);
		PdfView v = getPdfView();
		if (v != null) {
			// Cut mode ends before the zoom reset, both on this fragment's own view.
			v.cancelCutMode();
			v.resetZoom();
		}
	}

	public PdfView getPdfView() {
		return mBinding != null ? mBinding.pdfView : null;
	}

	public PdfViewPage getPage() {
		return mViewPage;
	}

	public List<PdfMedia.PdfMediaItem> getMediaForPage(int rawPageIdx) {
		PdfReaderActivity a = PdfReaderActivity.get();
		return a != null ? a.getPdfMediaForPage(rawPageIdx) : null;
	}

	/**
	 * Redraws the page after delayMillis.
	 */
	@Override
	public void postInvalidate(int delayMillis) {
		PdfView v = getPdfView();
		if (v != null) {
			// postInvalidateDelayed posts through the view, so this may be called off the main
			// thread.
			v.postInvalidateDelayed(delayMillis);
		}
	}
}
