/*
 * Stand-in for Google Mobile Ads (play-services-ads) API that the served version 19.0.1 lacks.
 * No ad service is reached and no ad is ever served: every load ends in AdListener.onAdFailedToLoad(LoadAdError)
 * with the no-fill code.
 */
package com.google.android.gms.ads.admanager;

/** App events sent by an ad creative; with no ad served, none arrives. */
public interface AppEventListener {
    void onAppEvent(String name, String info);
}
