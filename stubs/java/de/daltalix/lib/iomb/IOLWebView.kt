/*
 * Stand-in for the DaltaLix audience-measurement SDK (de.daltalix.lib.iomb), which no registry serves.
 * Only the members the SDK's own Kotlin files in the tree use. No measurement service is reached.
 */
package de.daltalix.lib.iomb

import android.content.Context
import android.webkit.WebViewClient

class IOLWebView private constructor() {

    /** WebViewClient of the SDK's WebView; the app's own client is kept in userWebViewClient. */
    open class IOLWebViewClientBase(context: Context?) : WebViewClient() {
        var userWebViewClient: WebViewClient? = null
    }
}
