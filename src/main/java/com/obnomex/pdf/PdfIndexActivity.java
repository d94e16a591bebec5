/*
 * Shows the pages of a PDF as a thumbnail grid and hands the chosen page back to the caller as the
 * activity result. onCreate first sets the result to RESULT_CANCELED, so leaving without a choice
 * reports a cancel. A choice arrives as an "evThumbSelected" event carrying a PdfRawPage, and its
 * index plus one becomes the result code before the activity finishes. While started in PPD mode,
 * the activity also listens for page-ready broadcasts from PdfPPDService and redraws the whole
 * grid on the UI thread.
 */
package com.obnomex.pdf;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.gui.GridAutofitLayoutManager;
import com.obnomex.pdf.gui.PdfPageThumbAdapter;

/**
 * Thumbnail index for pdf pages.
 */
public class PdfIndexActivity extends PdfReaderBaseActivity implements AdapterView.OnItemClickListener,
        PdfPPDService.PPDListener, EvReceiver {
    public static final String TAG = "PdfIndexActivity";
    protected RecyclerView mRecyclerView;
    protected PdfPageThumbAdapter mAdapter;
    protected PdfPPDService.PPDBroadcastReceiver mPPDBroadcastReceiver;

    /**
     * Subclasses can override this to use another thumb item layout; the adapter built in onCreate
     * asks this method each time.
     */
    public int getPdfPageThumbRecourceId() {
        return R.layout.pdf_page_thumb_item;
    }

    /**
     * Takes a View so it can serve as a click handler. Finishing here keeps the cancelled result
     * set in onCreate.
     */
    public void layoutCloseIndex(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_index_activity);
        mRecyclerView = (RecyclerView) findViewById(R.id.pdfIndexRecyclerView);

        // The span lookup is installed only when the layout manager is a GridAutofitLayoutManager.
        // It reads mAdapter, which is assigned further down; this works because spans are only
        // asked for during layout, after setAdapter.
        if (mRecyclerView.getLayoutManager() instanceof GridAutofitLayoutManager) {
            GridAutofitLayoutManager manager = (GridAutofitLayoutManager) mRecyclerView.getLayoutManager();
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // view type 0 is a single page, 1 is a two-page spread
                    switch (mAdapter.getItemViewType(position)) {
                        case 0:
                            return 1;
                        case 1:
                            return 2;
                        default:
                            // Any other view type gets a span of 0.
                            return 0;
                    }
                }
            });
        }

        mAdapter = new PdfPageThumbAdapter(PdfReaderActivity.get()) {
            @Override
            public int getPdfPageThumbRecourceId() {
                return PdfIndexActivity.this.getPdfPageThumbRecourceId();
            }
        };

        mRecyclerView.setAdapter(mAdapter);
        EV.register("evThumbSelected", this);
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isPPDMode()) {
            // The receiver exists only in PPD mode, which is why onStop checks it for null before
            // unregistering.
            mPPDBroadcastReceiver = PdfPPDService.registerPPDBroadcastReceiver(this, getPdfDir(), this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mPPDBroadcastReceiver != null) {
            unregisterReceiver(mPPDBroadcastReceiver);
        }
    }

    @Override
    public void ppdPagePdfReady(int fromPageIndex, int toPageIndex, boolean[] pageReady) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public boolean uiEvent(String ev, Object data) {
        // Events that arrive while the activity is not resumed are refused with false. Every other
        // event returns true, even when it is not handled.
        if (!this.isResumedAux()) return false;
        if (ev.equals("evThumbSelected") && data instanceof PdfRawPage) {
            PdfRawPage p = (PdfRawPage) data;
            // The result code is the 1-based page number: raw index 0 gives 1. Because indices are
            // not negative, the code cannot equal RESULT_CANCELED (0) or RESULT_OK (-1).
            setResult(p.getIdx() + 1);
            finish();
        }
        return true;
    }
}
