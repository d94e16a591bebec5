/*
 * Keeps the p4p model objects for one server and country in an encrypted key/value storage
 * inherited from CryptedStorage, with one process-wide instance that init creates and that
 * isLoaded replaces when the country changes. Integer keys name both the stored entries and the
 * slots of an in-memory map of P4PCacheable objects. Getters return the in-memory object or
 * rebuild it from stored text or bytes, and drop the stored entry when that fails. Put methods
 * only fill the map; save writes every map entry into storage and then persists it. Each update
 * date is kept both as a parsed Date and as its stored string, and load must run before the dates
 * hold stored values.
 */
package com.obnomex.p4p.model;

import android.util.SparseArray;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.migration.legacyp4p.DataMigration20160914;
import com.obnomex.util.CryptedStorage;
import com.obnomex.util.CryptoUtil;
import com.obnomex.util.SimpleGMTDateFormat;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Cache for p4p model data
 *
 */
public class P4PCache extends CryptedStorage {
    /**
     * Process-wide instance. It is null until init runs, and init or a country change in isLoaded
     * replaces it.
     */
    private static P4PCache mSingleton = null;

    /**
     * Get current instance
     *
     * @return current instance or null if init was not yet called
     */
    public static P4PCache get() {
        return mSingleton;
    }

    /**
     * Creates the singleton instance
     */
    public static void init(String serverURL, String countryCode, byte[] p4pUserHash) {
        // Each call replaces the previous instance. The new instance starts with an empty map, so
        // objects held by the old one are not carried over.
        mSingleton = new P4PCache(serverURL, countryCode, p4pUserHash);
    }

    public static final boolean DBG = false;
    public static final String TAG = P4PCache.class.getSimpleName();
    /**
     * One shared exception instance that cacheables throw from p4pCacheDeserialize when the stored
     * format version differs. The binary getters catch it like any other failure and drop the
     * entry.
     */
    public static final Exception CACHED_OLD_STRUCTURE_EX = new IllegalArgumentException("cached data in older version");
    /**
     * Set by load whatever its result. isLoaded reports it while the country code is unchanged.
     */
    private boolean mIsLoaded = false;

    protected P4PCache(String serverURL, String countryCode, byte[] p4pUserHash) {
        // The base storage receives the MD5 of serverURL, a dot and countryCode, so each server
        // and country pair gets a different value. It also receives the user hash.
        super(App.get().getApplicationContext(), CryptoUtil.calculateMD5(serverURL + "." + countryCode), p4pUserHash);
        // Server, hash and country are kept so that isLoaded can build a replacement instance for
        // another country.
        mFileNameBase = serverURL;
        mPass = p4pUserHash;
        mCountryCode = countryCode;
    }

    /**
     * All keys share one integer space. The _DATA keys index both the in-memory map and the stored
     * entries, while the _UPDATE keys hold only the stored date strings, so every value must stay
     * distinct. save writes binary cacheables under their map key, so a new binary type needs its
     * own _DATA key here.
     */
    public static final int PDF_PLACES_JSON_DATA = 2;
    public static final int CATEGORIES_JSON_DATA = 4;
    public static final int PDF_CATEGORIES_JSON_DATA = 12;
    public static final int ADVERTS_JSON_DATA = 3;
    public static final int BUNDLE_PRODUCTS_JSON_DATA = 5;
    public static final int AV_CATEGORIES_JSON_DATA = 10;
    public static final int PDF_PLACES_JSON_UPDATE = 6;
    public static final int ADVERTS_JSON_UPDATE = 7;
    public static final int BUNDLE_PRODUCTS_JSON_UPDATE = 9;
    public static final int CATEGORIES_JSON_UPDATE = 8;
    public static final int AV_CATEGORIES_JSON_UPDATE = 11;
    public static final int PDF_CATEGORIES_JSON_UPDATE = 13;
    public static final int MAIN_JSON_DATA = 14;
    public static final int BUNDLES_JSON_DATA = 15;
    public static final int BUNDLES_JSON_UPDATE = 16;

    private String mFileNameBase;
    private byte[] mPass;
    private String mCountryCode;
    /**
     * Parsed objects by _DATA key. The getters and the put methods fill it, and only save writes
     * it out.
     */
    private SparseArray<P4PCacheable> mCachedObjects = new SparseArray<P4PCacheable>();

