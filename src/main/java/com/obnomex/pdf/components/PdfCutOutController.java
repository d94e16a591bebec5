/*
 * Runs the cut-out (crop) mode of the page that PdfReaderActivity currently shows, together with
 * its floating action menu. The initCut methods start a free-shape or rectangle selection on the
 * current page's PdfView and show the overlay. A menu click then cancels, shares or bookmarks the
 * selection, and every handled item ends by hiding the overlay. initializeInterface must run
 * first, because showing, hiding and checking the menu use the overlay view without a null check.
 * updateAnchorForActionMenu places the menu container below the selection and clamps it to the
 * display.
 */
package com.obnomex.pdf.components;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.ActionMenuView;

import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.engine.PdfViewPageFragment;

public class PdfCutOutController implements ActionMenuView.OnMenuItemClickListener {

	private PdfReaderActivity mPdfActivity;
	private View mOverlayView, mActionMenuViewContainer;
	private ActionMenuView mActionMenuView;

	public PdfCutOutController(PdfReaderActivity pdfActivity) {
		
		mPdfActivity = pdfActivity;
	}
	
	/**
	 * Returns null when the adapter's current fragment is missing or is not a PdfViewPageFragment;
	 * callers treat null as no page to cut.
	 */
	private PdfView getCurrentPdfView() {

		PdfView ret = null;
		if (mPdfActivity.getAdapter().getCurrentPageFragment() != null && mPdfActivity.getAdapter().getCurrentPageFragment() instanceof PdfViewPageFragment)
		{
			ret = ((PdfViewPageFragment)mPdfActivity.getAdapter().getCurrentPageFragment()).getPdfView();
		}
		
		return ret;
	}
	
	public void hideCutMenu(boolean bookmarkSelection) {

		mOverlayView.setVisibility(View.GONE);
	}
	
	public boolean initCutFreeShapeMode() {

		PdfView pdfView = this.getCurrentPdfView();
		// Without a current PdfView, no mode starts, the menu stays hidden and false is returned.
		if (pdfView != null) {
			
			pdfView.initCutFreeMode();
			showCutMenu(true);
			return true;
		}
		
		return false;
	}
	
	public boolean initCutRectMode() {
		
		PdfView pdfView = this.getCurrentPdfView();
		if (pdfView != null) {
			
			pdfView.initCutRectMode();
			showCutMenu(true);
			return true;
		}
		
		return false;
	}

	public void initializeInterface(View overlayView, View actionMenuViewContainer, ActionMenuView actionMenuView) {

		mOverlayView = overlayView;
		mActionMenuViewContainer = actionMenuViewContainer;
		mActionMenuView = actionMenuView;
		// Registering this controller routes the menu's taps to onMenuItemClick.
		if (mActionMenuView != null) {
			mActionMenuView.setOnMenuItemClickListener(this);
		}
		mPdfActivity.getMenuInflater().inflate(R.menu.pdf_cut_menu, mActionMenuView.getMenu());
	}

	public boolean isCutMenuVisible() {
		
		// INVISIBLE and GONE both count as hidden.
		return mOverlayView.getVisibility() == View.VISIBLE ? true : false;
	}
	
	/**
	* @return <code>true</code> if cropping mode is active
	* 		  <code>false</code> if cropping mode is inactive
	*/
    public boolean isCutModeActive() {

        PdfView pdfView = this.getCurrentPdfView();
        if (pdfView != null) {
                
                return pdfView.isCutModeActive();
        }
        
        return false;
    }

