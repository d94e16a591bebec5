/*
 * Reloads one visible page after a text size change. It clears its WebView's in-memory cache, then
 * has the adapter reload the view, so the stylesheet is fetched again with the new font-size rule.
 * Failures are swallowed.
 */
package com.obnomex.app.htmlreader;

import android.webkit.WebView;

import com.obnomex.html.WebViewBasePagerAdapter;

class ContentReloadOp extends WebViewBasePagerAdapter.ViewOp {
    final BaseHtmlPagerAdapter owner;

    ContentReloadOp(BaseHtmlPagerAdapter owner) {
        owner.super();
        this.owner = owner;
    }

    @Override
    public void doFor(WebViewBasePagerAdapter.VisibleView v, boolean backward) {
        try {
            final WebView webView = owner.findWebView(v);
            webView.clearCache(false);
            owner.loadContentToView(v.getView(), v.getPageIdx()); //also reloading font-size lvl / css will be applied again - for visible
        } catch (Throwable err) {
        }
    }
}
