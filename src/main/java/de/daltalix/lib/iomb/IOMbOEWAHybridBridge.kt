package de.daltalix.lib.iomb

import android.webkit.WebView

import de.daltalix.lib.iomb.measurements.Measurement

/**
 * Allows the setup of integrated hybrid measurements for an IOMb-OEWA measurement.
 *
 * @suppress
 */
class IOMbOEWAHybridBridge : HybridBridgeBase() {
    @Suppress("unused")
    fun configureWebViewForIOMbOEWAHybridMeasurement(webView: WebView) {
        // If no IOMB_AT measurement is returned, the WebView is left unconfigured and nothing is
        // thrown.
        IOMB.getBlocking(Measurement.Type.IOMB_AT)?.let {
            configureWebViewForHybridMeasurement(webView, it)
        }
    }

    override val name: String
        get() = "IOMbOEWAHybridBridge"
}
