package de.daltalix.lib.iomb

import android.webkit.WebView

import de.daltalix.lib.iomb.measurements.Measurement

/**
 * Allows the setup of integrated hybrid measurements for an IOMb measurement.
 *
 * @suppress
 */
class IOMBHybridBridge internal constructor() :
    HybridBridgeBase() {

    @Suppress("unused")
    fun configureWebViewForIOMbHybridMeasurement(webView: WebView) {
        // If no IOMB measurement is returned, the WebView is left unconfigured and nothing is
        // thrown.
        IOMB.getBlocking(Measurement.Type.IOMB)?.let {
            configureWebViewForHybridMeasurement(webView, it)
        }
    }

    override val name: String
        get() = "IOMbHybridBridge"
}
