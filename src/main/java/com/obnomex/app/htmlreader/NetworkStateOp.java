/*
 * Tells one visible page whether the app is online by calling the page's online flag setter. It
 * chooses offline only when the adapter's last read network is NONE. The value is read when the op
 * runs, not when it is queued, and errors are swallowed.
 */
package com.obnomex.app.htmlreader;

import android.webkit.WebView;

import com.obnomex.html.WebViewBasePagerAdapter;
import com.obnomex.p4p.policies.network.NetworkPolicy;

class NetworkStateOp extends WebViewBasePagerAdapter.ViewOp {
    final BaseHtmlPagerAdapter owner;

    NetworkStateOp(BaseHtmlPagerAdapter owner) {
        owner.super();
        this.owner = owner;
    }

    @Override
    public void doFor(WebViewBasePagerAdapter.VisibleView v, boolean backward) {
        try {
            //JS call to enable online editor's mode
            final WebView webView = owner.findWebView(v);

            if (owner.mNetwork == NetworkPolicy.NETWORK.NONE) {
                webView.loadUrl("javascript:"+BaseHtmlPagerAdapter.SET_OFFLINE_JS);
            } else {
                webView.loadUrl("javascript:"+BaseHtmlPagerAdapter.SET_ONLINE_JS);
            }
        } catch (Throwable err) {
        }
    }
}
