/*
 * Runnable that holds the activity and the failed advert until it runs, and then only forwards
 * both to the static PdfActivity.onAdvertUnavailable.
 */
package com.obnomex.app.pdfreader;

import com.obnomex.app.model.AdManager;

/**
 * Removes an advert that could not be loaded from the reader; posted to the UI thread by
 * {@link PdfActivity#onAdvertNotAvailable(AdManager.GAdvert)}.
 */
class AdvertNotAvailableTask implements Runnable {

    private final PdfActivity mPdfActivity;
    private final AdManager.GAdvert mAdvert;

    AdvertNotAvailableTask(PdfActivity pdfActivity, AdManager.GAdvert advert) {
        mPdfActivity = pdfActivity;
        mAdvert = advert;
    }

    @Override
    public void run() {
        PdfActivity.onAdvertUnavailable(mPdfActivity, mAdvert);
    }
}
