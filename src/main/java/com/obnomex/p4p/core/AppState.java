/*
 * Freezes the outcome of one init run. A Builder collects the app data and every data source that
 * produced data, can borrow whatever a previous state still holds, and then build() copies it all
 * into read-only maps and computes the up-to-date flag once. Typed getters look a source up by its
 * fixed key and fall back to a search by class. Because the constructor copies every map, later
 * changes to the builder never reach a built state.
 */
package com.obnomex.p4p.core;

import com.obnomex.p4p.model.Advertisements;
import com.obnomex.p4p.model.BundleProductsModel;
import com.obnomex.p4p.model.Categories;
import com.obnomex.p4p.model.IssueBundles;
import com.obnomex.p4p.model.P4PAppData;
import com.obnomex.p4p.model.PdfPlaces;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Result of one app init run: the app data and the data sources loaded with it. An instance does
 * not change after build(); the next init run builds a new one. It is the payload of
 * "evAppInitDone".
 */
public class AppState {

    /**
     * Keys under which the typed getters look first; if a key is absent or holds another class,
     * getData searches by class.
     */
    private static final String DSK_APP_ISSUEBUNDLES = "p4pPdfBundles";
    private static final String DSK_APP_CATEGORIES = "p4pCategories";
    private static final String DSK_APP_ADVERTS = "p4pAdverts";
    private static final String DSK_APP_BUNDLE_PRODUCTS = "p4pBundleProducts";
    private static final String DSK_APP_PDFPLACES = "p4pPdfPlaces";

    protected final P4PAppData mP4PAppData;
    /** Data sources by key, in load order. */
    protected final Map<String, P4PDataSource> mDataSources;
    /** The data object of each source as it was when the state was built. */
    protected final Map<String, P4PDataSource.DataSourceObject> mData;
    /**
     * Computed once by the builder at build time; later loads do not change it.
     */
    protected final boolean mUpToDate;
    protected final long mTimestamp;

    protected AppState(Builder b) {
        mP4PAppData = b.mP4PAppData;
        // Copied into new maps, so changes to the builder after build() do not reach this state;
        // LinkedHashMap keeps load order, which getData's class search relies on.
        mDataSources = Collections.unmodifiableMap(new LinkedHashMap<String, P4PDataSource>(b.mDataSources));
        mData = Collections.unmodifiableMap(new LinkedHashMap<String, P4PDataSource.DataSourceObject>(b.mData));
        mUpToDate = b.isUpToDate();
        // Uses App's clock when App exists, so an overridden currTimeMillis applies; before App
        // exists it falls back to the system clock.
        mTimestamp = App.get() != null ? App.get().currTimeMillis() : System.currentTimeMillis();
    }

    public P4PAppData getP4PAppData() {
        return mP4PAppData;
    }

    public PdfPlaces getPdfPlaces() {
        return (PdfPlaces) getData(DSK_APP_PDFPLACES, PdfPlaces.class);
    }

    public IssueBundles getBundles() {
        return (IssueBundles) getData(DSK_APP_ISSUEBUNDLES, IssueBundles.class);
    }

    public BundleProductsModel getBundleProducts() {
        return (BundleProductsModel) getData(DSK_APP_BUNDLE_PRODUCTS, BundleProductsModel.class);
    }

    public Advertisements getAdvertisments() {
        return (Advertisements) getData(DSK_APP_ADVERTS, Advertisements.class);
    }

    public Categories getCategories() {
        return (Categories) getData(DSK_APP_CATEGORIES, Categories.class);
    }

    /**
     * Null if no source with that key was loaded for this state.
     */
    public P4PDataSource getDataSourceByKey(String key) {
        return mDataSources.get(key);
    }

    /**
     * True when the app data came from the server and every data source holds data at least as
     * new as the app data requires. A state built from cache only (fast init) is not up to date.
     */
    public boolean isUpToDate() {
        return mUpToDate;
    }

