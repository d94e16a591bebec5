/*
 * Stand-in for Google Mobile Ads (play-services-ads) API that the served version 19.0.1 lacks.
 * No ad service is reached and no ad is ever served: every load ends in AdListener.onAdFailedToLoad(LoadAdError)
 * with the no-fill code.
 */
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;

/** An Ad Manager banner view. It stays empty; a load reports no fill to the AdListener on the main thread. */
public final class AdManagerAdView extends ViewGroup {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private AppEventListener appEventListener;
    private AdSize[] adSizes;
    private String adUnitId;
    private boolean manualImpressionsEnabled;
    private boolean loading;

    public AdManagerAdView(Context context) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void setAppEventListener(AppEventListener listener) {
        appEventListener = listener;
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSizes(AdSize... sizes) {
        if (sizes == null || sizes.length < 1)
            throw new IllegalArgumentException("The supported ad sizes must contain at least one valid ad size.");
        adSizes = sizes.clone();
        requestLayout();
    }

    public AdSize getAdSize() {
        return adSizes != null ? adSizes[0] : null;
    }

    public void setManualImpressionsEnabled(boolean enabled) {
        manualImpressionsEnabled = enabled;
    }

    /** No ad is shown, so there is no impression to record. */
    public void recordManualImpression() {
    }

    public boolean isLoading() {
        return loading;
    }

    public void loadAd(AdManagerAdRequest request) {
        loading = true;
        // The library sends a request here. This view only posts a no-fill LoadAdError to the main
        // thread, so isLoading is true just until that runs. The ad unit ID, sizes and request
        // never matter.
        mainHandler.post(() -> {
            loading = false;
            if (adListener != null)
                adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads"));
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
        loading = false;
        adListener = null;
        appEventListener = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        AdSize size = getAdSize();
        if (size != null) {
            width = Math.max(0, size.getWidthInPixels(getContext()));
            height = Math.max(0, size.getHeightInPixels(getContext()));
        }
        width = Math.max(width + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth());
        height = Math.max(height + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
