/*
 * Carries a Google Play purchase with a developer payload, an '&'-separated string of app,
 * document, group, product, price and device identifiers. Two constructors build this payload from
 * an AboProduct with Issue or from an IssueBundle, storing each value in its mPayload field as it
 * is written, and the parsing constructor reads the same layout back. Overridden PurchaseTag
 * getters return payload values, or fall back to them when the superclass value is missing or
 * negative. toJson and fromJson round-trip the payload and Play token, and updateFromPurchase or
 * updateFromPurchaseTag copy store data such as token, order id and purchase time onto an existing
 * tag.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.core.App;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayPurchaseTag extends PurchaseTag {
    protected static final String K_PAYLOAD = "payload";
    protected static final String K_GP_TOKEN = "gpToken";
    /**
     * Set only by updateFromPurchase.
     */
    private String mSignature = null;

    protected int mPayloadVersion;
    protected String mPayloadStr;
    /**
     * Stays -1 when the parsing constructor gets a null payload.
     */
    protected int mPayloadAppBuildType = -1;
    protected int mPayloadAppVersionCode;
    protected String mDocDateStr;
    protected int mPayloadGroupId;
    protected int mPayloadParentGroupId;
    protected int mPayloadBundleId;
    protected int mPayloadDocId;
    protected int mPayloadParentDocId;
    protected int mPayloadAboDays;
    /**
     * NaN marks "no payload price"; getPriceAmount tests for it.
     */
    protected double mPayloadPriceVal = Double.NaN;
    protected String mPayloadCurrency;
    protected String mPayloadAppId;
    protected String mPayloadP4PSsoId;
    protected String mPayloadUdid;
    protected String mGooglePlaytoken;

    /**
     * Parses a payload in the layout built below. Field order: version, build type, version code,
     * purchase type, document date, group id, parent group id, doc id, parent doc id, then bundle
     * id for bundle purchases or subscription days otherwise, then URL-encoded product id, price,
     * currency, app id, SSO id and UDID. Malformed numbers or dates, or too few fields, throw out
     * of the constructor, and callers such as fromJson must handle that.
     */
    public GooglePlayPurchaseTag(long pTime, String intId, String googlePlayToken, String prodId,
                                 String devPayload, boolean subs) throws UnsupportedEncodingException, ParseException {
        super(pTime, -1, intId, prodId);
        mSubscription = subs;
        mGooglePlaytoken = googlePlayToken;
        if(devPayload == null) return;

        // A payload may start with the store product id plus one separator character; for prodId
        // "sku1", a payload "sku1" + any one character + "1&0&…" leaves "1&0&…".
        if(devPayload.startsWith(prodId) && prodId.length() > 0) {
            devPayload = devPayload.substring(prodId.length()+1);
        }

        mPayloadStr = devPayload;
        String payload[] = devPayload.split("&");
        int i = 0;
        mPayloadVersion = Integer.parseInt(payload[i++]);
        mPayloadAppBuildType = Integer.parseInt(payload[i++]);
        mPayloadAppVersionCode =  Integer.parseInt(payload[i++]);
        mPurchaseType = Integer.parseInt(payload[i++]);
        mDocDateStr = payload[i++];
        // The date formatter comes from the superclass and is shared, so parse and format calls
        // are serialized on it.
        synchronized (mDocSdf) {
            mDocDate = mDocSdf.parse(mDocDateStr);
        }
        mPayloadGroupId = Integer.parseInt(payload[i++]);
        mPayloadParentGroupId = Integer.parseInt(payload[i++]);
        mPayloadDocId = Integer.parseInt(payload[i++]);
        mPayloadParentDocId = Integer.parseInt(payload[i++]);
        if(mPurchaseType == PurchaseTag.PURCHASE_TYPE_BUNDLE) {
            mPayloadBundleId = Integer.parseInt(payload[i++]);
        } else {
            mPayloadAboDays = Integer.parseInt(payload[i++]);
        }
        mP4PProductId = URLDecoder.decode(payload[i++], "utf-8");
        mPayloadPriceVal = Double.parseDouble( payload[i++]);
        mPayloadCurrency = URLDecoder.decode(payload[i++], "utf-8");
        mPayloadAppId = URLDecoder.decode(payload[i++], "utf-8");
        mPayloadP4PSsoId = URLDecoder.decode(payload[i++], "utf-8");
        mPayloadUdid = URLDecoder.decode(payload[i++], "utf-8");
    }

    /**
     * Builds payload version 1 with build type 0 for a subscription or single-issue purchase. Here
     * the tenth field is always the subscription period, while the parser reads that slot as a
     * bundle id when the purchase type is PURCHASE_TYPE_BUNDLE.
     */
    public GooglePlayPurchaseTag(AboProduct p, Issue iss) {
        super(p, iss);
        try{
            StringBuilder str = new StringBuilder();
            str.append('1').append('&');
            str.append(mPayloadAppBuildType = 0).append('&');
            str.append(mPayloadAppVersionCode = App.get().p4pInstanceParams().getAppVersionCode()).append('&');
            str.append(mPurchaseType).append('&');
            mDocDate = mDoc.getReleaseDateFull();
            synchronized (mDocSdf) {
                mDocDateStr = mDocSdf.format(mDocDate);
            }
            str.append(mDocDateStr).append('&');
            str.append((mPayloadGroupId = mDoc.getGroupId())).append('&');
            str.append((mPayloadParentGroupId = mDoc.getGroup().getParentGroupId())).append('&');
            str.append((mPayloadDocId = mDoc.getId())).append('&');
            str.append((mPayloadParentDocId = mDoc.getParentId())).append('&');
            str.append((mPayloadAboDays = mProduct.getSubscribtionPeriod())).append('&');

            str.append(URLEncoder.encode(mP4PProductId, "utf-8")).append('&');
            str.append(Double.toString((mPayloadPriceVal = mSkuItem.getPriceVal()))).append('&');
            final String currency = mPayloadCurrency = mSkuItem.getCurrencyCode();
            // Null strings are written as empty fields so the field positions stay fixed.
            str.append(currency == null ? "" : URLEncoder.encode(currency, "utf-8")).append('&');
            final String appId = mPayloadAppId = App.get().p4pInstanceParams().getAPPID();
            str.append(appId == null ? "" : URLEncoder.encode(appId, "utf-8")).append('&');
            final String ssoId = mPayloadP4PSsoId = App.get().p4pInstanceParams().getSSOID();
            str.append(ssoId == null ? "" : URLEncoder.encode(ssoId, "utf-8")).append('&');
            final String udid = mPayloadUdid = App.get().p4pInstanceParams().getUDID();
            str.append(udid == null ? "" : URLEncoder.encode(udid, "utf-8"));

            // Assigned last, so an exception above leaves mPayloadStr null while the fields
            // assigned before the failure keep their values.
            mPayloadStr = str.toString();
        } catch (Throwable t) {
            // payload stays incomplete when building it fails
        }
    }

    /**
     * Bundle variant: the group ids come from the bundle's purchase group instead of the document,
     * and the tenth field is the bundle id.
     */
    public GooglePlayPurchaseTag(IssueBundle ib) {
        super(ib);
        try{
            StringBuilder str = new StringBuilder();
            str.append('1').append('&');
            str.append(mPayloadAppBuildType = 0).append('&');
            str.append(mPayloadAppVersionCode = App.get().p4pInstanceParams().getAppVersionCode()).append('&');
            str.append(mPurchaseType).append('&');
            mDocDate = mDoc.getReleaseDateFull();
            synchronized (mDocSdf) {
                mDocDateStr = mDocSdf.format(mDocDate);
            }
            str.append(mDocDateStr).append('&');
            str.append((mPayloadGroupId = ib.getPurchaseGroup().getGroupId())).append('&');
            str.append((mPayloadParentGroupId = ib.getPurchaseGroup().getParentGroupId())).append('&');
            str.append((mPayloadDocId = mDoc.getId())).append('&');
            str.append((mPayloadParentDocId = mDoc.getParentId())).append('&');
            str.append(mPayloadBundleId = mBundle.getId()).append('&');

            str.append(URLEncoder.encode(mP4PProductId, "utf-8")).append('&');
            str.append(Double.toString((mPayloadPriceVal = mSkuItem.getPriceVal()))).append('&');
            final String currency = mPayloadCurrency = mSkuItem.getCurrencyCode();
            str.append(currency == null ? "" : URLEncoder.encode(currency, "utf-8")).append('&');
            final String appId = mPayloadAppId = App.get().p4pInstanceParams().getAPPID();
            str.append(appId == null ? "" : URLEncoder.encode(appId, "utf-8")).append('&');
            final String ssoId = mPayloadP4PSsoId = App.get().p4pInstanceParams().getSSOID();
            str.append(ssoId == null ? "" : URLEncoder.encode(ssoId, "utf-8")).append('&');
            final String udid = mPayloadUdid = App.get().p4pInstanceParams().getUDID();
            str.append(udid == null ? "" : URLEncoder.encode(udid, "utf-8"));

            mPayloadStr = str.toString();
        } catch (Throwable t) {
            // payload stays incomplete when building it fails
        }
    }

    @Override
    public int getGroupId() {
        return mPayloadGroupId;
    }

    @Override
    public int getBundleId() {
        return mPayloadBundleId;
    }

    @Override
    public long getEndTime() {
        // The end time is the app's current date at each call, not a stored value.
        return App.get().currDate().getTime();
    }

    @Override
    public int getDocId() {
        return mPayloadDocId;
    }

    @Override
    public String getPriceAmount() {
        final String pr = super.getPriceAmount();
        // && binds tighter than ||, so the payload price is used when the superclass amount is
        // null, or when it is empty and a payload price exists.
        return (pr == null || pr.length() == 0 && !Double.isNaN(mPayloadPriceVal)) ? Double.toString(mPayloadPriceVal) : pr;
    }

    @Override
    public String getPriceCurrency() {
        final String cur = super.getPriceCurrency();
        return cur == null || cur.length() == 0 ? mPayloadCurrency : cur;
    }

    @Override
    public double getPriceValue() {
        final double pr = super.getPriceValue();
        return pr < 0 ? mPayloadPriceVal : pr;
    }

    @Override
    public boolean isSamePurchaseItem(PurchaseTag pt) {
        // Two tags match when purchase type, document date and product id agree and their groups
        // agree: by group id if this tag's parent group id is negative, otherwise by parent group
        // id.
        if(pt == null || !(pt instanceof GooglePlayPurchaseTag)) return false;
        if(mPurchaseType != pt.mPurchaseType) return false;
        if(!mDocDate.equals(pt.mDocDate)) return false;
        if(mPayloadParentGroupId < 0) {
            if (mPayloadGroupId != pt.getGroupId()) return false;
        } else if(mPayloadParentGroupId != ((GooglePlayPurchaseTag)(pt)).mPayloadParentGroupId) {
            return false;
        }
        if(!mP4PProductId.equals(pt.mP4PProductId)) return false;
        return true;
    }

    @Override
    public boolean isLegacyPurchaseTag() { return false; }

    @Override
    public int getAboDays() {
        final int val = super.getAboDays();
        return val < 0 ? mPayloadAboDays : val;
    }

    @Override
    public String getGooglePlayToken() {
        // A live SKU item's token takes precedence over the one stored from the purchase or from
        // JSON.
        return mSkuItem != null ? mSkuItem.getGooglePlayToken() : mGooglePlaytoken;
    }

    @Override
    public int getAppBuildType() {
        return mPayloadAppBuildType;
    }

    @Override
    public String toString() {
        return "GooglePlayPurchaseTag={Payload="+mPayloadStr+"}";
    }

    public String toDeveloperPayloadString() {
        return mPayloadStr;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject jsObj = super.toJson();
        jsObj.put(K_GP_TOKEN, mGooglePlaytoken);
        jsObj.put(K_PAYLOAD, mPayloadStr);
        return jsObj;
    }

    /**
     * Rebuilds a tag from toJson output. A missing payload arrives as an empty string, which fails
     * integer parsing, so this returns null; any other failure also gives null. Subscription state
     * is derived from the parsed purchase type rather than read from the JSON.
     */
    public static GooglePlayPurchaseTag fromJson(String jsStr) {
        try {
            final JSONObject jsObj = new JSONObject(jsStr);
            long pTime = jsObj.optLong("purchaseTime");
            String intId = jsObj.optString("orderId");
            String gpToken = jsObj.optString(K_GP_TOKEN);
            String prodId = jsObj.optString("originalStoreProduct");
            String payload = jsObj.optString(K_PAYLOAD);
            final GooglePlayPurchaseTag res = new GooglePlayPurchaseTag(pTime, intId, gpToken, prodId, payload, false);
            res.mSubscription = res.getPurchaseType() == PURCHASE_TYPE_SUBSCRIPTION;
            return res;
        } catch(Throwable th) {
            return null;
        }
    }

    public String getSignature() {
        return mSignature;
    }

    public String getPayloadAppID() {return mPayloadAppId;}
    public String getPayloadP4PSsoId() {return mPayloadP4PSsoId;}
    public String getPayloadUDID() {return mPayloadUdid;}

    public void updateFromPurchase(com.android.billingclient.api.Purchase purchase){
        if(purchase != null){
            mGooglePlaytoken = purchase.getPurchaseToken();
            mTransactionId = purchase.getOrderId();
            // Only the first SKU of the purchase is taken as the store product.
            mOriginalStoreProduct = purchase.getSkus().get(0);
            mPurchaseTime = purchase.getPurchaseTime();
            mSignature = purchase.getSignature();
        }
    }

    /**
     * Copies the same store fields as updateFromPurchase except the signature, which keeps its
     * current value.
     */
    public void updateFromPurchaseTag(PurchaseTag tag){
        if(tag != null){
            mGooglePlaytoken = tag.getGooglePlayToken();
            mTransactionId = tag.getTransactionId();
            mOriginalStoreProduct = tag.getOriginalStoreProductId();
            mPurchaseTime = tag.getPurchaseTime();
        }
    }

    public int getPayloadVersion() {return mPayloadVersion;}
    public int getPayloadAppVersionCode() {return mPayloadAppVersionCode;}
}
