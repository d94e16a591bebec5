/*
 * Renders one PDF page to an image file in a background IntentService and announces the outcome
 * through cross-process events. renderPage packs the document directory, output path, page index
 * and target size into an intent. onHandleIntent passes them to processRenderPageAction, which
 * opens the document through loadPdfLib, fits the page into the requested box, renders it into a
 * bitmap and compresses it as JPEG at quality 80 into the output file. Success posts
 * EV_PAGE_RENDERED; a false result or an exception posts EV_PAGE_RENDER_FAILED. Both events carry
 * the output path. The opened engine is kept between intents and reused when the same directory is
 * asked for again.
 */
package com.obnomex.pdf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;

import com.obnomex.events.EV;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.pdf.engine.PdfRawPage;

import java.io.File;
import java.io.FileOutputStream;

public class PdfPageRenderService extends IntentService {
	public static final boolean DBG = false;
	public static final String TAG = "PdfPageRenderService";
	public static final String ACTION_RENDER_PAGE = "com.obnomex.pdfPageRenderService.RENDER_PAGE";
	public static final String EV_PAGE_RENDERED = "com.obnomex.pdfPageRenderService.RENDER_SUCCESS";
	public static final String EV_PAGE_RENDER_FAILED = "com.obnomex.pdfPageRenderService.RENDER_FAILED";
	public static final String ZIP_DIR_PATH_KEY = "dirPath";
	public static final String COVER_FILE_PATH_KEY = "coverFile";
	public static final String IMAGE_WIDTH_KEY = "imageWidth";
	public static final String IMAGE_HEIGHT_KEY = "imageHeight";
	public static final String RAW_PAGE_INDEX = "rawPageIndex";

	/**
	 * Cached engine shared by successive intents. It is closed when another directory is requested
	 * and again in onDestroy.
	 */
	protected PdfLib mPdfLib = null;
	protected Bitmap.CompressFormat mFileFormat = Bitmap.CompressFormat.JPEG;
	protected int mFileQuality = 80;


	public PdfPageRenderService() {
		super("PageRenderService");
	}

	/**
	 * Returns true at once when the cached engine already points at this absolute path. Otherwise
	 * it closes the old engine and loads a new PDFCore capped at
	 * PdfReader.MAX_MEM_PER_NATIVE_PDF_MB. Any Throwable while loading yields false.
	 */
	private boolean loadPdfLib(File extractedDir) {
		if (!extractedDir.exists()) {
			return false;
		}
		if (mPdfLib != null && mPdfLib.getPdfFilePath().equals(extractedDir.getAbsolutePath())) {
			return true;
		}
		else {
			if (mPdfLib != null) {
				mPdfLib.getPdfFilePath();
				try {
					// Errors while closing the old document are swallowed, so opening the new one
					// still goes ahead.
					mPdfLib.closeFile(false);
				}
				catch (Throwable t) {
				}
			}
		}
		try {
			mPdfLib = new PDFCore(extractedDir.getAbsolutePath(), PdfReader.MAX_MEM_PER_NATIVE_PDF_MB);
			boolean res = mPdfLib.load();
			return res == true;
		}
		catch (Throwable e) {
		}
		return false;
	}