    /**
     * Binary round trip for cacheables that are not stored as text. p4pCacheDeserialize must read
     * exactly what p4pCacheSerialize wrote, and it may throw to reject the bytes.
     */
    public interface P4PCacheable {
        void p4pCacheSerialize(DataOutput out) throws IOException;

        void p4pCacheDeserialize(DataInput in) throws Exception;
    }

    /**
     * Last-update dates per data set. The epoch (Date(0)) means no date is known; null means
     * neither load nor the matching put method has run yet.
     */
    private Date mPdfPlacesUpdate;
    private Date mCategoriesUpdate;
    private Date mPdfCategoriesUpdate;
    private Date mAdvertsUpdate;
    private Date mAvCategoriesUpdate;
    private Date mBundleProductsUpdate;
    private Date mBundlesUpdate;
    /**
     * Parses and formats the stored update strings in GMT. A string that does not match this
     * pattern counts as no date.
     */
    SimpleDateFormat dateFormat = new SimpleGMTDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public void clear() {
        mCachedObjects.clear();
        putPdfPlacesUpdate(null);
        putCategoriesUpdate(null);
        putPdfCategoriesUpdate(null);
        putAdvertisementsUpdate(null);
        putBundleProductsUpdate(null);
        putAvCategoriesUpdate(null);
        putIssueBundlesUpdate(null);
        super.clear();
    }

    public Date getAdvertisementsUpdate() {
        return mAdvertsUpdate;
    }

    /**
     * Parses the stored text on every call rather than reading the map first, and puts the result
     * into the map so that save writes it back. Any failure while reading or parsing removes the
     * stored text and returns null. The update date is left as it is.
     */
    public Advertisements getAdvertisments() {
        long ts = System.currentTimeMillis();
        try {
            String data = getString(ADVERTS_JSON_DATA);
            if (data == null) {
                return null;
            }
            Advertisements res = Advertisements.fromJSON(data);
            if (res != null) {
                mCachedObjects.put(ADVERTS_JSON_DATA, res);
            }
            return res;
        } catch (Throwable ex) {
            unsetString(ADVERTS_JSON_DATA);
            return null;
        }
    }

    public AvCategories getAvCategories() {
        // Checks the map first and reads the stored bytes only on a miss, so a value given to put
        // wins over storage.
        AvCategories res = (AvCategories) mCachedObjects.get(AV_CATEGORIES_JSON_DATA);
        if (res != null) {
            return res;
        }
        long ts = System.currentTimeMillis();
        try {
            // A null stream means nothing is stored. res then stays null and is returned without
            // an error.
            DataInputStream dis = getBinAsStream(AV_CATEGORIES_JSON_DATA);
            if (dis != null) {
                res = new AvCategories();
                res.p4pCacheDeserialize(dis);
                mCachedObjects.put(AV_CATEGORIES_JSON_DATA, res);
            }
            return res;
        } catch (Throwable ex) {
            // Bad or old-version bytes are removed and the update date is reset to the epoch, so
            // the date no longer claims data that is gone.
            unsetBin(AV_CATEGORIES_JSON_DATA);
            putAvCategoriesUpdate(null);
            return null;
        }
    }

    public Date getAvCategoriesUpdateDate() {
        return mAvCategoriesUpdate;
    }

    /**
     * Same text path as getAdvertisments: the text is parsed on every call, and a failure drops it
     * from storage without touching its update date.
     */
    public BundleProductsModel getBundleProducts() {
        long ts = System.currentTimeMillis();
        try {
            String data = getString(BUNDLE_PRODUCTS_JSON_DATA);
            if (data == null) {
                return null;
            }
            BundleProductsModel res = BundleProductsModel.fromJSON(data);
            if (res != null) {
                mCachedObjects.put(BUNDLE_PRODUCTS_JSON_DATA, res);
            }
            return res;
        } catch (Throwable ex) {
            unsetString(BUNDLE_PRODUCTS_JSON_DATA);
            return null;
        }
    }

    public Date getBundleProductsUpdate() {
        return mBundleProductsUpdate;
    }

