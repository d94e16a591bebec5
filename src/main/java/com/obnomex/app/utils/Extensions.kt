/*
 * Appends a fixed app suffix to the platform's default WebView user agent.
 */
package com.obnomex.app.utils

import android.webkit.WebSettings
import com.obnomex.p4p.core.App

object Extensions {

    val fazUserAgent: String
        get() = (WebSettings.getDefaultUserAgent(App.get()) + " FAZNETAPPS")

}
