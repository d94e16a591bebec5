/*
 * Re-runs the author follow-state script on one visible page. It looks up that page's content item
 * by index, asks the owning adapter for the script, and loads it as a javascript: URL only when it
 * is non-empty. Any failure is swallowed.
 */
package com.obnomex.app.htmlreader;

import android.webkit.WebView;

import com.obnomex.app.htmlreader.model.FAZHtmlInhaltItem;
import com.obnomex.html.WebViewBasePagerAdapter;

class AuthorsRefreshOp extends WebViewBasePagerAdapter.ViewOp {
    final BaseHtmlPagerAdapter owner;

    AuthorsRefreshOp(BaseHtmlPagerAdapter owner) {
        // owner.super() builds this ViewOp as an inner instance bound to the given adapter.
        owner.super();
        this.owner = owner;
    }

    @Override
    public void doFor(WebViewBasePagerAdapter.VisibleView v, boolean backward) {
        try {
            final WebView webView = owner.findWebView(v);

            final int pageIdx = v.getPageIdx();
            final FAZHtmlInhaltItem inhalt = owner.getItems().get(pageIdx);

            final String js = owner.updateAuthorsJS(inhalt);
            if (js != null && js.length() > 0) {
                webView.loadUrl("javascript:" + js);
            }

        } catch (Throwable err) {
        }
    }
}