	@Override
	public boolean onMenuItemClick(MenuItem item) {

		PdfView pdfView = this.getCurrentPdfView();
		if (item.getItemId() == R.id.pdfCutCloseBtn) {
			if (pdfView != null) {
				pdfView.cancelCutMode();
			}
			hideCutMenu(true);
		}
		else if (item.getItemId() == R.id.pdfCutCopyBtn) {
			if (pdfView != null) {
				
				// The selection is read out as a bitmap before the mode is cancelled, and the
				// share controller then shares it as PNG.
				Bitmap b = pdfView.obtainCutRectBitmap();
				pdfView.cancelCutMode();
				
				mPdfActivity.getShareController().shareBitmap(b, "image/png");
			}
			hideCutMenu(true);
		}
		else if (item.getItemId() == R.id.pdfCutBookmarkBtn) {
			if (pdfView != null) {
				
				Bitmap b = pdfView.obtainCutRectBitmap();
				pdfView.cancelCutMode();
				
				// The bookmark is then saved asynchronously by the bookmark controller's
				// SetBookmarkBitmapTask.
				mPdfActivity.getBookmarkController().setBookmark(pdfView.getRawPage(), b);
			}
			hideCutMenu(true);
		}
		// Every item, including unknown ids, is reported as handled.
		return true;
	}
	
	public void showCutMenu(boolean bookmarkSelection) {

		mOverlayView.setVisibility(View.VISIBLE);
	}

	public void updateAnchorForActionMenu(RectF cursorRect) {


		if (cursorRect != null && this.mActionMenuViewContainer != null) {
			if (mActionMenuViewContainer.getLayoutParams() instanceof FrameLayout.LayoutParams) {

				// Stays at 0,0 when the parent is not a View, so cursorRect's coordinates are then
				// used unchanged.
				int[] offsetOfReferenceRoot = new int[] {0, 0};
				if (mActionMenuViewContainer.getParent() != null
						&& mActionMenuViewContainer.getParent() instanceof View) {
					((View)mActionMenuViewContainer.getParent()).getLocationOnScreen(offsetOfReferenceRoot);
				}

				int cutOverlayActionViewPadding = (int) (mActionMenuViewContainer.getResources().getDimensionPixelSize(R.dimen.pdfOverlayCutModeActionMenuPadding));
				// Subtracting the parent's on-screen position turns cursorRect, taken as screen
				// coordinates, into margins within the parent. For example, centerX 500, parent x
				// 40 and width 200 give 500-40-100 = 360, which centres the menu under the
				// selection.
				int propertyX = (int) cursorRect.centerX()-offsetOfReferenceRoot[0]-mActionMenuViewContainer.getWidth()/2;
				int propertyY = (int) cursorRect.bottom-offsetOfReferenceRoot[1]+cutOverlayActionViewPadding;

				// keep the action menu within the screen
				Display display = mActionMenuViewContainer.getDisplay();
				DisplayMetrics realDisplayMetrics = new DisplayMetrics();
				display.getMetrics(realDisplayMetrics);


				int screenWidth = (int)((realDisplayMetrics.widthPixels)-(offsetOfReferenceRoot[0]));
				int screenHeight = (int)((realDisplayMetrics.heightPixels))-(offsetOfReferenceRoot[1]);
				// The left clamp runs before the right clamp, so the right edge wins when space is
				// short. For example, screen width 1080-40 = 1040, width 200, padding 16 and x 900
				// give 900+200+16 = 1116 > 1040, so x becomes 1040-200-16 = 824.
				if (propertyX-cutOverlayActionViewPadding<0) {
					propertyX = cutOverlayActionViewPadding;
				}
				if (propertyX+mActionMenuViewContainer.getWidth()+cutOverlayActionViewPadding > screenWidth) {
					propertyX = screenWidth-mActionMenuViewContainer.getWidth()-cutOverlayActionViewPadding;
				}

				if (propertyY-cutOverlayActionViewPadding<0) {
					propertyY = cutOverlayActionViewPadding;
				}
				if (propertyY+mActionMenuViewContainer.getHeight()+cutOverlayActionViewPadding > screenHeight) {
					propertyY = screenHeight-mActionMenuViewContainer.getHeight()-cutOverlayActionViewPadding;
				}

				// The margins are written into the existing layout params, and requestLayout makes
				// the new position take effect.
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)mActionMenuViewContainer.getLayoutParams();
				lp.leftMargin = propertyX;
				lp.topMargin = propertyY;
				mActionMenuViewContainer.requestLayout();
			}
		}
	}
}
