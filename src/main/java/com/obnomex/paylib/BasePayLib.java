/*
 * Holds the shared base for payment back ends and the static access point to the one active
 * instance in `singleton`. Static entry points such as initNoPayments, setGoogleSubsConfig and
 * feedGooglePrices act on that instance, so a back end must be installed before they can do
 * anything. Subclasses supply purchase, restore, item-data and purchase-tag logic. The base class
 * maps subscription SKUs between base and versioned forms using a JSON dictionary. It also
 * installs the static SKU mapping that SkuItem reads when it resolves names.
 */
package com.obnomex.paylib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.IssueBundle;
import com.obnomex.p4p.model.PurchaseTag;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

@SuppressWarnings("all")
public abstract class BasePayLib
{
    public static final String NULL_ACCOUNT_UID = "NULL_ACCOUNT_UID";
    public static final boolean DBG=true;
    public static final String TAG = "PayLib";

    /**
     * The active back end. It is replaced by initNoPayments and read by get and the static
     * helpers, and it stays null until a back end is installed.
     */
    protected static BasePayLib singleton;
    /**
     * Key inside the subscription config JSON whose value replaces mSubsVersionSuffixRegex.
     * setSubsConfigJson removes it so it is never taken for a SKU.
     */
    private static final String SUBS_DICTIONARY_REGEX_ID="suffixesRegEx";

    public interface PayLibPurchaseListener {
        void payLibPurchaseResult(String pSKU, SkuItem plItem, boolean successful, Object payload);
    }
    public interface PayLibRestoreListener
    {
        void payLibItemRestored(String sku, String googlePurchaseToken, Object payload, String asset_path, String issue_path, String purchase_type);

        void payLibSubscriptionPeriodRestored(String sku, String googlePurchaseToken, Object payload, String code, Date invalid_date, Date valid_date, String purchase_type, String asset_path);

        void payLibRestoreFinished(boolean success, int count);

        void onRestoreError();
    }
    public interface PayLibItemDataListener
    {
        /**
         * called after the items' price data has been loaded
         * @param pSkuItem
         */
        void payLibItemDataLoaded(final List<SkuItem> pSkuItem);
    }

    protected BasePayLib(Context pCtx)
    {
        mCtx=pCtx;
    }

    protected Context mCtx;
    /**
     * Maps base subscription SKUs to their version suffix. Its keys also decide
     * isGoogleSubscription. It is null until setSubsConfigJson succeeds.
     */
    protected JSONObject mSubsPriceSuffixDictionary;
    protected boolean mReplaceDotToCommaInPrice=true;

    /**
     * Strips a version suffix such as ".v12" only at a word boundary. "abo.v12" becomes "abo", but
     * "abo.v1234" stays unchanged because no boundary follows one to three digits.
     */
    protected String mSubsVersionSuffixRegex="\\.v[0-9]{1,3}\\b";
    /**
     * Appends the dictionary's suffix for the base SKU. For example, with {"abo":".v2"} the SKU
     * "abo" becomes "abo.v2". An unknown SKU, or no dictionary at all, returns the input
     * unchanged.
     */
    protected String getGoogleSubscriptionVersionedSku(String pBaseSku)
    {
        if (null==mSubsPriceSuffixDictionary)return pBaseSku;
        String s=mSubsPriceSuffixDictionary.optString(pBaseSku,null);
        if (null!=s)return pBaseSku+s;
        return pBaseSku;
    }

    protected String getGoogleSubscriptionBaseSku(String pVersionedSku)
    {
        // replaceFirst removes only the first match, and the pattern can come from the config
        // JSON.
        if (null!=mSubsVersionSuffixRegex)return pVersionedSku.replaceFirst(mSubsVersionSuffixRegex,"");
        return pVersionedSku;
    }
    public boolean isGoogleSubscription(String pSku){
        if(null!=mSubsPriceSuffixDictionary){
            return mSubsPriceSuffixDictionary.has(pSku);
        }
        return false;
    }


