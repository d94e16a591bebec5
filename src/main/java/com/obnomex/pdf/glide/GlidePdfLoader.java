package com.obnomex.pdf.glide;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;
import com.obnomex.p4p.core.App;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfTileDiskCache;
import com.obnomex.pdf.service.PdfServiceBitmapInputStream;
import com.obnomex.pdf.service.PdfServiceConnector;

import java.io.File;
import java.util.Arrays;

public class GlidePdfLoader implements ModelLoader<String, PdfServiceBitmapInputStream> {
    public static final String  TAG                         = "P4PLib2";
    /**
     * Static and so shared by every fetcher; it is rewritten from a resource integer each time a
     * loader is constructed, and loadData compares it with the effective render width to decide
     * whether the disk cache may be used.
     */
    protected static int mPdfSinglePageThumbMinPixelWidth;

    GlidePdfLoader() {
        mPdfSinglePageThumbMinPixelWidth = App.get().getResources().getInteger(R.integer.pdfSinglePageThumbMinPixelWidth);
    }

    public static final int PDF_SERVICE_ID=0;
    public static final int PDF_DIR_NAME=1;
    public static final int PDF_RAW_PAGE_IDX=2;
    public static final int PDF_RENDER_SPEC=3;
    public static final int PDF_TILE_SPEC=4;
    public static final String  PDF_ALL_THUMBS              = "allThumbs";
    /**
     * A raw page index of -1 makes the fetcher ask the service to render all thumbnails into its
     * cache instead of returning one page.
     */
    public static final int     PDF_ALL_THUMBS_PAGE_IDX     = -1;

    public static final String  PDF_URI_PREFFIX             = "pdf://";
    public static final String  PDF_URI_RENDER_SPEC_ABSOLUTE = "abs";
    public static final String  PDF_URI_RENDER_SPEC_FIT     = "fit";
    public static final String  PDF_URI_TILE_SPEC_FULL      = "full";

    @Nullable
    @Override
    public LoadData<PdfServiceBitmapInputStream> buildLoadData(
            @NonNull String model,
            int width,
            int height,
            @NonNull Options options
    ) {
        final PdfServiceConnector pdfServiceConnector;
        {
            // pdf://svcId/issueDirNameYYY/rawPageIdx/renderSpec/tileSpec
            final String uriExPdf = model.substring(PDF_URI_PREFFIX.length());
            // Relies on handles having accepted only models with the prefix; an unknown service
            // segment throws instead of returning null.
            final String[] uriParts = uriExPdf.split("/");
            if(uriParts[PDF_SERVICE_ID].equals("thumb")) {
                pdfServiceConnector = PdfServiceConnector.getInstance("thumb");
            }else if(uriParts[PDF_SERVICE_ID].equals("tile")) {
                pdfServiceConnector = PdfServiceConnector.getInstance("tile");
            }else{
                throw new IllegalArgumentException("Bad uri: "+model);
            }
        }
        GlidePdfServiceDataFetcher mDataFetcher = new GlidePdfServiceDataFetcher(pdfServiceConnector, model.substring(6).split("/"));
        return new LoadData<PdfServiceBitmapInputStream>(new ObjectKey(model), mDataFetcher);
    }

    @Override
    public boolean handles(@NonNull String s) {
        // Only the prefix is checked; a malformed remainder surfaces later as an exception in
        // buildLoadData or the fetcher constructor.
        if(s.startsWith(PDF_URI_PREFFIX))return true;
        return false;
    }

    protected static class GlidePdfServiceDataFetcher implements DataFetcher<PdfServiceBitmapInputStream> {
        final PdfServiceConnector mPdfServiceConnector;
        final String[] mUriParts;
        final String mServiceId;
        final String mIssueDirName;
        final int mIssueId;
        final int mRawPageIdx;
        final boolean mRenderSpecFit;
        final boolean mRenderFullPage;
        final boolean mSelectPageHint;
        final int mRenderPageWidth;
        final int mRenderPageHeight;
        final int mLeft;
        final int mTop;
        final int mRight;
        final int mBottom;
        /**
         * Written on the Glide thread for a cache hit or on the connector's thread after a render,
         * and read in cleanup; volatile makes the latest write visible across those threads.
         */
        volatile PdfServiceBitmapInputStream mDataStream;
        /**
         * Set by cancel and checked only once, before setup, so a render that has already started
         * is not interrupted.
         */
        volatile boolean mCancelOption = false;

        GlidePdfServiceDataFetcher(PdfServiceConnector pdfServiceConnector, String[] uriParts) {
            mPdfServiceConnector = pdfServiceConnector;
            mUriParts = uriParts;
            mIssueDirName = mUriParts[PDF_DIR_NAME];
            // For "123.preview.zip" the 12-character suffix is cut, giving issue id 123, while
            // mIssueDirName keeps the suffix for locating the directory on disk.
            if(mIssueDirName.endsWith(".preview.zip")) {
                final String idx = uriParts[PDF_DIR_NAME];
                mIssueId = Integer.parseInt(idx.substring(0, idx.length() - 12)); // 12 == ".preview.zip".length();
            }else{
                mIssueId = Integer.parseInt(uriParts[PDF_DIR_NAME]);
            }
            mServiceId = mUriParts[PDF_SERVICE_ID];
            mRawPageIdx = Integer.parseInt(mUriParts[PDF_RAW_PAGE_IDX]);
            // The render spec is "mode:width:height"; any mode other than "fit", such as "abs",
            // leaves mRenderSpecFit false, and missing or non-numeric fields throw here.
            final String[] renderSpec = mUriParts[PDF_RENDER_SPEC].split(":");
            mRenderSpecFit = renderSpec[0].equals(PDF_URI_RENDER_SPEC_FIT);
            mRenderPageWidth = Integer.parseInt(renderSpec[1]);
            mRenderPageHeight = Integer.parseInt(renderSpec[2]);
            final String[] tileSpec = mUriParts[PDF_TILE_SPEC].split(":");
            // "full" spans the whole render with inclusive corners, so 800x600 gives 0,0 to
            // 799,599; any other tile spec is read as "left:top:right:bottom".
            if(tileSpec[0].equals(PDF_URI_TILE_SPEC_FULL)){
                mRenderFullPage=true;
                mLeft = mTop = 0;
                mRight = mRenderPageWidth - 1;
                mBottom = mRenderPageHeight - 1;
            }else{
                mRenderFullPage=false;
                mLeft=Integer.parseInt(tileSpec[0]);
                mTop=Integer.parseInt(tileSpec[1]);
                mRight=Integer.parseInt(tileSpec[2]);
                mBottom=Integer.parseInt(tileSpec[3]);
            }
            // The select-page hint passed to render is true only for partial tiles.
            mSelectPageHint = !mRenderFullPage;
        }