	/**
	 * Rejects with false when the directory path is empty or missing, the output path is empty, or
	 * the page index is negative or past the page count. It also rejects when both sizes are
	 * negative.
	 */
	private boolean processRenderPageAction(Bundle extras) {
		String dirPath = extras.getString(ZIP_DIR_PATH_KEY, "");
		String coverFilePath = extras.getString(COVER_FILE_PATH_KEY, "");
		File extractedDir = dirPath.isEmpty() ? null : new File(dirPath);
		File coverFile = coverFilePath.isEmpty() ? null : new File(coverFilePath);
		if (extractedDir == null || !extractedDir.exists()) {
			return false;
		}
		if (coverFile == null) {
			return false;
		}

		int pageIndex = extras.getInt(RAW_PAGE_INDEX, -1);
		if (pageIndex < 0) {
			return false;
		}

		// a negative size means the dimension is not specified
		int imageWidth = extras.getInt(IMAGE_WIDTH_KEY, -1);
		int imageHeight = extras.getInt(IMAGE_HEIGHT_KEY, -1);
		// Only the case where both sizes are negative is rejected here. A size of 0 passes this
		// check but matches none of the fit branches below.
		if (imageWidth < 0 && imageHeight < 0) {
			return false;
		}
		if (!loadPdfLib(extractedDir)) {
			return false;
		}
		else if (pageIndex >= mPdfLib.getPageCount()) {
			return false;
		}
		PdfRawPage p = mPdfLib.getPage(pageIndex);
		Rect pageRect = new Rect();
		if (imageWidth < 0 && imageHeight > 0) {
			p.fitToHeight(imageHeight);
		}
		else if (imageWidth > 0 && imageHeight < 0) {
			p.fitToWidth(imageWidth);
		}
		else if (imageWidth > 0 && imageHeight > 0) {
			// With both sizes given, the page is fitted to the height first and refitted to the
			// width if it overflows. For example, with a 600x800 box, if fitToHeight(800) leaves
			// getFitWidth() at 1200, which exceeds 600, the page is refit to width 600.
			p.fitToHeight(imageHeight);
			if (p.getFitWidth() > imageWidth) {
				p.fitToWidth(imageWidth);
			}
		}
		pageRect.set(0, 0, p.getFitWidth(), p.getFitHeight());
		Bitmap bitmap = Bitmap.createBitmap(pageRect.width(), pageRect.height(), Bitmap.Config.ARGB_8888);
		if (bitmap == null) {
			return false;
		}
		boolean success = false;
		FileOutputStream out = null;
		try {
			// Renders the whole fitted page into the bitmap, starting at the origin.
			mPdfLib.render(pageIndex, bitmap, pageRect.width(), pageRect.height(), pageRect.left, pageRect.top, pageRect.width(), pageRect.height());
			out = new FileOutputStream(coverFile);
			success = bitmap.compress(mFileFormat, mFileQuality, out);
		}
		catch (Throwable t) {
		}
		finally {
			// The stream is closed whether or not compress succeeded or threw.
			if (out != null) {
				try {
					out.close();
				}
				catch (Throwable t) {

				}
			}
		}
		return success;
	}

	/**
	 * zipDirName is stored as the directory path. Passing -1 for one dimension leaves it free, so
	 * the page is fitted to the other.
	 */
	public static void renderPage(Context c, String zipDirName, final String coverFilePath, int pageIndex, int imageWidth, int imageHeight) {
		Intent intent = new Intent(c, PdfPageRenderService.class);
		intent.setAction(PdfPageRenderService.ACTION_RENDER_PAGE);

		Bundle extras = new Bundle();
		extras.putString(ZIP_DIR_PATH_KEY, zipDirName);
		extras.putString(COVER_FILE_PATH_KEY, coverFilePath);
		extras.putInt(IMAGE_WIDTH_KEY, imageWidth);
		extras.putInt(IMAGE_HEIGHT_KEY, imageHeight);
		extras.putInt(RAW_PAGE_INDEX, pageIndex);

		intent.putExtras(extras);
		c.startService(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mPdfLib != null) {
			try {
				mPdfLib.closeFile(true);
			}
			catch (Throwable t) {

			}
		}
		// Runs after the engine is closed and ends the whole process that hosts the service, not
		// just the service.
		System.exit(0);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		// Intents with another action, or with no extras, are dropped without posting any event.
		if (intent.getAction().equals(ACTION_RENDER_PAGE) && extras != null) {
			// The output path is read before rendering so that the failure event can still name
			// the file.
			String coverFilePath = extras.getString(COVER_FILE_PATH_KEY, "");
			try {
				boolean success = processRenderPageAction(extras);
				if (success) {
					EV.postMultiProcess(EV_PAGE_RENDERED, coverFilePath);
					return;
				}
			}
			catch (Throwable t) {
			}
			EV.postMultiProcess(EV_PAGE_RENDER_FAILED, coverFilePath);
		}
	}
}
