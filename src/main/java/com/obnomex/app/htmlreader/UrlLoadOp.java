/*
 * Loads a ready-made URL into one visible page's WebView; the adapter uses it for javascript: URLs
 * of audio state. Views without a WebView are skipped.
 */
package com.obnomex.app.htmlreader;

import android.webkit.WebView;

import com.obnomex.html.WebViewBasePagerAdapter;

class UrlLoadOp extends WebViewBasePagerAdapter.ViewOp {
    final BaseHtmlPagerAdapter owner;
    final String url;

    UrlLoadOp(BaseHtmlPagerAdapter owner, String url) {
        owner.super();
        this.owner = owner;
        this.url = url;
    }

    @Override
    public void doFor(WebViewBasePagerAdapter.VisibleView v, boolean backward) {
        final WebView webView = owner.findWebView(v);
        if (webView != null)
            webView.loadUrl(url);
    }
}