        @Override
        public void cancel() {
            mCancelOption = true;
        }

        @Override
        public void cleanup() {
            // Stays null when loadData failed before obtaining a stream or was never called.
            if(mDataStream != null) mDataStream.close();
        }

        @NonNull
        @Override
        public Class<PdfServiceBitmapInputStream> getDataClass() {
            return PdfServiceBitmapInputStream.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            return DataSource.LOCAL;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull final DataCallback<? super PdfServiceBitmapInputStream> callback) {
            final File issueDir = new File(App.get().getStoragePolicy().getBaseDownloadsDir(), mIssueDirName);

            // Fails without contacting the service when the issue directory is absent from the
            // downloads directory.
            if(!issueDir.exists()){
                callback.onLoadFailed(new IllegalStateException("Not found issueDir for: "+Arrays.toString(mUriParts)));
                return;
            }
            final PdfTileDiskCache tileDiskCache = PdfTileDiskCache.getInstance(issueDir);

            // Landscape renders count with double width
            final int renderPageWidth = (mRenderPageWidth >= mRenderPageHeight) ? (mRenderPageWidth << 1) : mRenderPageWidth;
            // The cache shortcut needs a tile at the origin whose effective width fits the
            // thumbnail limit; with a limit of 400, a 300x200 landscape request counts as 600 and
            // goes to the service, while 300x400 portrait counts as 300 and may be read from
            // cache.
            if(mLeft == 0 && mTop == 0 && mPdfSinglePageThumbMinPixelWidth >= renderPageWidth){ // A non-tiled size....
                if(tileDiskCache.hasTile(mRawPageIdx)) { // Exists, get it out !!
                    mDataStream = new PdfServiceBitmapInputStream(tileDiskCache.getTileFile(mRawPageIdx));
                    callback.onDataReady(mDataStream);
                    return;
                }
            }
            // Each path through this command reports to the callback, either with the rendered
            // stream or with a failure wrapped around errStr.
            final Runnable setDataSourceCommand = new Runnable() {
                @Override
                public void run() {
                    // errStr holds the latest description, first of this fetcher and then of the
                    // stream, so the wrapped exception shows how far the load got.
                    String errStr = GlidePdfServiceDataFetcher.this.toString();
                    try {
                        if(mCancelOption){
                            callback.onLoadFailed(new IllegalStateException("Cancelled"));
                            return;
                        }
                        final String setupHandle = mPdfServiceConnector.setup(issueDir.getAbsolutePath(), mIssueId, null, false);
                        if(mRawPageIdx == PDF_ALL_THUMBS_PAGE_IDX){
                            mPdfServiceConnector.renderAllThumbsToCache(setupHandle, mRenderPageWidth, mRenderPageHeight);
                            // After filling the cache no single bitmap exists, so this throw is
                            // caught below and reported to Glide as a load failure.
                            throw new IllegalAccessException("NoData");
                        }
                        final long startTimStamp = System.currentTimeMillis();
                        mDataStream = mPdfServiceConnector.render(setupHandle, mRawPageIdx, mSelectPageHint, mRenderPageWidth, mRenderPageHeight, mLeft, mTop, mRight, mBottom);
                        errStr = mDataStream.toString();
                        // Blocks this thread until the service has produced the bitmap, so
                        // onDataReady receives a filled stream.
                        mDataStream.waitForData();
                        errStr = mDataStream.toString();
                        callback.onDataReady(mDataStream);
                        final long endTimStamp = System.currentTimeMillis();
                    }catch(Exception exex){
                        exex = new Exception(errStr, exex);
                        callback.onLoadFailed(exex);
                    }
                }
            };

            mPdfServiceConnector.runWhenConnected(setDataSourceCommand);
        }

        @Override
        public String toString() {
            return "GlidePdfServiceDataFetcher{" +
                    "mPdfServiceConnector=" + mPdfServiceConnector +
                    ", mUriParts=" + Arrays.toString(mUriParts) +
                    ", mServiceId='" + mServiceId + '\'' +
                    ", mIssueId=" + mIssueId +
                    ", mRawPageIdx=" + mRawPageIdx +
                    ", mRenderSpecFit=" + mRenderSpecFit +
                    ", mRenderFullPage=" + mRenderFullPage +
                    ", mSelectPageHint=" + mSelectPageHint +
                    ", mRenderPageWidth=" + mRenderPageWidth +
                    ", mRenderPageHeight=" + mRenderPageHeight +
                    ", mLeft=" + mLeft +
                    ", mTop=" + mTop +
                    ", mRight=" + mRight +
                    ", mBottom=" + mBottom +
                    '}';
        }
    }
}
