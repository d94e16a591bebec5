/*
 * Opens web links in a WebView screen and hands other URI schemes to the system.
 * attachAsLinkHandler routes an existing WebView's link clicks into open(), which starts this
 * activity with the URL and title extras for http(s), or an ACTION_VIEW intent otherwise. onCreate
 * reads those extras, loads the URL and keeps later http(s) navigation inside its own WebView. The
 * WebView is saved and restored with the instance state and destroyed with the activity.
 */
package com.obnomex.p4p.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.obnomex.p4p.ui.P4PWebViewClient;

/**
 * Simple in-app browser: shows one web page and follows its http(s) links in place. Other
 * schemes (mailto:, tel:, market:...) go to the system.
 */
public class InappBrowserActivity extends AppCompatActivity {

    public static final String EXTRA_URL = "inappBrowserUrl";
    public static final String EXTRA_TITLE = "inappBrowserTitle";

    protected WebView mWebView;

    /**
     * Makes the links clicked in webView open in this browser activity.
     *
     * @param title           title of the browser screen; null shows the page title
     * @param handleDeeplinks true lets the deeplink policy and handlers (P4PWebViewClient) take a
     *                        link first
     */
    public static void attachAsLinkHandler(WebView webView, final String title, final boolean handleDeeplinks) {
        if (webView == null) return;
        // Replaces any client already set on webView; every non-null link click is consumed here,
        // so the original page itself never navigates.
        webView.setWebViewClient(new P4PWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null) return false;
                // With deeplinks on, the P4PWebViewClient policy gets the link first; only if it
                // declines does the link go to this browser or the system.
                if (handleDeeplinks && super.shouldOverrideUrlLoading(view, url)) {
                    return true;
                }
                open(view.getContext(), url, title);
                return true;
            }
        });
    }

    public static void open(Context ctx, String url, String title) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        Intent intent;
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            intent = new Intent(ctx, InappBrowserActivity.class);
            intent.putExtra(EXTRA_URL, url);
            intent.putExtra(EXTRA_TITLE, title);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        // Starting an activity from a non-activity context, such as the application context, needs
        // FLAG_ACTIVITY_NEW_TASK or Android rejects the start.
        if (!(ctx instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            ctx.startActivity(intent);
        } catch (Throwable t) {
            App.logf("InappBrowser", "cannot open " + url, t);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String title = getIntent().getStringExtra(EXTRA_TITLE);
        // A given title stays fixed; onReceivedTitle only applies page titles when this extra was
        // null.
        if (title != null) setTitle(title);

        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null) return false;
                String scheme = Uri.parse(url).getScheme();
                // Returning false lets the WebView load http(s) itself, so navigation stays in
                // this screen and its back history builds up.
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    return false;
                }
                // Other schemes leave the browser through open(), which sends them to ACTION_VIEW;
                // the title is null because no new browser screen starts.
                open(InappBrowserActivity.this, url, null);
                return true;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                if (title == null && pageTitle != null) setTitle(pageTitle);
            }
        });
        setContentView(mWebView);

        // After recreation the saved history and page come back from the bundle instead of
        // reloading the extra's URL.
        if (savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
        } else {
            String url = getIntent().getStringExtra(EXTRA_URL);
            if (url != null) {
                mWebView.loadUrl(url);
            } else {
                // Without a URL there is nothing to show, so the screen closes at once.
                finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The null check covers calls after onDestroy has cleared mWebView.
        if (mWebView != null) mWebView.saveState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and only leaves the activity when there is none.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            // destroy() releases the WebView; the field is nulled so the null checks in
            // onSaveInstanceState and onBackPressed skip it afterwards.
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }
}
