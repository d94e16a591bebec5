/*
 * Holds one page's raw size, the on-screen fit size derived from it and the current zoomed
 * rectangle, and paints the page from tiles supplied by the view's tile manager. fitToWidth or
 * fitToHeight must run before setZoom, because setZoom copies or scales the fit rectangles those
 * calls compute. draw then uses the zoom rectangle for placement and clipping, chooses between a
 * zoom tile, the fit tile and a thumbnail by zoom level, lock and quality, and finally overlays
 * the page's media items and the selected search result. The PDF library is either held directly
 * or looked up from the core by page index.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMediaIcon;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.components.PdfTextSearchController;

import java.util.List;

public class PdfRawPage {
    private static final String TAG = "PdfRawPage";
    // PDF VIEW RESPONSIBILITY
    protected PdfLib mPdfLib = null;
    protected PPDCore mPPDCore;
    protected int mIdx;

    // PDF LAYOUT INFOS
    protected int mRawWidth, mRawHeight;
    /**
     * Both arrays are kept as the same references passed to the assign methods, so later changes
     * by the caller are visible here.
     */
    protected int[] mLogicalPageIdx;
    protected int[] mLogicalPageNo;

    // REAL SCREEN INFOS
    protected int mFitWidth, mFitHeight;
    /**
     * The float fit sizes keep the exact ratio, while the int ones are truncated by integer
     * division.
     */
    protected float mFitWidthF, mFitHeightF;
    protected Rect mFitRect = new Rect();
    protected RectF mFitRectF = new RectF();

    // CURRENT ZOOM INFOS
    protected float mZoom = 1f;
    /**
     * Only when this is set, with high quality and zoom above 1, does draw ask for a large tile
     * sized to the zoom rectangle.
     */
    protected boolean mIsZoomLocked = false;
    protected Rect mZoomRect = new Rect();
    protected RectF mZoomRectF = new RectF();

    protected Paint mTilePaintSmooth = new Paint();
    protected Paint mTilePaintDefault = new Paint();

    protected Paint mMediaPaint = new Paint();

    /**
     * Reused on every draw; after the guard it holds only the visible part of the page, which the
     * tile requests and coverage checks then use.
     */
    protected Rect mCurrClipBounds = new Rect();

    /**
     * Shared by all pages and set up once in the static block below.
     */
    protected static Paint mBlackBoxPaint;

    static {
        mBlackBoxPaint = new Paint();
        mBlackBoxPaint.setColor(Color.GRAY);
        mBlackBoxPaint.setStyle(Paint.Style.FILL);
    }

    public PdfRawPage(int idx, int rawWidth, int rawHeight) {
        mIdx = idx;
        mRawWidth = rawWidth;
        mRawHeight = rawHeight;
        // The default paint draws bitmaps without filtering, while the smooth paint filters them
        // when scaled; draw chooses between them with drawDefault.
        mTilePaintDefault.setAntiAlias(false);
        mTilePaintSmooth.setAntiAlias(false);
        mTilePaintSmooth.setFilterBitmap(true);
    }

    public PdfRawPage(PPDCore ppdCore, int idx, int rawWidth, int rawHeight) {
        mPPDCore = ppdCore;
        mIdx = idx;
        mRawWidth = rawWidth;
        mRawHeight = rawHeight;
        mTilePaintDefault.setAntiAlias(false);
        mTilePaintSmooth.setAntiAlias(false);
        mTilePaintSmooth.setFilterBitmap(true);
    }

    public PdfRawPage(PdfLib pdfLib, int idx, int rawWidth, int rawHeight) {
        mPdfLib = pdfLib;
        mIdx = idx;
        mRawWidth = rawWidth;
        mRawHeight = rawHeight;
        mTilePaintDefault.setAntiAlias(false);
        mTilePaintSmooth.setAntiAlias(false);
        mTilePaintSmooth.setFilterBitmap(true);
    }

    /**
     * Fit rectangles always start at the origin, so the zoom rectangle that setZoom derives from
     * them also starts at the origin.
     */
    private void resetFitRects() {
        mFitRectF.left = 0f;
        mFitRectF.top = 0f;
        mFitRectF.right = mFitWidthF;
        mFitRectF.bottom = mFitHeightF;
        mFitRect.left = 0;
        mFitRect.top = 0;
        mFitRect.right = mFitWidth;
        mFitRect.bottom = mFitHeight;
    }

    public void assingLogicalPageIdx(int[] logicalPageIdx) {
        mLogicalPageIdx = logicalPageIdx;
    }

    public void assingLogicalPageNumber(int[] logicalPageNo) {
        mLogicalPageNo = logicalPageNo;
    }

    /**
     * highQ and dontRerender are passed on to the tile manager, and drawDefault picks the
     * unfiltered paint; nothing is drawn without a tile manager or when the clip misses the page.
     */
    public void draw(Canvas canvas, PdfView pdfView, boolean highQ, boolean dontRerender, boolean drawDefault) {

        final PdfTileManager tm = pdfView.getTilaManager();
        if (tm == null) {
            return;
        }

        // These two tiles are requested before the visibility guard, so the requests are made even
        // for pages outside the clip.
        final PdfTileManager.Tile thumbTile = tm.requestThumbTile(mIdx, pdfView);
        final PdfTileManager.Tile fitTile = tm
                .requestFitPageTile(mIdx, dontRerender, highQ,
                        mFitRect.width(), mFitRect.height(), pdfView);

        canvas.getClipBounds(mCurrClipBounds);
        final Paint tilePaint = (drawDefault) ? mTilePaintDefault : mTilePaintSmooth;

        // GUARD
        if (!mCurrClipBounds.intersect(mZoomRect)) {
            return;
        }

        // is zooming
        if (highQ && mZoom > 1 && mIsZoomLocked) {

            final PdfTileManager.Tile zoomTile = tm
                    .requestLargePageTile(mIdx, dontRerender, highQ,
                            mZoomRect.width(), mZoomRect.height(), mCurrClipBounds, pdfView);

            // When the tile's rendered area contains the visible area it is drawn at its own
            // rectangle; if it does not cover what is required, the fit or thumbnail tile is first
            // stretched over the whole zoom rectangle as background.
            if (zoomTile != null && zoomTile.getRenderedRect().contains(mCurrClipBounds)) {
                if (!zoomTile.coversRequiredRect(mCurrClipBounds)) {
                    // fill the background with the fit tile / tiny tile
                    if (fitTile != null && fitTile.getBitmap() != null) {
                        fitTile.draw(canvas, mZoomRect, tilePaint);
                    } else if (thumbTile != null && thumbTile.getBitmap() != null) {
                        thumbTile.draw(canvas, mZoomRect, tilePaint);
                    }
                }

                zoomTile.draw(canvas, zoomTile.getRenderedRect(), tilePaint);

            } else { // no tile or not covers

                if (zoomTile != null) { // we have a tile, but it doesn't cover!
                    // Re-rendering waits until no manual or automatic scroll is running; the
                    // render rectangle is set to the current visible bounds before the request.
                    if (!pdfView.isViewScrollInProgress()
                            && !pdfView.isAutoScrollInProgress()) {
                        zoomTile.setupRenderRectForRequired(mCurrClipBounds);
                        tm.requestReRender(zoomTile);
                    }
                }

                if (fitTile != null && fitTile.getBitmap() != null) {
                    fitTile.draw(canvas, mZoomRect, tilePaint);
                } else if (thumbTile != null && thumbTile.getBitmap() != null) {
                    thumbTile.draw(canvas, mZoomRect, tilePaint);
                }
            }
        } else if (mZoom > 1) { // zoomed, without a large tile
            if (highQ && fitTile != null && fitTile.getBitmap() != null) {
                fitTile.draw(canvas, mZoomRect, tilePaint);
            } else if (thumbTile != null && thumbTile.getBitmap() != null) {
                thumbTile.draw(canvas, mZoomRect, tilePaint);
            }

        } else if (mZoom == 1) { // fit
            if (fitTile != null && fitTile.getBitmap() != null) {
                // The fit tile is used directly only when its rendered size equals the fit
                // rectangle exactly; otherwise a large tile at fit size for the visible area is
                // tried.
                if (fitTile.getRenderedRect().width() == mFitRect.width() &&
                        fitTile.getRenderedRect().height() == mFitRect.height()) {
                    fitTile.draw(canvas, mFitRect, tilePaint);
                } else { // check for at least rendered rect
                    final PdfTileManager.Tile fitRectTile = tm
                            .requestLargePageTile(mIdx, dontRerender, highQ,
                                    mFitRect.width(), mFitRect.height(), mCurrClipBounds, pdfView);

                    if (fitRectTile != null && fitRectTile.isRendered() &&
                            fitRectTile.getRenderedRect().contains(mCurrClipBounds)) {
                        fitRectTile.draw(canvas, fitRectTile.getRenderedRect(), tilePaint);
                    } else {

                        // draw current bounds
                        if (fitRectTile != null && fitRectTile.getBitmap() != null) {
                            if (!pdfView.isViewScrollInProgress()
                                    && !pdfView.isAutoScrollInProgress()) {
                                fitRectTile.setupRenderRectForRequired(mCurrClipBounds);
                                tm.requestReRender(fitRectTile);
                            }

                        }
                        // Until a matching tile is ready, the existing fit tile is scaled to the
                        // fit rectangle.
                        fitTile.draw(canvas, mFitRect, tilePaint);

                    }
                }

            } else if (thumbTile != null && thumbTile.getBitmap() != null) {
                thumbTile.draw(canvas, mFitRect, tilePaint);

            }
        }

        // DRAW THE MEDIA

        final List<PdfMedia.PdfMediaItem> ml = pdfView.getMediaForPage(mIdx);
        // Each item's rectangle is computed at the zoom rectangle's size and offset by its origin
        // into canvas coordinates.
        if (ml != null) {
            mMediaPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            mMediaPaint.setAntiAlias(true);
            mMediaPaint.setStrokeWidth(0);
            mMediaPaint.setColor(Color.GREEN);
            mMediaPaint.setAlpha(150);
            for (PdfMedia.PdfMediaItem i : ml) {
                RectF mrz = i.getOnPageRect(mZoomRectF.width(), mZoomRectF.height());
                mrz.offset(mZoomRectF.left, mZoomRectF.top);

                i.getOnScreenRect(mrz, mCurrClipBounds);
                PdfMediaIcon icon = PdfMediaManager.get().getPdfMediaIconByType(
                        i.getType(), true);


                // Black boxes are filled gray; other items use their type icon, and when that is
                // missing or its draw returns false a default bitmap goes at the rectangle's
                // top-left corner, except for article items.
                if (i instanceof PdfMedia.PdfBlackBox) {
                    canvas.drawRect(mrz, mBlackBoxPaint);

                } else if (icon == null || !icon.draw(canvas, mrz, mZoom)) {
                    // article items get no default icon
                    if (!(i instanceof PdfMedia.PdfArticleHtml) && !(i instanceof PdfMedia.PdfArticleJson)) {
                        final Bitmap d = PdfMediaManager.get().getDefaultRmIcon(R.drawable.pdf_media_img_default);
                        if (d != null) {
                            canvas.drawBitmap(d, mrz.left, mrz.top, null);
                        }
                    }
                }

                if (i instanceof PdfMedia.PdfGalleryEmbedded) {
                    // register the gallery only once
                    boolean found = false;
                    // The search compares by identity, so each gallery item adds a GalleryRect
                    // only on the first draw that shows it.
                    for (int g = 0; g < pdfView.galleryRects.size(); g++) {
                        if (pdfView.galleryRects.get(g).getMediaItem() == i) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        pdfView.addActiveGalleryRect(new GalleryRect(false, i));
                    }

                }

                pdfView.drawRichMediaRectDecoration(canvas, i, mrz, mZoom);
            }
        }


        // DRAW THE HIGHLIGHTED TEXT FROM SEARCH

        PdfTextSearchController tsc = PdfReaderActivity.get().getTextSearch();
        // The highlight is drawn only on the page that owns the selected result, scaled and offset
        // into the zoom rectangle.
        if (tsc != null && tsc.getSelectedResult() != null) {
            if (tsc.getSelectedResult().getRawPage() == this) {
                tsc.getSelectedResult().draw(canvas,
                        mZoomRectF.width(), mZoomRectF.height(),
                        mZoomRectF.left, mZoomRectF.top);
            }

        }
    }

    /**
     * Keeps the raw aspect ratio: raw 600x800 and height 1000 give width 1000*600/800 = 750;
     * without a raw size the width is two thirds of the height. Returns the int width.
     */
    public int fitToHeight(int height) {
        mFitHeight = height;
        mFitHeightF = height;
        if (mRawWidth > 0 && mRawHeight > 0) {
            mFitWidth = (height * mRawWidth) / mRawHeight;
            mFitWidthF = (mRawWidth * (float) height) / mRawHeight;
        } else {
            mFitWidth = (height * 2) / 3;
            mFitWidthF = (height * 2f) / 3f;
        }

        resetFitRects();
        return mFitWidth;
    }

    /**
     * Raw 600x800 and width 750 give height 750*800/600 = 1000; without a raw size the height is
     * one and a half times the width. Returns the int height.
     */
    public int fitToWidth(int width) {
        mFitWidth = width;
        mFitWidthF = width;

        if (mRawWidth > 0 && mRawHeight > 0) {
            mFitHeight = (width * mRawHeight) / mRawWidth;
            mFitHeightF = (mRawHeight * (float) width) / mRawWidth;
        } else {
            mFitHeight = (width * 3) / 2;
            mFitHeightF = (width * 3f) / 2f;
        }

        resetFitRects();
        return mFitHeight;
    }

    public int getFitHeight() {
        return mFitHeight;
    }

    public float getFitHeightF() {
        return mFitHeightF;
    }

    public Rect getFitRect() {
        return mFitRect;
    }

    public RectF getFitRectF() {
        return mFitRectF;
    }

    public int getFitWidth() {
        return mFitWidth;
    }

    public float getFitWidthF() {
        return mFitWidthF;
    }

    public int getIdx() {
        return mIdx;
    }

    public int[] getLogicalPageIdx() {
        return mLogicalPageIdx;
    }

    public int[] getLogicalPageNumber() {
        return mLogicalPageNo;
    }

    /**
     * With no library given at construction, the core is asked for the library serving this page
     * index.
     */
    public PdfLib getPdfLib() {
        if (mPdfLib == null) {
            return mPPDCore.getPdfLibForPage(mIdx);
        }
        return mPdfLib;
    }

    public int getRawHeight() {
        return mRawHeight;
    }

    public int getRawWidth() {
        return mRawWidth;
    }

    public Rect getZoomRect() {
        return mZoomRect;
    }

    public RectF getZoomRectF() {
        return mZoomRectF;
    }

    public boolean isDoublePage() {
        return !isSinglePage();
    }

    /**
     * Only pages taller than wide count as single: 600x800 is single, while 1200x800 and square
     * pages count as double.
     */
    public boolean isSinglePage() {
        return mRawHeight > mRawWidth;
    }

    public void lockZoom() {
        mIsZoomLocked = true;
    }

    public void resetZoom() {
        setZoom(1f, true);
    }

    /**
     * The lock flag is set whatever the zoom. Zoom at or below 1 becomes exactly 1 and copies the
     * fit rectangles; otherwise they are scaled and the int rectangle floored, e.g. fit 750x1000
     * at zoom 1.5 gives 1125x1500.
     */
    public void setZoom(float zoom, boolean lock) {
        mIsZoomLocked = lock;
        mZoom = zoom;
        if (zoom <= 1) {
            mZoom = 1;

            mZoomRect.set(mFitRect);
            mZoomRectF.set(mFitRectF);
        } else {
            mZoomRectF.left = mFitRectF.left * zoom;
            mZoomRectF.top = mFitRectF.top * zoom;
            mZoomRectF.right = mFitRectF.right * zoom;
            mZoomRectF.bottom = mFitRectF.bottom * zoom;
            mZoomRect.left = (int) Math.floor(mZoomRectF.left);
            mZoomRect.top = (int) Math.floor(mZoomRectF.top);
            mZoomRect.right = (int) Math.floor(mZoomRectF.right);
            mZoomRect.bottom = (int) Math.floor(mZoomRectF.bottom);
        }
    }

}