    /**
     * Time of creation in milliseconds (App.currTimeMillis()).
     */
    public long timestamp() {
        return mTimestamp;
    }

    /**
     * The data object under the key, or else the first one of the class.
     */
    protected Object getData(String key, Class<?> cls) {
        // Example: if PdfPlaces were loaded under some other key, the lookup under p4pPdfPlaces
        // finds nothing, isInstance(null) is false, and the loop below returns that object.
        Object o = mData.get(key);
        if (cls.isInstance(o)) return o;
        // Scans in load order, so when two objects share the class, the one loaded first wins.
        for (P4PDataSource.DataSourceObject d : mData.values()) {
            if (cls.isInstance(d)) return d;
        }
        return null;
    }

    @Override
    public String toString() {
        return "AppState{upToDate=" + mUpToDate + ", timestamp=" + mTimestamp + ", sources=" + mDataSources.keySet() + '}';
    }

    //----------------------------------------------------

    public static class Builder {

        protected P4PAppData mP4PAppData;
        /**
         * Insertion order is kept: keys of this run come first, and keys borrowed from a previous
         * state follow them.
         */
        protected final Map<String, P4PDataSource> mDataSources = new LinkedHashMap<String, P4PDataSource>();
        protected final Map<String, P4PDataSource.DataSourceObject> mData = new LinkedHashMap<String, P4PDataSource.DataSourceObject>();
        /** Keys taken over from a previous state by fillMissingDataFromState. */
        protected boolean mHasDataFromPreviousState = false;

        public Builder() {
        }

        public void setP4PAppData(P4PAppData appData) {
            mP4PAppData = appData;
        }

        /**
         * Takes every source that holds data. Sources without data (failed loads) are left out.
         */
        public void setupLoadedDataSources(List<P4PDataSource> all) {
            // A null list and null entries are ignored.
            if (all == null) return;
            for (P4PDataSource source : all) {
                if (source == null) continue;
                Object data = source.getData();
                // A failed source holds no DataSourceObject and is left out; a later source with
                // the same key replaces the earlier one but keeps its position.
                if (data instanceof P4PDataSource.DataSourceObject) {
                    mDataSources.put(source.getKey(), source);
                    mData.put(source.getKey(), (P4PDataSource.DataSourceObject) data);
                }
            }
        }

        /**
         * Completes this state with what the previous state had and this run did not load: the app
         * data and the data sources of the keys still missing.
         */
        public void fillMissingDataFromState(AppState previousOrNull) {
            if (previousOrNull == null) return;
            // App data is borrowed only when this run has none, so this run's app data always
            // wins.
            if (mP4PAppData == null && previousOrNull.mP4PAppData != null) {
                mP4PAppData = previousOrNull.mP4PAppData;
                mHasDataFromPreviousState = true;
            }
            for (Map.Entry<String, P4PDataSource> e : previousOrNull.mDataSources.entrySet()) {
                String key = e.getKey();
                // Only keys this run did not load are taken, so data from this run is never
                // replaced by older data.
                if (!mDataSources.containsKey(key)) {
                    mDataSources.put(key, e.getValue());
                    mData.put(key, previousOrNull.mData.get(key));
                    // Any borrowed entry makes the whole state not up to date.
                    mHasDataFromPreviousState = true;
                }
            }
        }

        protected boolean isUpToDate() {
            // Example: fresh server app data and two up-to-date sources give true; if one of those
            // sources was borrowed from the previous state, the flag alone gives false.
            if (mP4PAppData == null || mP4PAppData.isLoadedFromCache() || mHasDataFromPreviousState) {
                return false;
            }
            for (P4PDataSource source : mDataSources.values()) {
                if (!source.isUpToDate()) return false;
            }
            // With no sources at all, fresh app data is enough for true.
            return true;
        }

        public AppState build() {
            return new AppState(this);
        }
    }
}