    /**
     * The base version never claims an activity result.
     */
    public boolean handleOnActivityResult(int pRequestCode, int pResultCode, Intent pData)
    {
        return false;
    }
    public abstract String purchaseItem(Activity pActivity, PayLibPurchaseListener pListener, SkuItem pItem, Object pPayload);
    /**
     * Passes the purchase tags on as the untyped payloads with no listener. The base overload then
     * returns null unless a subclass overrides it.
     */
    public String upgradeItem(Activity pActivity, SkuItem pOldItem, PurchaseTag pOldPurchase, PurchaseTag pNewPurchase){
       return upgradeItem(pActivity,null,pOldItem,pOldPurchase,pNewPurchase);
    }
    public String upgradeItem(Activity pActivity, PayLibPurchaseListener pListener, SkuItem pOldItem, Object pOldPayload, Object pNewPayload){
        return null;
    }
    public abstract String purchaseItem(Activity pActivity, SkuItem pItem, PurchaseTag pPayload);
    public abstract boolean restoreManagedItems();
    public abstract void loadItemData(PayLibItemDataListener pListener, List<String> pSkuIds, String publicKey);
    /**
     * @return - return true when your payment client checks the receipt and therefore you do not have to do it
     */
    public abstract boolean usesPaymentValidation();
    public abstract void shutdown();
    public String getCurrentUserId()
    {
        synchronized (this) {}
        // The base class has no account, so it reports the NULL_ACCOUNT_UID marker.
        return NULL_ACCOUNT_UID;
    }

    protected boolean setSubsConfigJson(String pJsonEncString)
    {
        try {
            // The field is assigned only after parsing succeeds, so malformed JSON leaves the
            // earlier dictionary in place and returns false.
            mSubsPriceSuffixDictionary=new JSONObject(pJsonEncString);
            if(null!=mSubsPriceSuffixDictionary && mSubsPriceSuffixDictionary.has(SUBS_DICTIONARY_REGEX_ID))
            {
                mSubsVersionSuffixRegex=mSubsPriceSuffixDictionary.getString(SUBS_DICTIONARY_REGEX_ID);
                mSubsPriceSuffixDictionary.remove(SUBS_DICTIONARY_REGEX_ID);
            }
            return true;
        } catch (Throwable e) { }
        return false;
    }
    /**
     * The base class takes no prices, which makes feedGooglePrices return false.
     */
    protected boolean feedPricesCsv(String pCsvPricesTable)
    {
        return false;
    }

    public abstract PurchaseTag createPurchaseTagFromJson(String pStringifiedJson);
    public abstract PurchaseTag createNewPurchaseTag(AboProduct pProduct, Issue pIssue);
    public abstract PurchaseTag createNewPurchaseTag(IssueBundle pBundle);

    public boolean consumeAllPurchases()
    {
        return false;
    }

    public boolean consumePurchases(Set<String> pSkuIds)
    {
        return false;
    }
    public boolean consumePurchases(List<PurchaseTag> pPurchases)
    {
        return false;
    }

    public void setReplaceDotToCommaInPrice(boolean pReplaceDotToCommaInPrice)
    {
        mReplaceDotToCommaInPrice = pReplaceDotToCommaInPrice;
    }

    public static BasePayLib get()
    {
        return singleton;
    }

    public static boolean setGoogleSubsConfig(String pJsonEncoded)
    {
        // Config can only be applied after a back end is installed. Calling this too early returns
        // false and keeps nothing.
        if (null==singleton)return false;
        if (null==pJsonEncoded)return false;
        return singleton.setSubsConfigJson(pJsonEncoded);
    }

    public static boolean initNoPayments(Context pCtx)
    {
        // The old back end is shut down before it is replaced. If constructing NoPayLib then
        // throws, singleton stays null.
        if (null!=singleton)
        {
            singleton.shutdown();
            singleton=null;
        }
        try {
            singleton=new NoPayLib(pCtx);
            return true;
        } catch (Throwable e) {
            Log.e(TAG,"init NoPayLib Failed...",e);
            return false;
        }
    }

    public static SkuMapping getSkuMapping()
    {
        // The mapping is static and shared by every SkuItem.
        return SkuItem.skuMapping;
    }

    /**
     * sets a dictionary based SKU mapping; on failure the mapping is cleared
     */
    public static void setDictionarySkuMapping(String pSkuMappingJsonStr)
    {
        try {
            SkuItem.skuMapping=new DictionarySkuMapping(pSkuMappingJsonStr);
        } catch (Throwable e) {
            Log.e(TAG,"setDictionarySkuMapping failed on skuMappingJsonStr: "+pSkuMappingJsonStr,e);
            // Clearing the mapping makes SkuItem fall back to the raw SKU names.
            SkuItem.skuMapping=null;
        }
    }

    /**
     * feed Google price list (as CSV) to the current pay lib
     * @param pSkuPricesCsv - required format
     * @return false when no pay lib is initialized or it does not accept prices
     */
    public static boolean feedGooglePrices(String pSkuPricesCsv)
    {
        if (null!=singleton)
            return singleton.feedPricesCsv(pSkuPricesCsv);
        return false;
    }
}
