/*
 * Stand-in for the DaltaLix audience-measurement SDK (de.daltalix.lib.iomb), which no registry serves.
 * Only the members the SDK's own Kotlin files in the tree use. No measurement service is reached.
 */
package de.daltalix.lib.iomb

import android.webkit.WebView
import de.daltalix.lib.iomb.measurements.Measurement

/** Base of the hybrid bridges that let a web page in a WebView join a native measurement. */
abstract class HybridBridgeBase {
    abstract val name: String

    /** Without the measurement service there is nothing to bridge, so the WebView is left as it is. */
    fun configureWebViewForHybridMeasurement(webView: WebView, measurement: Measurement) {
    }
}