    /**
     * Text path like getAdvertisments, except that a failure also resets the bundles update date.
     */
    public IssueBundles getBundles() {
        long ts = System.currentTimeMillis();
        try {
            String data = getString(BUNDLES_JSON_DATA);
            if (data == null) {
                return null;
            }
            IssueBundles res = IssueBundles.fromJSON(data);
            if (res != null) {
                mCachedObjects.put(BUNDLES_JSON_DATA, res);
            }
            return res;
        } catch (Throwable ex) {
            unsetString(BUNDLES_JSON_DATA);
            putIssueBundlesUpdate(null);
            return null;
        }
    }

    /**
     * Binary path like getAvCategories. A failure removes the bytes and resets the categories
     * update date.
     */
    public Categories getCategories() {
        Categories res = (Categories) mCachedObjects.get(CATEGORIES_JSON_DATA);
        if (res != null) {
            return res;
        }
        long ts = System.currentTimeMillis();
        try {
            DataInputStream dis = getBinAsStream(CATEGORIES_JSON_DATA);
            if (dis != null) {
                res = new Categories();
                res.p4pCacheDeserialize(dis);
                mCachedObjects.put(CATEGORIES_JSON_DATA, res);
            }
            return res;
        } catch (Throwable ex) {
            unsetBin(CATEGORIES_JSON_DATA);
            putCategoriesUpdate(null);
            return null;
        }
    }

    public Date getCategoriesUpdateDate() {
        return mCategoriesUpdate;
    }

    public Date getIssueBundlesUpdate() {
        return mBundlesUpdate;
    }

    public MainJSON getMainJson() {
        // Unlike the other text getters, this one returns the map entry when present and parses
        // the stored text only on a miss. A failure removes the text; this data has no update date
        // to reset.
        MainJSON res = (MainJSON) mCachedObjects.get(MAIN_JSON_DATA);
        if (res != null) {
            return res;
        }
        long ts = System.currentTimeMillis();
        try {
            String data = getString(MAIN_JSON_DATA);
            if (data == null) {
                return null;
            }
            res = MainJSON.parse(data);
            if (res != null) {
                mCachedObjects.put(MAIN_JSON_DATA, res);
            }
            return res;
        } catch (Throwable ex) {
            unsetString(MAIN_JSON_DATA);
            return null;
        }
    }

    /**
     * Binary path. On failure the bytes are removed and the PDF categories date resets to the
     * epoch.
     */
    public PdfCategories getPdfCategories() {
        PdfCategories res = (PdfCategories) mCachedObjects.get(PDF_CATEGORIES_JSON_DATA);
        if (res != null) {
            return res;
        }
        long ts = System.currentTimeMillis();
        try {
            DataInputStream dis = getBinAsStream(PDF_CATEGORIES_JSON_DATA);
            if (dis != null) {
                res = new PdfCategories();
                res.p4pCacheDeserialize(dis);
                mCachedObjects.put(PDF_CATEGORIES_JSON_DATA, res);
            }
            return res;
        } catch (Throwable ex) {
            unsetBin(PDF_CATEGORIES_JSON_DATA);
            putPdfCategoriesUpdate(null);
            return null;
        }
    }

    public Date getPdfCategoriesUpdateDate() {
        return mPdfCategoriesUpdate;
    }

    public PdfPlaces getPdfPlaces() {
        // Binary path. On failure the bytes are removed and the PDF places date resets to the
        // epoch.
        PdfPlaces res = (PdfPlaces) mCachedObjects.get(PDF_PLACES_JSON_DATA);
        if (res != null) {
            return res;
        }
        long ts = System.currentTimeMillis();
        try {
            DataInputStream dis = getBinAsStream(PDF_PLACES_JSON_DATA);
            if (dis != null) {
                res = new PdfPlaces();
                res.p4pCacheDeserialize(dis);
                mCachedObjects.put(PDF_PLACES_JSON_DATA, res);
            }
            return res;
        } catch (Throwable ex) {
            unsetBin(PDF_PLACES_JSON_DATA);
            putPdfPlacesUpdate(null);
            return null;
        }
    }

    public Date getPdfPlacesUpdateDate() {
        return mPdfPlacesUpdate;
    }

