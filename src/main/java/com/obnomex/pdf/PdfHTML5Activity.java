/*
 * Opens a local HTML5 box in a full-screen WebView. showHtml5Box passes the box's index file as a
 * file URI, onCreate keeps that URI and the folder prefix before its last segment, and onStart
 * configures the WebView and loads the page. Links under that prefix open inside the view, other
 * links go to an outside viewer, and a load error shows a dialog that closes the activity.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.ui.P4PWebViewClient;
import com.obnomex.p4plib.R;

public class PdfHTML5Activity extends PdfReaderBaseActivity{

    public static final String TAG = "PdfHTML5Activity";
    public static final String EXTRA_URI="EXTRA_URI";


    /**
     * Returns false when no HTML5 activity class is configured or an error occurs, and true once
     * the activity is started.
     */
    public static boolean showHtml5Box(Activity activity, PdfMedia.PdfHtml5 h5box, PdfMedia media) {
        try{
            if(PdfReader.get().mHTML5ActivityClass==null)return false;

            Uri uri = Uri.fromFile(h5box.getIndexHtmlFile());
            if (uri == null)return false;
            Intent intent = new Intent(activity, PdfReader.get().mHTML5ActivityClass);
            intent.putExtra(PdfHTML5Activity.EXTRA_URI, uri.toString());


            activity.startActivity(intent);
            return true;

        }catch (Throwable t){
            Log.e(TAG, "Error launching article", t);
            return false;
        }
    }


    private WebView wv;
    private ProgressBar loadingProgressBar;
    /**
     * Logs page console output with its source and line.
     */
    WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onConsoleMessage(String message, int line, String sourceID) {
            Log.i(TAG, sourceID + "/line:" + line + "/msg: " + message);
        }
    };

    private String mUrl = null;
    /**
     * The URL up to the index file's name; it stays empty if parsing fails, and then every link
     * starts with it and opens in the WebView.
     */
    private String mCommonPreffix="";

    private WebViewClient client = new P4PWebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            loadingProgressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap faviconBit) {
            loadingProgressBar.setVisibility(View.VISIBLE);
        }


        // Both OK and cancel close the activity; touches outside the dialog are ignored, though
        // the back key still cancels it.
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            AlertDialog.Builder alert = new AlertDialog.Builder(PdfHTML5Activity.this);
            String errorMessage = (description == null) ? getString(R.string.unknown_browser_error) : description;
            alert.setMessage(getString(R.string.browser_error, errorMessage));
            alert.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    closeActivity(null);
                }
            });
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    closeActivity(null);
                }
            });
            Dialog d = alert.create();
            d.setCanceledOnTouchOutside(false);
            d.show();
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if(url.startsWith(mCommonPreffix))return false;

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "No activity to view " + url, e);
            }
            return true;
        }


    };

    public void closeActivity(View v) {
        finish();
    }

    @Override
    public void onBackPressed() {
        closeActivity(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            mUrl = getIntent().getStringExtra(EXTRA_URI);
        } catch (Throwable t) {
        }

        try{
            Uri uri = Uri.parse(mUrl);
            // Cuts at the last occurrence of the final segment; a null URL or segment throws and
            // is ignored, which leaves the prefix empty.
            mCommonPreffix = mUrl.substring(0, mUrl.lastIndexOf(uri.getLastPathSegment()));
        }catch (Throwable t){};

        // Finishes before any layout is inflated.
        if (mUrl == null) {
            finish();
            return;
        }


        setContentView(R.layout.pdf_html5_activity);
        wv = ((WebView) findViewById(R.id.webView));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * The settings and the load are repeated on every start, so returning to the activity reloads
     * the page. The later zoom calls override the earlier ones, which leaves built-in zoom on with
     * its on-screen controls hidden.
     */
    @Override
    protected void onStart() {
        super.onStart();
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        wv.getSettings().setBuiltInZoomControls(false);
        wv.getSettings().setSupportZoom(false);
        wv.getSettings().setAllowFileAccess(true);

        wv.setWebViewClient(client);

        wv.setWebChromeClient(webChromeClient);

        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setDisplayZoomControls(false);

        loadingProgressBar = ((ProgressBar) findViewById(R.id.webViewProgressBar));

        wv.loadUrl(mUrl);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Blanks the view and clears its cache while it is hidden; false keeps the disk files.
        wv.clearView();
        wv.clearCache(false);
    }

}
