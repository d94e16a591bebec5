/*
 * Stand-in for com.google.android.gms.ads.AdListener, REPLACING the class of the served play-services-ads 19.0.1:
 * the app overrides onAdFailedToLoad(LoadAdError), which only later SDK versions (not served) declare. It keeps
 * every public method of the 19.0.1 class, so the served SDK classes that extend or call it still link.
 * No ad service is reached by this class.
 */
package com.google.android.gms.ads;

public class AdListener {
    public AdListener() {
    }

    public void onAdClosed() {
    }

    /** The 19.0.1 failure callback, still called by the served SDK classes. */
    public void onAdFailedToLoad(int errorCode) {
    }

    /** The failure callback of later SDKs, called by the stand-in AdManagerAdView. */
    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }

    public void onAdClicked() {
    }

    public void onAdImpression() {
    }
}