    /**
     * Check if p4p data is loaded in this cache
     *
     * @return true if p4p data is loaded; false if the country code changed and a new instance was created
     */
    public boolean isLoaded(String countryCode) {
        // A non-null code that differs from the current one replaces the singleton with a new,
        // unloaded instance for that country, using the same server and hash, and the method
        // returns false. This instance keeps its old country, so callers must fetch the new one
        // through get and call load on it. A null code never triggers a switch.
        if (countryCode != null && !countryCode.equals(mCountryCode)) {
            mSingleton = new P4PCache(mFileNameBase, countryCode, mPass);
            return false;
        }
        return mIsLoaded;
    }

    @Override
    public boolean load() {
        // Locks on the instance, the same lock that save takes, so loading and saving never
        // interleave on one object.
        synchronized (this) {
            long ts = System.currentTimeMillis();
            boolean res = super.load();
            if (!res) {
                // When the base load returns false, the migration helper supplies older stored
                // data for the current country and loadFrom imports it. That result becomes the
                // return value.
                res = loadFrom(DataMigration20160914.get().loadOldP4PCacheCryptedStorage(mCountryCode));
            }
            // Each date is read separately, so one missing or malformed string resets only its own
            // field to the epoch. A missing string comes back as null, which the parse rejects.
            try {
                mPdfPlacesUpdate = dateFormat.parse(getString(PDF_PLACES_JSON_UPDATE));
            } catch (Throwable ex) {
                mPdfPlacesUpdate = new Date(0);
            }
            try {
                mCategoriesUpdate = dateFormat.parse(getString(CATEGORIES_JSON_UPDATE));
            } catch (Throwable ex) {
                mCategoriesUpdate = new Date(0);
            }
            try {
                mPdfCategoriesUpdate = dateFormat.parse(getString(PDF_CATEGORIES_JSON_UPDATE));
            } catch (Throwable ex) {
                mPdfCategoriesUpdate = new Date(0);
            }
            try {
                mAvCategoriesUpdate = dateFormat.parse(getString(AV_CATEGORIES_JSON_UPDATE));
            } catch (Throwable ex) {
                mAvCategoriesUpdate = new Date(0);
            }
            try {
                mAdvertsUpdate = dateFormat.parse(getString(ADVERTS_JSON_UPDATE));
            } catch (Throwable ex) {
                mAdvertsUpdate = new Date(0);
            }
            try {
                mBundleProductsUpdate = dateFormat.parse(getString(BUNDLE_PRODUCTS_JSON_UPDATE));
            } catch (Throwable ex) {
                mBundleProductsUpdate = new Date(0);
            }
            try {
                mBundlesUpdate = dateFormat.parse(getString(BUNDLES_JSON_UPDATE));
            } catch (Throwable ex) {
                mBundlesUpdate = new Date(0);
            }
            // Marked loaded even when both loads returned false, so isLoaded then reports true for
            // an empty cache.
            mIsLoaded = true;
            return res;
        }
    }

    /**
     * The put methods only fill the in-memory map; nothing reaches storage until save runs.
     */
    public void put(Advertisements value) {
        mCachedObjects.put(ADVERTS_JSON_DATA, value);
    }

    public void put(AvCategories value) {
        mCachedObjects.put(AV_CATEGORIES_JSON_DATA, value);
    }

    public void put(BundleProductsModel value) {
        mCachedObjects.put(BUNDLE_PRODUCTS_JSON_DATA, value);
    }

    public void put(Categories value) {
        mCachedObjects.put(CATEGORIES_JSON_DATA, value);
    }

    public void put(IssueBundles value) {
        mCachedObjects.put(BUNDLES_JSON_DATA, value);
    }

    public void put(MainJSON mainJson) {
        // A MainJSON that cannot be saved to the cache is not stored, and any earlier map entry
        // for the key remains.
        if (mainJson.canBeSavedToCache()) {
            mCachedObjects.put(MAIN_JSON_DATA, mainJson);
        }
    }

    public void put(PdfCategories value) {
        mCachedObjects.put(PDF_CATEGORIES_JSON_DATA, value);
    }

    public void put(PdfPlaces value) {
        mCachedObjects.put(PDF_PLACES_JSON_DATA, value);
    }

