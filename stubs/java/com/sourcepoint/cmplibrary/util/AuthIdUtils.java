/*
 * Stand-in for the Sourcepoint consent library (com.sourcepoint.cmplibrary), which no registry serves.
 * Only the members the app uses. No Sourcepoint service is reached: no message is loaded or shown, and
 * every request for consent is answered with consents in which no vendor is granted.
 */
package com.sourcepoint.cmplibrary.util;

import android.webkit.WebView;

public final class AuthIdUtils {
    private AuthIdUtils() {
    }

    /** Hands the consent auth id to a WebView's consent scripts; without the service there is nothing to hand it to. */
    public static void setAuthId(String authId, WebView webView) {
    }
}
