/*
 * Forwards the WebView's client-certificate, request-interception and URL-loading callbacks to
 * userWebViewClient, which is inherited from IOLWebView.IOLWebViewClientBase. Each override passes
 * its arguments on unchanged. When no user client is set, interception returns null and URL
 * loading returns false.
 */
package de.daltalix.lib.iomb

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import androidx.annotation.RequiresApi

class IOLWebViewClientV24(context: Context?) : IOLWebView.IOLWebViewClientBase(context) {

    @SuppressLint("NewApi")
    override fun onReceivedClientCertRequest(view: WebView, request: ClientCertRequest) {
        userWebViewClient?.onReceivedClientCertRequest(view, request)
    }

    @RequiresApi(21)
    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        return userWebViewClient?.shouldInterceptRequest(view, request)
    }

    override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
        return userWebViewClient?.shouldInterceptRequest(view, url)
    }

    @RequiresApi(24)
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // Falling back to false when no user client is set leaves the WebView to load the URL
        // itself.
        return userWebViewClient?.shouldOverrideUrlLoading(view, request) ?: false
    }

    /**
     * String-URL overload, with the same null-to-false fallback as the request-based overload
     * above.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return userWebViewClient?.shouldOverrideUrlLoading(view, url) ?: false
    }

}