    /**
     * Stores the raw string only after it parses. A null value, or one in another pattern, sets
     * the epoch and removes the stored string instead. The other put…Update methods follow the
     * same rule.
     */
    public void putAdvertisementsUpdate(String date) {
        try {
            mAdvertsUpdate = dateFormat.parse(date);
            setString(ADVERTS_JSON_UPDATE, date);
        } catch (Exception ex) {
            mAdvertsUpdate = new Date(0);
            unsetString(ADVERTS_JSON_UPDATE);
        }
    }

    public void putAvCategoriesUpdate(String date) {
        try {
            mAvCategoriesUpdate = dateFormat.parse(date);
            setString(AV_CATEGORIES_JSON_UPDATE, date);
        } catch (Exception ex) {
            mAvCategoriesUpdate = new Date(0);
            unsetString(AV_CATEGORIES_JSON_UPDATE);
        }
    }

    public void putBundleProductsUpdate(String date) {
        try {
            mBundleProductsUpdate = dateFormat.parse(date);
            setString(BUNDLE_PRODUCTS_JSON_UPDATE, date);
        } catch (Exception ex) {
            mBundleProductsUpdate = new Date(0);
            unsetString(BUNDLE_PRODUCTS_JSON_UPDATE);
        }
    }

    public void putCategoriesUpdate(String date) {
        try {
            mCategoriesUpdate = dateFormat.parse(date);
            setString(CATEGORIES_JSON_UPDATE, date);
        } catch (Exception ex) {
            mCategoriesUpdate = new Date(0);
            unsetString(CATEGORIES_JSON_UPDATE);
        }
    }

    public void putIssueBundlesUpdate(String date) {
        try {
            mBundlesUpdate = dateFormat.parse(date);
            setString(BUNDLES_JSON_UPDATE, date);
        } catch (Exception ex) {
            mBundlesUpdate = new Date(0);
            unsetString(BUNDLES_JSON_UPDATE);
        }
    }

    public void putPdfCategoriesUpdate(String date) {
        try {
            mPdfCategoriesUpdate = dateFormat.parse(date);
            setString(PDF_CATEGORIES_JSON_UPDATE, date);
        } catch (Exception ex) {
            mPdfCategoriesUpdate = new Date(0);
            unsetString(PDF_CATEGORIES_JSON_UPDATE);
        }
    }

    public void putPdfPlacesUpdate(String date) {
        try {
            mPdfPlacesUpdate = dateFormat.parse(date);
            setString(PDF_PLACES_JSON_UPDATE, date);
        } catch (Exception ex) {
            mPdfPlacesUpdate = new Date(0);
            unsetString(PDF_PLACES_JSON_UPDATE);
        }
    }

    @Override
    public boolean save() {
        // Holds the instance lock across writing the entries and the base save, matching load.
        synchronized (this) {
            try {
                long ts = System.currentTimeMillis();
                for (int idx = 0; idx < mCachedObjects.size(); idx++) {
                    P4PCacheable value = mCachedObjects.valueAt(idx);
                    // These four types are written back as their original text under fixed keys,
                    // matching the text getters, instead of being serialized.
                    if (value instanceof Advertisements) {
                        setString(ADVERTS_JSON_DATA, ((Advertisements) value).getUnparsedJsonData());
                        continue;
                    }
                    if (value instanceof BundleProductsModel) {
                        setString(BUNDLE_PRODUCTS_JSON_DATA, ((BundleProductsModel) value).getUnparsedJsonData());
                        continue;
                    }
                    if (value instanceof MainJSON) {
                        setString(MAIN_JSON_DATA, ((MainJSON) value).getUnparsedData());
                        continue;
                    }
                    if (value instanceof IssueBundles) {
                        setString(BUNDLES_JSON_DATA, ((IssueBundles) value).getUnparsedJsonData());
                        continue;
                    }
                    // all other cacheables are stored in binary form under their key
                    int key = mCachedObjects.keyAt(idx);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // Serializes into memory first, so a failing cacheable throws before anything
                    // is written under its key.
                    value.p4pCacheSerialize(new DataOutputStream(bos));
                    setBin(key, bos.toByteArray());
                }
                // The base save persists the entries only after every one of them has been set,
                // and its result is returned.
                boolean res = super.save();
                return res;
            } catch (Throwable ex) {
                return false;
            }
        }
    }
}
