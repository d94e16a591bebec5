/*
 * Holds a process-wide set of PDF places for historical restore, loaded through one P4PDataSource
 * and refreshed through event-bus notifications. get(boolean) creates the instance and starts a
 * cache or server load. When the source reports that it has loaded, its data is copied into
 * mPdfPlaces and evHistoricalRestoreLoaded is posted. A change of sign-on state or app id replaces
 * the source without starting a load.
 */
package com.obnomex.p4p.model;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PDataSource;

public class P4PHistoricalRestore implements EvReceiver {
    public static final String DSK_P4P_HISTORICAL_RESTORE_PDF_PLACES = "p4pHistoricalRestore";

    private static P4PHistoricalRestore mSingleton;

    /**
     * Returns null until get(boolean) has created the instance.
     */
    public static P4PHistoricalRestore get() {
        return mSingleton;
    }

    public static P4PHistoricalRestore get(boolean load) {
        // On the first call the app builds the instance, and without load it reads from cache on
        // the general executor. Whenever load is true, a server load is requested as well.
        if (mSingleton == null) {
            mSingleton = App.get().createNewP4PHistoricalRestore();
            if (load) {
                mSingleton.mHistoricalRestorePdfPlaces.loadFromServer(new PdfPlacesFromJsonText(), true);
            } else {
                mSingleton.mHistoricalRestorePdfPlaces.loadFromCache(new PdfPlacesFromJsonText(), App.get().getGeneralExecutor());
            }
        }
        if (load) {
            mSingleton.mHistoricalRestorePdfPlaces.loadFromServer(new PdfPlacesFromJsonText(), true);
        }
        return mSingleton;
    }

    protected P4PDataSource<PdfPlacesFromJsonText> mHistoricalRestorePdfPlaces = null;
    protected String mUrl;
    protected PdfPlaces mPdfPlaces;

    public P4PHistoricalRestore(String serverURL) {
        mUrl = serverURL;
        mHistoricalRestorePdfPlaces = new P4PDataSource<PdfPlacesFromJsonText>(DSK_P4P_HISTORICAL_RESTORE_PDF_PLACES, serverURL, App.get().currDate());
        EV.register("evP4PDataSourceLoaded", this);
        EV.register("evAppIdChanged", this);
        EV.register("evSsoStateChanged", this);
    }

    public PdfPlaces getPdfPlaces() {
        return mPdfPlaces;
    }

    public boolean isEmpty() {
        // True both before any data has arrived and when the loaded places hold no documents.
        return mPdfPlaces == null || mPdfPlaces.getAllDocs().isEmpty();
    }

    @Override
    public boolean uiEvent(String event, Object data) {

        if (event.equals("evP4PDataSourceLoaded")) {
            // The source is matched by identity, so events from a source that was replaced below
            // no longer update mPdfPlaces.
            if (data == mHistoricalRestorePdfPlaces) {
                // Only a cache or server load replaces the data. Other statuses keep the previous
                // places but still post the event.
                if (mHistoricalRestorePdfPlaces.getStatus() == P4PDataSource.STATUS.LOADED_CACHE || mHistoricalRestorePdfPlaces.getStatus() == P4PDataSource.STATUS.LOADED_SERVER) {
                    mPdfPlaces = mHistoricalRestorePdfPlaces.getData();
                }
                EV.post("evHistoricalRestoreLoaded", this);
            }

        }
        if (event.equals("evSsoStateChanged") || event.equals("evAppIdChanged")) {
            mHistoricalRestorePdfPlaces = null;
            // The new source is not loaded here, and mPdfPlaces keeps the old data until get(true)
            // is called.
            mHistoricalRestorePdfPlaces = new P4PDataSource<PdfPlacesFromJsonText>(DSK_P4P_HISTORICAL_RESTORE_PDF_PLACES, mUrl, App.get().currDate());
        }


        return true;
    }
}
