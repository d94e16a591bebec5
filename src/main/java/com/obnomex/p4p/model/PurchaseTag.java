/*
 * Represents one store purchase and links it to the app's catalogue models: the subscription
 * product, the issue, the bundle and the store SKU. A tag is built in one of three ways. The
 * protected constructor restores it from persisted values. At purchase time it is built either
 * from a product and its issue or from a bundle, and those two paths also take the SKU. Models not
 * passed in are looked up lazily through App.get().getState() and cached in the fields, so those
 * lookups return null until that state and its lists exist. Subclasses supply the ids and end
 * time.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.userissues.UserIssuesModel;
import com.obnomex.paylib.BasePayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.util.SimpleGMTDateFormat;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PurchaseTag {
    /**
     * Orders the newest purchase first. Tags bought at 2000 ms and 1000 ms compare as -1, so the
     * 2000 ms tag sorts ahead, and equal times give 0.
     */
    public static final Comparator<PurchaseTag> LATEST_PURCHASE_TIME_COMPARATOR = new Comparator<PurchaseTag>() {
        @Override
        public int compare(PurchaseTag pt1, PurchaseTag pt2) {
            if (pt1.getPurchaseTime() > pt2.getPurchaseTime()) {
                return -1;
            } else if (pt1.getPurchaseTime() < pt2.getPurchaseTime()) {
                return 1;
            } else {
                return 0;
            }
        }
    };
    // This stuff gets persisted:
    protected static final String K_PURCHASE_TIME = "purchaseTime";
    protected static final String K_ORDER_ID = "orderId";
    protected static final String K_ORIGINAL_STORE_PRODUCT = "originalStoreProduct";
    protected static final String K_PURCHASE_TYPE = "purchaseType";
    // PurchaseType
    public static int PURCHASE_TYPE_NON_CONSUMABLE = 0;
    public static int PURCHASE_TYPE_CONSUMABLE = 1;
    public static int PURCHASE_TYPE_BUNDLE = 2;
    public static int PURCHASE_TYPE_SUBSCRIPTION = 3;
    /// Might be used internally to store stuff but not for  p4p models.
    protected static SimpleDateFormat mDocSdf = new SimpleGMTDateFormat("ddMMyyyy");
    protected long mPurchaseTime;// in system time
    protected int mPurchaseType;
    /**
     * Product id in the app's own catalogue, as opposed to the store's id held in
     * mOriginalStoreProduct.
     */
    protected String mP4PProductId;
    protected String mOriginalStoreProduct;// equals P4PProductId for Legacy
    protected String mTransactionId;// orderId
    protected Date mDocDate;
    protected boolean mStartDownload;
    /**
     * Derived from mPurchaseType in the first two constructors. The bundle constructor leaves it
     * false, and isConsumable checks it before anything else.
     */
    protected boolean mSubscription = false;

    // models
    public AboProduct mProduct;
    public Issue mDoc;
    protected IssueBundle mBundle;
    public SkuItem mSkuItem;

    /**
     * Restores a tag from stored values. When a SKU mapping is registered, the store product id is
     * mapped to the app product id; otherwise both ids hold the same string. No SKU is attached,
     * so the price getters return null or -1.
     */
    protected PurchaseTag(long puchaseTime, int purchaseType, String orderId, String originalProductId) {
        this.mPurchaseTime = puchaseTime;
        this.mPurchaseType = purchaseType;
        mSkuItem = null;// not available jet, might be preset if needed

        this.mOriginalStoreProduct = originalProductId;
        this.mTransactionId = orderId;

        if (BasePayLib.getSkuMapping() != null) {//todo make more secure (if mapping==null and  platform specific sku from store)
            this.mP4PProductId = BasePayLib.getSkuMapping().mapToPlatformSku(originalProductId);
        } else {
            this.mP4PProductId = originalProductId;
        }
        mSubscription = (mPurchaseType == PURCHASE_TYPE_SUBSCRIPTION);
    }

    /**
     * Builds a tag for a purchase made now and throws IllegalArgumentException if the product has
     * no SKU. A SUBSCRIPTION SKU makes the type subscription; otherwise the product's consumable
     * flag picks consumable or non-consumable. Order id and store product stay unset, so their
     * getters fall back to the SKU.
     */
    public PurchaseTag(AboProduct mAboProduct, Issue mIssue) {
        this.mProduct = mAboProduct;
        this.mDoc = mIssue;
        mSkuItem = mAboProduct.getSku();

        if (mSkuItem == null) throw new IllegalArgumentException();

        mPurchaseTime = System.currentTimeMillis();
        if (mSkuItem.getItemType() == SkuItem.SkuItemType.SUBSCRIPTION) {
            this.mPurchaseType = PURCHASE_TYPE_SUBSCRIPTION;
        } else {
            this.mPurchaseType = mAboProduct.isConsumable() ? PURCHASE_TYPE_CONSUMABLE : PURCHASE_TYPE_NON_CONSUMABLE;
        }
        mP4PProductId = this.mProduct.getProductId();
        mSubscription = (mPurchaseType == PURCHASE_TYPE_SUBSCRIPTION);
    }

    /**
     * Builds a tag for buying a bundle now, taking the document and SKU from the bundle, and
     * throws if there is no SKU. No product is attached, so getAboDays returns -1.
     */
    public PurchaseTag(IssueBundle mBundle) {
        this.mProduct = null; //TODO please review
        this.mBundle = mBundle;
        this.mDoc = mBundle.getPurchaseDocument();
        mSkuItem = mBundle.getSku();

        if (mSkuItem == null) throw new IllegalArgumentException();

        mPurchaseTime = System.currentTimeMillis();
        this.mPurchaseType = PURCHASE_TYPE_BUNDLE;
        mP4PProductId = this.mBundle.getProductId();
    }

    public int getAboDays() {
        return mProduct != null ? mProduct.getSubscribtionPeriod() : -1;
    }

    /**
     * Looks up getP4PProductId() in the purchase's group and caches the result. While the group
     * cannot be found it stays null, and the lookup is retried on the next call.
     */
    public AboProduct getAboProduct() {
        if (mProduct != null) return mProduct;
        Group mGroup = getGroup();
        if (mGroup != null) mProduct = mGroup.getAboProductById(getP4PProductId());
        return mProduct;
    }

    /**
     * Returns -1 unless a subclass provides the build type of the purchase.
     */
    public int getAppBuildType() {
        return -1;
    }

    /**
     * Fetches the bundle by getBundleId() from the app state on first use and caches it. While the
     * state or bundle list is missing it returns null without caching.
     */
    public IssueBundle getBundle() {
        if (mBundle == null) {
            if (App.get().getState() == null) return null;

            if (App.get().getState().getBundles() == null) return null;

            mBundle = App.get().getState().getBundles().getBundleById(getBundleId());
        }
        return mBundle;
    }

    public abstract int getBundleId();

    public Date getDocDate() {
        // Reads mDoc rather than calling getIssue(), so the date stays null until an issue has
        // been attached or resolved.
        if (mDocDate == null && mDoc != null) mDocDate = mDoc.getReleaseDateFull();
        return mDocDate;
    }

    public abstract int getDocId();

    public abstract long getEndTime();


    public String getGooglePlayToken() {
        return null;
    }

    /**
     * Not cached: each call without an attached issue searches the app's places by getGroupId().
     */
    public Group getGroup() {
        if (mDoc != null) return mDoc.getGroup();

        if (App.get().getState() == null) return null;

        if (App.get().getState().getPdfPlaces() == null) return null;

        return App.get().getState().getPdfPlaces().findGroupById(getGroupId());
    }

    public abstract int getGroupId();

    /**
     * Searches in order and stops at the first hit: the cached issue, the app's places by
     * getDocId(), the user issues model, then the group's document sold by a non-consumable
     * product. A found issue is cached; a null result means the next call searches again.
     */
    public Issue getIssue() {
        if (mDoc != null) return mDoc;

        if (App.get().getState() == null) return null;

        if (App.get().getState().getPdfPlaces() == null) return null;

        int docId = getDocId();
        mDoc = App.get().getState().getPdfPlaces().findDocumentById(docId);
        UserIssuesModel uim = App.get().getUserIssuesPolicy().getUserIssuesModel();
        if (mDoc == null && uim != null) mDoc = uim.getIssueById(docId);

        if (mDoc == null) {
            // fall back to the document sold by the non-consumable product
            Group group = getGroup();
            AboProduct ap = getAboProduct();
            if (group != null && ap != null && !ap.isConsumable()) mDoc = group.getDocumentWithSinglePurchaseProduct(ap);
        }
        return mDoc;
    }

    public String getOriginalStoreProductId() {
        if (mSkuItem != null) return mSkuItem.getOriginalStoreProductId();
        return mOriginalStoreProduct;
    }

    public String getP4PProductId() {
        return mP4PProductId;
    }

    // for leagcy: mOriginalStoreProduct equals mP4PProductId

    public String getPriceAmount() {
        // Renders the SKU price with Double.toString, so 4.99 becomes "4.99".
        return mSkuItem != null ? Double.toString(mSkuItem.getPriceVal()) : null;
    }

    public String getPriceCurrency() {
        if (mSkuItem != null) return mSkuItem.getCurrencyCode();
        return null;
    }

    public double getPriceValue() {
        return mSkuItem != null ? mSkuItem.getPriceVal() : -1;
    }

    public AboProduct getProduct() {
        return mProduct;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public int getPurchaseType() {
        return mPurchaseType;
    }

    public SkuItem getSkuItem() {
        return mSkuItem;
    }

    public String getTransactionId() {
        String s = mTransactionId;
        if (s == null && mSkuItem != null) s = mSkuItem.getTransactionId();
        return s;
    }

    public boolean isConsumable() {
        // Checks run in priority order: a subscription is never consumable, then a SKU decides by
        // its item type, then the stored type. For example, a restored bundle tag with no SKU and
        // no resolved product reports non-consumable.
        if (mSubscription) return false;
        if (mSkuItem != null) return mSkuItem.getItemType() == SkuItem.SkuItemType.CONSUMABLE;

        if (getPurchaseType() == PURCHASE_TYPE_CONSUMABLE) return true;

        if (getPurchaseType() == PURCHASE_TYPE_BUNDLE && mProduct != null) return mProduct.isConsumable();
        return false;
    }

    public abstract boolean isLegacyPurchaseTag();

    /**
     * Two tags count as the same item when purchase type, cached mDocDate, group id and app
     * product id all match. Purchase time and transaction id take no part.
     */
    public boolean isSamePurchaseItem(PurchaseTag _that) {
        if (_that == null) return false;
        if (mPurchaseType != _that.mPurchaseType) return false;
        if (!mDocDate.equals(_that.mDocDate)) return false;
        if (getGroupId() != _that.getGroupId()) return false;
        if (!mP4PProductId.equals(_that.mP4PProductId)) return false;
        return true;
    }

    public boolean isSubscription() {
        return mSubscription;
    }


    public boolean isValidForThisAppBuildType() {
        if (isLegacyPurchaseTag()) return true;// return always true for old purchases.

        // A non-legacy tag passes only when the subclass reports build type 0 or 1. The base
        // getAppBuildType returns -1, so a subclass that does not override it is rejected.
        if (getAppBuildType() == 1 || getAppBuildType() == 0) {
            return true;
        }
        getAppBuildType();
        getAppBuildType();
        return false;
    }

    public void setStartDownloadAsap(boolean _start) {
        this.mStartDownload = _start;
    }

    public boolean shouldStartDownloadAsap() {
        return mStartDownload;
    }

    /**
     * Writes the four values that the protected constructor takes back. The app product id is not
     * stored, because that constructor derives it again from the store product id. For tags from
     * the public constructors, order id and store product are still null here.
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject objToSerialize = new JSONObject();
        objToSerialize.put(K_PURCHASE_TIME, mPurchaseTime);
        objToSerialize.put(K_ORDER_ID, mTransactionId);
        objToSerialize.put(K_ORIGINAL_STORE_PRODUCT, mOriginalStoreProduct);
        objToSerialize.put(K_PURCHASE_TYPE, mPurchaseType);
        return objToSerialize;
    }
}
