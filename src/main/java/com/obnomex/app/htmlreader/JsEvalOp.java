/*
 * Runs a fixed JavaScript string in one visible page's WebView as a javascript: URL. The adapter
 * queues it for external content changes, and failures are ignored.
 */
package com.obnomex.app.htmlreader;

import android.webkit.WebView;

import com.obnomex.html.WebViewBasePagerAdapter;

class JsEvalOp extends WebViewBasePagerAdapter.ViewOp {
    final BaseHtmlPagerAdapter owner;
    final String js;

    JsEvalOp(BaseHtmlPagerAdapter owner, String js) {
        owner.super();
        this.owner = owner;
        this.js = js;
    }

    @Override
    public void doFor(WebViewBasePagerAdapter.VisibleView v, boolean backward) {
        try {
            final WebView webView = owner.findWebView(v);
            webView.loadUrl("javascript:" + js);
        } catch (Throwable err) {
        }
    }
}
