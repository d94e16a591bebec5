/*
 * Checks the platform level, gets the PrintManager from the activity and hands it an adapter
 * created by the WebView, so the page currently loaded in it is what gets printed.
 */
package com.obnomex.util.print;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;

/**
 * Prints web content through the Android print framework.
 */
public final class PrintUtils {

	private PrintUtils() {
	}

	public static boolean isPrintingAvailable() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/**
	 * Starts a print job for the page shown in webView.
	 *
	 * @param title the name of the print job
	 */
	public static void printHTMLContent(String title, Activity activity, WebView webView) {
		if (!isPrintingAvailable() || activity == null || webView == null) return;
		PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
		if (printManager == null) return;
		String jobName = title == null || title.length() == 0 ? activity.getTitle().toString() : title;
		PrintDocumentAdapter adapter;
		// The adapter variant that takes a job name exists from Lollipop on; KitKat uses the
		// variant without arguments.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			adapter = webView.createPrintDocumentAdapter(jobName);
		} else {
			adapter = webView.createPrintDocumentAdapter();
		}
		// Default attributes leave paper and layout choices to the system print dialog.
		printManager.print(jobName, adapter, new PrintAttributes.Builder().build());
	}
}
