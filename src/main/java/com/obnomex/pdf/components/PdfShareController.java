/*
 * Shares PDF pages or bitmaps through Android share intents. sharePage names one cache file for
 * each page and shows a blocking progress tied to a SendPageRequest. It then asks the tile manager
 * to render each page as a JPEG into its file. The request counts finished renders, and after the
 * last one it opens a chooser on the UI thread with FileProvider content URIs for the files. A
 * cancel flag set through the request stops the chooser from opening. Bitmaps go straight to
 * ShareUtil.shareImage.
 */
package com.obnomex.pdf.components;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;

import androidx.core.content.FileProvider;

import com.obnomex.p4p.core.App;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTileFileListener;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.util.ShareUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Controller for managing PDF share intents
 *
 */
public class PdfShareController {

	private PdfReaderActivity mPdfActivity;
	/**
	 * Pixel sizes read as integer resources and used as render targets; the double width applies
	 * to pages that are not single pages.
	 */
	protected int mSharePageImgWidth, mSharePageImgDoubleWidth, mSharePageImgHeight;

	public PdfShareController(PdfReaderActivity pdfActivity)
	{
		mPdfActivity = pdfActivity;
		mSharePageImgWidth = mPdfActivity.getResources().getInteger(R.integer.pdfSharePageImgWidthPx); 
		mSharePageImgDoubleWidth = mPdfActivity.getResources().getInteger(R.integer.pdfSharePageImgDoubleWidthPx); 
		mSharePageImgHeight = mPdfActivity.getResources().getInteger(R.integer.pdfSharePageImgHeightPx); 
	}
	
	/**
	 * Create sharing intent
	 *
	 */
	protected Intent createShareIntent(File[] files) {

		final Intent i;
		// Two or more files use SEND_MULTIPLE with a URI list; one file uses SEND with a single
		// stream; zero files give SEND with no stream.
		if (files.length > 1)
			i = new Intent(Intent.ACTION_SEND_MULTIPLE);
		else
			i = new Intent(Intent.ACTION_SEND);
		i.setType("text/html");

		//-- Show preferred message in a subject field
		i.putExtra(Intent.EXTRA_SUBJECT, getSubject());

		//-- Show (if configured) text before sending the file(s)
		String strBody = getBody();
		if(strBody != null)
		{
			i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(strBody));
		}
		//-- Add files now!
		if(files.length > 1)
		{
			ArrayList<Uri> fileUris = new ArrayList<>();
			for(int j=0; j<files.length; j++)
				fileUris.add(FileProvider.getUriForFile(mPdfActivity.getApplicationContext(), mPdfActivity.getPackageName() + ".fileprovider", files[j]));

			i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
		}
		else if(files.length > 0)
			i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mPdfActivity.getApplicationContext(), mPdfActivity.getPackageName() + ".fileprovider", files[0]));

		return i;
	}
	
	protected String getBody() {
		
		// Null means no EXTRA_TEXT is added; an override can return HTML, which createShareIntent
		// converts with Html.fromHtml.
		return null;
	}
	
	protected String getSubject() {

		// The app name is substituted into the subject format string.
		return String.format(mPdfActivity.getString(R.string.pdf_share_page_email_subject), mPdfActivity.getString(R.string.app_name));
	}
	
	/**
	 * Creates a {@link PdfShareController.SendPageRequest} for opening the sharing intent upon completion.
	 */
	public boolean sharePage(int[] i_allPagesIdx) {
		
		// Returns false, doing nothing, when no indices are given or the activity reference is
		// null.
		if (i_allPagesIdx != null && mPdfActivity != null) {
			
	        File filesDir = App.get().getStoragePolicy().getSharedFilesCacheDir();
	        
	        File[] files = new File[i_allPagesIdx.length];
	        
	        for (int i=0; i<files.length; i++) {
	        
		        // Each file name depends only on its page index, formatted as a string into the
		        // name resource.
		        files[i] = new File( filesDir, String.format(mPdfActivity.getString(R.string.pdf_share_document_name), i_allPagesIdx[i]+"") );
	        }
	        SendPageRequest rq = new SendPageRequest(files);

	        // show blocking progress
	        // actual sharing msg is created when <code>SendPageRequest</code> is done
	        mPdfActivity.showBlockingProgress(R.string.pdf_generating_page_to_share, rq);
	        
	        for (int i=0; i<files.length;i++) {
	        	
		        PdfRawPage p = PdfReaderActivity.get().getAllPdfRawPages()[i_allPagesIdx[i]];
	
		        // Single pages render at the single width and other pages at the double width, all
		        // at one height; rq receives one callback for each file.
		        mPdfActivity.getTileManager().requestRenderToFile(i_allPagesIdx[i], p.isSinglePage() ? mSharePageImgWidth : mSharePageImgDoubleWidth, mSharePageImgHeight, files[i], 
		        		Bitmap.CompressFormat.JPEG, ShareUtil.IMG_COMPRESSION_LVL, rq);	        	
	        }
	        
	        return true;
		}
		return false;		
	}

	public class SendPageRequest implements PdfTileFileListener, Runnable, DialogInterface.OnCancelListener {
		
		/**
		 * Starts at the file count and drops by one for each rendered file; the chooser opens when
		 * it reaches 0.
		 */
		int pendingCount;
		File[] files;
		boolean cancelled = false;
		
		public SendPageRequest(File[] f) {
		
			files = f;
			pendingCount = f.length;
		}

		@Override
		public void onCancel(DialogInterface dialog) {

			cancelled = true;
		}

		@Override
		public void onPdfTileFileReady(File f, int w, int h) {

			// After cancellation the count is not decremented, so run is never scheduled; the file
			// is only marked for deletion at VM exit.
			if (cancelled) {
				f.deleteOnExit();
				return;
			}
			
			//-- Try to open sharing intent when rendering is done!
			pendingCount--;
			// Posted to the UI thread because run hides the progress, starts an activity and may
			// show a dialog.
			if (pendingCount == 0)
				mPdfActivity.runOnUiThread(this);
		}

		@Override
		public void run() {

			mPdfActivity.hideBlockingProgress();
			try {
				if (!cancelled) {
				    final Intent i = createShareIntent(files);
				    try {
				        mPdfActivity.startActivity(Intent.createChooser(i, mPdfActivity.getString(R.string.share_mail_choose_app)));
				    } catch (ActivityNotFoundException e) {
	                    // Reached when no app can handle the chooser; the dialog is skipped while
	                    // the activity is finishing.
	                    AlertDialog.Builder b = new AlertDialog.Builder(mPdfActivity);
	                    b.setMessage(R.string.NoEmail);
	                    b.setPositiveButton(R.string.OK, null);
	                    Dialog d = b.create();
	                    if(!mPdfActivity.isFinishing())
	                        d.show();        
				    }        
				}
				
				//-- Delete files
			    for (int i=0; i<files.length; i++)
			    	files[i].deleteOnExit();
			}
			catch (Throwable e) {
				
				// Any failure here is only printed, so the share simply does not happen.
				e.printStackTrace();
			}
		}
	}

	public void shareBitmap(Bitmap i_bitmap, String i_fileType) {
		// The MIME type comes from the caller; the cut-out controller passes "image/png".
		ShareUtil.shareImage(PdfReaderActivity.get(), i_bitmap, i_fileType, R.string.pdf_share_choose_app);
	}
}
