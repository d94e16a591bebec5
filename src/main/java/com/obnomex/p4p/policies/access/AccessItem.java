/*
 * Represents one access right: a single issue, a subscription or a print subscription. It converts
 * to and from a JSON object whose short keys are defined at the end of the class. The JSON
 * constructor reads required fields with get calls, which throw JSONException when a key is
 * missing, and reads optional ones with defaults; toJson writes the same keys back. containsDate
 * decides whether the right covers a moment, and hasMoreDetailedDataThan ranks two records of one
 * purchase. Date strings and Dates are kept side by side, and the strings are formatted lazily
 * through one shared formatter.
 */
package com.obnomex.p4p.policies.access;

import com.obnomex.p4p.model.AboProduct;
import com.obnomex.util.SimpleGMTDateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessItem {

    public enum TYPE {
        SINGLE,
        ABO,
        PRINT_ABO;

    }

    /**
     * SimpleDateFormat keeps mutable state, so every use of this shared instance is wrapped in
     * synchronized(SDF).
     */
    private static SimpleDateFormat SDF = new SimpleGMTDateFormat("yyyy-MM-dd");

    public static final String TAG = "P4PLib2";

    /**
     * volatile, so a change made by setSynchronized on one thread is seen by readers on other
     * threads.
     */
    protected volatile boolean mSync;
    protected TYPE mType;
    protected int mProductSubscriptionPeriod;
    protected int mDays;
    protected String mProductId;
    protected int mGroupId;
    protected int mIssueId;
    protected String mPlatform;
    protected String mStartDateStr;
    protected Date mStartDate;
    protected String mEndDateStr;
    protected Date mEndDate;
    protected String mOrderId;
    protected String mGpToken;
    protected String mOriginalStoreProduct;
    protected double mPriceVal;
    protected String mPriceCurrency;
    protected boolean mIsRestoredViaStore = false;
    protected boolean mIsAutoRenewal = false;

    protected JSONObject mJson;

    /**
     * NaN marks an unknown price and -1 marks an unset issue id.
     */
    protected AccessItem(){
        mPriceVal = Double.NaN;
        mIssueId = -1;
        mJson = new JSONObject();
    }

    protected AccessItem( JSONObject jsonObject ) throws ParseException, JSONException {

        mPriceVal = Double.NaN;
        mIssueId = -1;
        mJson = jsonObject;

        // sync, type, subscriptionPeriod, days, pId, gId and dId are required here. A missing one
        // aborts construction with JSONException.
        mSync = mJson.getBoolean( K_IS_SYNCED_TO_P4P );

        String tmp = mJson.getString( K_TYPE );

        // An unknown type string leaves mType null.
        if (tmp.equals(K_TYPE_SINGLE)) mType = TYPE.SINGLE;
        else if (tmp.equals(K_TYPE_ABO)) mType = TYPE.ABO;
        else if (tmp.equals(K_TYPE_PRINT)) mType = TYPE.PRINT_ABO;

        mProductSubscriptionPeriod = mJson.getInt( K_PRODUCT_SUBSCRIPTION_PERIOD);
        mDays = mJson.getInt( K_ABO_DAYS );

        // optString without a fallback gives an empty string, not null, for a missing key. The
        // same holds for the order id, token, original product and currency below.
        mPlatform = mJson.optString( K_PLATFORM );

        synchronized ( SDF ) {
            // The explicit null fallback keeps a missing date as null, so nothing is parsed. A
            // malformed date throws ParseException.
            mStartDateStr = mJson.optString( K_ABO_START_DATE, null );

            if ( mStartDateStr != null ) mStartDate = SDF.parse( mStartDateStr );

            mEndDateStr = mJson.optString( K_ABO_END_DATE, null );

            if ( mEndDateStr != null ) mEndDate = SDF.parse( mEndDateStr );
        }

        mProductId = mJson.getString( K_PRODUCT_ID );

        mGroupId = mJson.getInt( K_GROUP_ID );
        mIssueId = mJson.getInt( K_DOC_ID );
        mOrderId = mJson.optString(K_ORDER_ID );
        mGpToken = mJson.optString(K_GP_TOKEN );
        mOriginalStoreProduct = mJson.optString(K_ORIGINAL_STORE_PRODUCT );
        mPriceVal = mJson.optDouble(K_PRICE_VAL, Double.NaN);
        mPriceCurrency = mJson.optString(K_PRICE_CURRENCY );
        mIsRestoredViaStore = mJson.optBoolean(K_RESTORED_VIA_STORE, false);
        mIsAutoRenewal = mJson.optBoolean(K_AUTORENEWAL, false);
    }

    public boolean containsDate(Date date) {

        // Print subscriptions ignore the given date and leave the decision entirely to
        // PrintAboValidator.
        if (mType == TYPE.PRINT_ABO) return PrintAboValidator.isValid(this);

        // an item without a start date contains no date
        boolean notStarted = mStartDate == null || date.before(mStartDate);
        // The end date is exclusive: a date equal to mEndDate counts as past the end, while a date
        // equal to mStartDate is contained. A null end date means the right has no end.
        boolean afterEnd = mEndDate != null && !date.before(mEndDate);

        return !notStarted && !afterEnd;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        AccessItem that = (AccessItem) o;
        // Order id, token, original product, price and sync flag are left out. Two records of the
        // same right with different purchase details therefore compare equal. hashCode hashes
        // exactly these eight fields to stay consistent with this method.
        return mIssueId == that.mIssueId
                && mGroupId == that.mGroupId
                && mType == that.mType
                && mDays == that.mDays
                && Objects.equals(mProductId, that.mProductId)
                && Objects.equals(mPlatform, that.mPlatform)
                && Objects.equals(mStartDate, that.mStartDate)
                && Objects.equals(mEndDate, that.mEndDate);
    }

    public int getDays() {
        return mDays;
    }

    public int getDocId() {
        return mIssueId;
    }

    public Date getEndDate() {
        return mEndDate;
    }

    public String getEndDateStr() {

        // The string is built from the Date on first request and then cached.
        // setSynchronizedWithData clears it so that it is rebuilt.
        if (mEndDateStr == null && mEndDate != null) {
            synchronized (SDF) {
                mEndDateStr = SDF.format(mEndDate);
            }
        }

        return mEndDateStr;
    }

    public String getGpToken() {
        return mGpToken;
    }

    public int getGroupId() {
        return mGroupId;
    }

    public String getOrderId(){
        return mOrderId;
    }

    public String getOriginalStoreProduct() {
        return mOriginalStoreProduct;
    }

    public String getPlatform(){
        return mPlatform;
    }

    public double getPriceAmount() {
        return mPriceVal;
    }

    public String getPriceAmountStr(){

        // NaN stands for no known price and is reported as null rather than as "NaN".
        if ( Double.isNaN( getPriceAmount() ) ) return null;

        return Double.toString( getPriceAmount() );
    }

    public String getPriceCurrency() {
        return mPriceCurrency;
    }

    public String getProductId() {
        return mProductId;
    }

    public int getProductSubscriptionPeriod(){
        return mProductSubscriptionPeriod;
    }

    public Date getStartDate() {
        return mStartDate;
    }

    public String getStartDateStr() {

        if (mStartDateStr == null && mStartDate != null) {
            synchronized (SDF) {
                mStartDateStr = SDF.format(mStartDate);
            }
        }

        return mStartDateStr;
    }
    
    public boolean isAutoRenewal() {
        return mIsAutoRenewal;
    }



    /**
     * flag indicates the object is restored via a store.
     * @return true if the Object was restored by a store.
     */
    public boolean isRestoredViaStore() {
        return mIsRestoredViaStore;
    }

    public TYPE getType() {
        return mType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mType, mDays, mProductId, mGroupId, mIssueId, mPlatform, mStartDate, mEndDate);
    }

    public boolean hasMoreDetailedDataThan(AccessItem other) {

        int score = 0;

        // The score gains one point for each field this item has and the other lacks; an order id
        // of "RESTORED" on the other counts as lacking. A single point is enough for true. Two
        // items can each be more detailed than the other, for example when one has a price and the
        // other has a token.
        if (getOrderId() != null && (other.getOrderId() == null || other.getOrderId().equals("RESTORED") )) {
            score++;
        }

        if (getGpToken() != null && other.getGpToken() == null) {
            score++;
        }

        if (!Double.isNaN(getPriceAmount()) && Double.isNaN(other.getPriceAmount())) {
            score++;
        }

        if (getPriceCurrency() != null && other.getPriceCurrency() == null) {
            score++;
        }

        return score > 0;
    }

    public boolean isAbo() {
        return getType() == TYPE.ABO;
    }

    public boolean isCoupon() {
        return AboProduct.productIdIsCoupon(getProductId());
    }

    public boolean isProbeAbo() {
        return AboProduct.productIdIsProbeAbo(getProductId());
    }

    public boolean isSingleDoc() {
        return getType() == TYPE.SINGLE;
    }

    public boolean isSynchronized() {
        return mSync;
    }

    public void setSynchronized( boolean sync ) {
        mSync = sync;
    }

    /**
     * Clears the cached date strings so the getters format the new dates, then marks the item as
     * synced.
     */
    public void setSynchronizedWithData(Date start, Date end, int days, String transactionId) {
        mStartDate = start;
        mStartDateStr = null;
        mEndDate = end;
        mEndDateStr = null;
        mDays = days;
        mOrderId = transactionId;

        mSync = true;
    }

    public JSONObject toJson() throws JSONException {

        JSONObject jso = new JSONObject();

        jso.put( K_IS_SYNCED_TO_P4P, mSync );

        switch ( mType ){

            case SINGLE:
                jso.put( K_TYPE, K_TYPE_SINGLE );
                break;
            case ABO:
                jso.put( K_TYPE, K_TYPE_ABO );
                break;
            case PRINT_ABO:
                jso.put( K_TYPE, K_TYPE_PRINT );
                break;
        }

        jso.put( K_PRODUCT_SUBSCRIPTION_PERIOD, mProductSubscriptionPeriod );
        jso.put( K_ABO_DAYS, mDays );

        synchronized (SDF) {
            // Dates are written only when present, which matches the null fallback used when
            // reading.
            if ( mStartDate != null) jso.put( K_ABO_START_DATE, SDF.format( mStartDate) );

            if ( mEndDate != null) jso.put( K_ABO_END_DATE, SDF.format(mEndDate) );
        }

        jso.put( K_PRODUCT_ID, mProductId );

        jso.put( K_GROUP_ID, mGroupId );
        jso.put( K_DOC_ID, mIssueId );
        // With Android's JSONObject, putting a null value removes the key instead of storing null.
        jso.put( K_PLATFORM, mPlatform );
        jso.put( K_ORDER_ID, mOrderId );
        jso.put( K_GP_TOKEN, mGpToken );
        jso.put( K_ORIGINAL_STORE_PRODUCT, mOriginalStoreProduct);

		// NaN is left out, so reading the object back falls to the NaN default of optDouble.
		if ( !Double.isNaN( mPriceVal ) ) jso.put( K_PRICE_VAL, mPriceVal );

        if ( mPriceCurrency != null ) jso.put( K_PRICE_CURRENCY, mPriceCurrency );

        jso.put( K_RESTORED_VIA_STORE, mIsRestoredViaStore );
        jso.put( K_AUTORENEWAL, mIsAutoRenewal );

        return jso;
    }

    @Override
    public String toString() {
        return "AccessItem{" +
                "mSync=" + mSync +
                ", mType=" + mType +
                ", mProductSubscriptionPeriod=" + mProductSubscriptionPeriod +
                ", mDays=" + mDays +
                ", mProductId='" + mProductId + '\'' +
                ", mGroupId=" + mGroupId +
                ", mIssueId=" + mIssueId +
                ", mOrderId='" + mOrderId + '\'' +
                ", mGpToken='" + mGpToken + '\'' +
                ", mOriginalStoreProduct='" + mOriginalStoreProduct + '\'' +
                ", mPlatform='" + mPlatform + '\'' +
                ", mPriceVal=" + mPriceVal +
                ", mPriceCurrency='" + mPriceCurrency + '\'' +
                ", mStartDate=" + mStartDate +
                ", mEndDate=" + mEndDate +
                ", mIsRestoredViaStore=" + mIsRestoredViaStore +
                ", mIsAutoRenewal=" + mIsAutoRenewal +
                '}';
    }

    /**
     * These are the storage key names. Renaming one breaks reading of JSON saved under the old
     * name.
     */
    public static final String K_ABO_DAYS = "days";
    public static final String K_GROUP_ID = "gId";
    public static final String K_DOC_ID = "dId";
    public static final String K_TYPE = "type";
    public static final String K_ORDER_ID = "orderId";
    public static final String K_GP_TOKEN = "gpToken";
    public static final String K_ORIGINAL_STORE_PRODUCT = "orygProd";
    public static final String K_PLATFORM = "sys";
    public static final String K_ABO_END_DATE = "dEnd";
    public static final String K_ABO_START_DATE = "dStart";
    public static final String K_PRICE_VAL = "pval";
    public static final String K_PRICE_CURRENCY = "pcurr";
    public static final String K_IS_SYNCED_TO_P4P = "sync";

    /**
     * flag indicates the item was restored via a store.
     */
    public static final String K_RESTORED_VIA_STORE = "restoredViaStore";

    public static final String K_TYPE_SINGLE = "single";
    public static final String K_TYPE_ABO = "abo";
    public static final String K_TYPE_PRINT = "printAbo";
    public static final String K_PRODUCT_ID = "pId";
    public static final String K_PRODUCT_SUBSCRIPTION_PERIOD = "subscriptionPeriod";
    public static final String K_AUTORENEWAL = "autoRenewal";
    /**
     * Repeats the pattern given to SDF above.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";

}
