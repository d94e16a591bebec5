/*
 * Collects access items (entitlement records holding product, issue, group, start and end dates
 * and order data) from store purchase tags, print-subscription validators, persisted JSON state
 * and a server restore response, then packages them into an AccessModel. Callers fill the builder
 * through add, copy, loadFromJson or setRestored, may call processRestoreData to rebuild the item
 * list from the restore payload merged with the purchase tags, and finish with build or
 * buildAndUpdate. buildAndUpdate pushes unsynchronized items to the server through the access
 * policy's sync protocol, retries once after a pause, may hand pending consumable purchases to the
 * pay library, and installs the result in the access policy. Each create factory derives an end
 * date by adding the day count to the start date on one shared Calendar.
 */
package com.obnomex.p4p.policies.access;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.AutoAboPeriod;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.IssueBundle;
import com.obnomex.p4p.model.IssueBundleItem;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.p4p.policies.migration.legacyp4p.AboModel.BuyDates;
import com.obnomex.paylib.BasePayLib;
import com.obnomex.util.DateUtils;
import com.obnomex.util.FF;
import com.obnomex.util.SimpleGMTDateFormat;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable, single-use builder: every add, create and restore method works on the same three lists
 * and the restore JSON, and buildAndUpdate is the only method that locks the instance.
 */
public class AccessModelBuilder {

    /**
     * Log tag passed to App.logf for the sync retry messages in buildAndUpdate.
     */
    public static final String TAG = "P4PLib2";
    /**
     * Order id given to restored items when the restore data carries none; processPaymentsFromItem
     * never overwrites an existing item's order id with this value.
     */
    public static final String RESTORED_ORDER_ID = "RESTORED";

    /**
     * Parses the "yyyy-MM-dd" purchase dates in processPaymentsFromItem; processAccessItems uses
     * its own local formatter instead.
     */
    protected SimpleDateFormat SDF = new SimpleGMTDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Shared calendar for end-date arithmetic; each factory calls setTime before add, so no offset
     * carries over from one item to the next.
     */
    protected Calendar mCalendar = DateUtils.getCalendar();

    /**
     * Store purchase tags, filled by setRestored or loadFromJson; processAccessItems turns each of
     * them into items through restorePurchase.
     */
    protected List<PurchaseTag> mPurchaseTags = new ArrayList<PurchaseTag>();
    /**
     * Purchases still waiting to be finished; buildAndUpdate clears this list only after a fully
     * successful sync when none of the tags is a consumable with a token.
     */
    protected List<PurchaseTag> mPendingPurchaseTags = new ArrayList<PurchaseTag>();
    /**
     * Working list of access items; build hands this list to the AccessModel constructor, and most
     * add paths append to it without a duplicate check.
     */
    protected List<AccessItem> mItems = new ArrayList<AccessItem>();

    /**
     * Server restore response; processRestoreData only acts on it when its "status" field is "ok".
     */
    protected JSONObject mP4PRestore = null;

    /**
     * Inserts an item unless an equal one (by AccessItem.equals, via indexOf) is already listed;
     * in that case the new item replaces the old one only when hasMoreDetailedDataThan prefers it,
     * so this path keeps at most one entry per equal key.
     */
    private void addAccessItem(AccessItem item) {
        boolean found = false;
        int idx = mItems.indexOf(item);
        if (idx >= 0) {
            found = true;
            AccessItem existingItem = mItems.get(idx);
            if (item.hasMoreDetailedDataThan(existingItem)) {
                mItems.set(idx, item);
            }
        }

        if (!found) {
            mItems.add(item);
        }
    }

    /**
     * Creates and appends an item for a purchase described by legacy BuyDates. Both branches pass
     * the same arguments, and createAccessItem picks the type from the day count: DAYS 1 gives
     * SINGLE ending one day after START_DATE, DAYS 30 gives ABO ending 30 days after it. The item
     * is filed under the issue group's parent group, or the group itself when it has no parent.
     */
    public AccessItem add(AboProduct p, BuyDates buyDates, Issue i, String orderId) {
        AccessItem item = null;
        if (buyDates.DAYS == 1) {
            //SINGLE_PURCHASE
            item = createAccessItem(p.getProductId(), p.getSubscribtionPeriod(), i.getId(), i.getGroup().getParentGroupIdOrSelfId(), buyDates.START_DATE, 1, orderId, null, null, Double.NaN, null, false, false);
        } else {
            //ABO
            item = createAccessItem(p.getProductId(), p.getSubscribtionPeriod(), i.getId(), i.getGroup().getParentGroupIdOrSelfId(), buyDates.START_DATE, buyDates.DAYS, orderId, null, null, Double.NaN, null, false, false);
        }
        // createAccessItem returns null when building throws, so only a built item reaches the
        // list; the caller still receives the null.
        if (item != null) {
            mItems.add(item);
        }
        return item;
    }

    /**
     * Turns one store purchase tag into access items and returns the primary one. A tag without an
     * AboProduct is treated as a bundle: a bundle is also missing, so null is returned; otherwise
     * one item is keyed by the bundle product id, purchase document, purchase group and release
     * date with 0 days, which gives type SINGLE and an end date equal to the start. For a product
     * type matched by no case the method appends nothing and returns null.
     */
    public AccessItem add(PurchaseTag tag) {
        AccessItem item = null;

        AboProduct p = tag.getAboProduct();
        if (p == null) {
            // special product (e.g. bundle)
            IssueBundle b = tag.getBundle();
            if (b == null) {
                return null;
            }
            item = createAccessItem(b.getProductId(), 0, b.getPurchaseDocument().getId(), b.getPurchaseGroup().getGroupId(), b.getReleaseDateFull(),
                    0, tag.getTransactionId(), tag.getGooglePlayToken(), tag.getOriginalStoreProductId(),
                    tag.getPriceValue(), tag.getPriceCurrency(), false, false);
            mItems.add(item);
        } else {

            switch (p.getType()) {
                case SINGLE_PURCHASE:
                    // Single purchases start at the tag's document date, or at the purchase time
                    // when there is none; with 1 day, the end date falls one day after the start.
                    item = createAccessItem(tag.getP4PProductId(), 1, tag.getDocId(), tag.getGroupId(), tag.getDocDate() != null ? tag.getDocDate() : new Date(tag.getPurchaseTime()), 1,
                            tag.getTransactionId(), tag.getGooglePlayToken(), tag.getOriginalStoreProductId(), tag.getPriceValue(), tag.getPriceCurrency(), false, false);
                    mItems.add(item);
                    break;

                case ABO_30:
                case ABO_60:
                case ABO_90:
                case ABO_180:
                case ABO_365:
                case ABO_XDAYS:
                    //get start date and days
                    BuyDates buyDates = App.get().getAccessPolicy().calcDateAndDays(p, App.get().currDate(), tag.getIssue());

                    item = createAccessItem(tag.getP4PProductId(), p.getSubscribtionPeriod(), tag.getDocId(), tag.getGroupId(), buyDates.START_DATE, buyDates.DAYS,
                            tag.getTransactionId(), tag.getGooglePlayToken(), tag.getOriginalStoreProductId(), tag.getPriceValue(), tag.getPriceCurrency(), false, false);
                    mItems.add(item);

                    //if we have a state, check if product is valid in other groups as well
                    if (App.get().getState() != null &&
                            App.get().getState().getPdfPlaces() != null &&
                            App.get().getState().getPdfPlaces().getGroups() != null) {

                        for (Group group : App.get().getState().getPdfPlaces().getGroups()) {
                            if (group.hasProduct(tag.getP4PProductId()) && group.getGroupId() != tag.getGroupId()) {
                                //grab issue for this group
                                Issue preIssue = tag.getGroup().getDocumentById(tag.getDocId());
                                Issue postIssue = group.getDocumentById(tag.getDocId());
                                if (postIssue == null && preIssue != null) {
                                    postIssue = group.getDocumentByDate(preIssue.getReleaseDateFull());
                                }

                                int issueId = postIssue != null ? postIssue.getId() : -1;

                                AccessItem tmp = createAccessItem(tag.getP4PProductId(), p.getSubscribtionPeriod(), issueId, group.getGroupId(), buyDates.START_DATE,
                                        buyDates.DAYS, tag.getTransactionId(), tag.getGooglePlayToken(), tag.getOriginalStoreProductId(),
                                        tag.getPriceValue(), tag.getPriceCurrency(), false, false);
                                mItems.add(tmp);
                            }
                        }
                    }

                    break;
            }
        }

        return item;
    }

    /**
     * Adds the print-subscription item for a VALID validator and returns it, or returns null for
     * any other state. The item starts at the current app date; an item already listed with the
     * same product id (only the first match) is removed first, so validating the same code again
     * replaces the entry instead of duplicating it.
     */
    public AccessItem add(PrintAboValidator validator) {
        if (validator != null && validator.getState() == PrintAboValidator.STATE.VALID) {
            Group printGroup = validator.getGroup();
            AccessItem accessItem = createPrintAboAccessItem(validator, App.get().currDate());
            if (accessItem != null) {
                AccessItem oldItem = null;
                for (AccessItem tmp : mItems) {
                    if (tmp.getProductId().equals(accessItem.getProductId())) {
                        oldItem = tmp;
                        break;
                    }
                }
                if (oldItem != null) mItems.remove(oldItem);
                mItems.add(accessItem);
            }
            return accessItem;
        }
        return null;
    }

    /**
     * Adds the tag only when the list holds no equal tag; returns true when it was added and false
     * for a duplicate.
     */
    public boolean addPending(PurchaseTag tag) {
        if (!mPendingPurchaseTags.contains(tag)) {
            mPendingPurchaseTags.add(tag);
            return true;
        }
        return false;
    }

    /**
     * Wraps the current items, tags, pending tags and restore JSON into an AccessModel without
     * contacting the server.
     */
    public AccessModel build() {
        return new AccessModel(mItems, mPurchaseTags, mPendingPurchaseTags, mP4PRestore);
    }

    /**
     * Builds the model, syncs unsynchronized items to the server, and installs the model in the
     * access policy, all while holding this builder's lock. The model is built before syncing and
     * is rebuilt only when the pending list gets cleared, so in other cases the installed model is
     * the one built from the state before sync.
     */
    public AccessModel buildAndUpdate() {
        synchronized (this) {
            AccessModel ret = build();

            int syncErrors = syncToP4P();
            // One retry only: if the second pass still reports errors, the code carries on with
            // the model built earlier and skips the pending-tag handling below.
            if (syncErrors > 0) {
                // set again (one retry)
                App.logf(TAG, "setAccessModel->run with " + syncErrors + " syncErrors");

                try {
                    // Two-second pause before the retry; an interrupt is swallowed and the retry
                    // runs at once.
                    Thread.sleep(2000);
                } catch (InterruptedException e) { /* ignore */ }

                syncErrors = syncToP4P();
                App.logf(TAG, "setAccessModel->run with " + syncErrors + " syncErrors after retry...");
            }

            // Pending tags are handled only after every item synced. Tags that are consumable and
            // carry a non-empty store token go to consumePurchases, and the pending list is left
            // as it is here; when no tag qualifies, the list is cleared and the model rebuilt
            // without them. Example: two pending tags, one consumable with a token, means one tag
            // is passed on and neither is removed here.
            if (syncErrors == 0 && mPendingPurchaseTags.size() > 0) {
                List<PurchaseTag> consumables = new ArrayList<PurchaseTag>();
                for (PurchaseTag t : mPendingPurchaseTags) {
                    String token = t.getGooglePlayToken();
                    if (token != null && token.length() > 0 && t.isConsumable())
                        consumables.add(t);
                }
                if (consumables.size() > 0) {
                    BasePayLib.get().consumePurchases(consumables);
                } else {
                    mPendingPurchaseTags.clear();
                    ret = build();
                }
            }
            // Installed whether or not syncing succeeded, so the access policy always receives the
            // latest model.
            App.get().getAccessPolicy().setAccessModel(ret);

            return ret;
        }
    }

    /**
     * Appends another model's tags, pending tags and items to this builder and takes its restore
     * JSON; entries already present are kept, so copying into a filled builder can give repeated
     * entries.
     */
    public void copy(AccessModel model) {
        mPurchaseTags.addAll(model.mPurchaseTags);
        mPendingPurchaseTags.addAll(model.mPendingPurchaseTags);
        mP4PRestore = model.mP4PRestore;

        mItems.addAll(model.getItems());
    }

    /**
     * Builds an ABO item from restored data and marks it synchronized, because it already exists
     * on the server. A given end date is used as is; with none, the end is start plus the
     * duration. Example: a duration of 30 and no end date gives an end 30 days after the start. A
     * null start with a null end makes Calendar.setTime throw, and the method then returns null.
     * The order id falls back to RESTORED_ORDER_ID.
     */
    public AccessItem createAboAccessItemRestored(String item_product_id,
                                                  int item_subscription_period,
                                                  int item_issue_id, int item_group_id,
                                                  int item_duration_days, Date start_date_or_null,
                                                  Date end_date_or_null,
                                                  String platform, String originalStoreProduct,
                                                  String gpToken, String order_id,
                                                  double price_val, String currency,
                                                  boolean is_already_restored_via_store,
                                                  boolean isAutoRenewal) {

        // Any Throwable while building makes the method return null, so callers must check the
        // result.
        try {
            AccessItem item = new AccessItem();
            item.mType = AccessItem.TYPE.ABO;
            item.setSynchronized(true);
            item.mProductSubscriptionPeriod = item_subscription_period;
            item.mDays = item_duration_days;
            item.mProductId = item_product_id;
            item.mIssueId = item_issue_id;
            item.mGroupId = item_group_id;
            item.mStartDate = start_date_or_null;
            if (end_date_or_null == null) {
                mCalendar.setTime(item.mStartDate);
                mCalendar.add(Calendar.DAY_OF_YEAR, item.mDays);
                Date tmpDate = mCalendar.getTime();
                item.mEndDate = tmpDate;
            } else {
                item.mEndDate = end_date_or_null;
            }
            item.mOrderId = order_id != null ? order_id : RESTORED_ORDER_ID;
            item.mOriginalStoreProduct = originalStoreProduct;
            item.mGpToken = gpToken;
            item.mPlatform = platform;
            item.mPriceVal = price_val;
            item.mPriceCurrency = currency;
            item.mIsRestoredViaStore = is_already_restored_via_store;
            item.mIsAutoRenewal = isAutoRenewal;
            return item;
        } catch (Throwable t) {
            // ignore
        }
        return null;
    }

    /**
     * Builds a new, not yet synchronized item (unlike the Restored factories, it never calls
     * setSynchronized) for a fresh purchase. The type is ABO only when days is greater than 1, so
     * 0 or 1 days yields SINGLE. The platform comes from the instance parameters. The end date is
     * start plus days, or null when the start is null; example: a start on day D with days 0 gives
     * an end of D too.
     */
    public AccessItem createAccessItem(String productId, int productSubscriptionPeriod, int issueId, int groupId, Date startDate, int days, String orderId, String token, String originalStoreProduct, double price, String currency, boolean isRestoredViaStore, boolean isAutorenewal) {
        try {
            AccessItem item = new AccessItem();
            item.mType = days > 1 ? AccessItem.TYPE.ABO : AccessItem.TYPE.SINGLE;
            item.mProductSubscriptionPeriod = productSubscriptionPeriod;
            item.mDays = days;
            item.mProductId = productId;
            item.mIssueId = issueId;
            item.mGroupId = groupId;
            item.mStartDate = startDate;
            if (startDate != null) {
                mCalendar.setTime(item.mStartDate);
                mCalendar.add(Calendar.DAY_OF_YEAR, item.mDays);
                Date endTime = mCalendar.getTime();
                item.mEndDate = endTime;
            } else {
                item.mEndDate = null;
            }
            item.mOrderId = orderId;
            item.mGpToken = token;
            item.mOriginalStoreProduct = originalStoreProduct;
            // Platform comes from the running instance, while the Restored factories take it as an
            // argument.
            item.mPlatform = App.get().p4pInstanceParams().getOsType();
            item.mPriceVal = price;
            item.mPriceCurrency = currency;
            item.mIsRestoredViaStore = isRestoredViaStore;
            item.mIsAutoRenewal = isAutorenewal;
            return item;
        } catch (Throwable t) {
            //nothing to do
        }

        return null;
    }

    /**
     * Builds a synchronized coupon item: ABO when the duration is over one day, SINGLE otherwise,
     * ending duration days after the start. A null start makes setTime throw, so the method
     * returns null. The order id comes from the coupon or falls back to RESTORED_ORDER_ID.
     */
    public AccessItem createCouponAccessItemRestored(String item_product_id,
                                                     int item_issue_id, int item_group_id,
                                                     int item_duration_days,
                                                     Date start_date,
                                                     String platform,
                                                     String coupon_order_id) {
        try {
            AccessItem item = new AccessItem();
            item.mType = item_duration_days > 1 ? AccessItem.TYPE.ABO : AccessItem.TYPE.SINGLE;
            item.setSynchronized(true);
            item.mDays = item_duration_days;
            item.mProductId = item_product_id;
            item.mIssueId = item_issue_id;
            item.mGroupId = item_group_id;
            item.mStartDate = start_date;
            mCalendar.setTime(item.mStartDate);
            mCalendar.add(Calendar.DAY_OF_YEAR, item.mDays);
            Date tmpDate = mCalendar.getTime();
            item.mEndDate = tmpDate;
            item.mOrderId = coupon_order_id != null ? coupon_order_id : RESTORED_ORDER_ID;
            item.mPlatform = platform;
            return item;
        } catch (Throwable t) {
            // ignore
        }
        return null;
    }

    /**
     * Builds a PRINT_ABO item with 0 days and no end date. The product id is generated from the
     * validator's code, plz and the parent-or-own group id, and the same string serves as the
     * order id, so add and remove can find the item by product id.
     */
    public AccessItem createPrintAboAccessItem(PrintAboValidator validator, Date start) {
        try {
            AccessItem item = new AccessItem();
            item.mType = AccessItem.TYPE.PRINT_ABO;
            item.mDays = 0;
            item.mProductId = PrintAboValidator.genPrintAboProductId(
                    validator.getCode(), validator.getPlz(), validator.getGroup().getParentGroupIdOrSelfId());
            item.mGroupId = validator.getGroup().getParentGroupIdOrSelfId();
            item.mStartDate = start;

            item.mEndDate = null;

            item.mOrderId = item.mProductId;
            item.mPlatform = App.get().p4pInstanceParams().getOsType();
            return item;
        } catch (Throwable t) {
            // ignore
        }
        return null;
    }

    /**
     * Rebuilds a synchronized PRINT_ABO item from a restored product id; the id is rejected with
     * null when getPrintAboCodesFromProduct cannot get codes from it. The order id is always
     * RESTORED_ORDER_ID.
     */
    public AccessItem createPrintAboAccessItemRestored(String mProductId, int mGroupId,
                                                       Date mStartDate,
                                                       String mPlatform) {
        try {
            if (PrintAboValidator.getPrintAboCodesFromProduct(mProductId) == null) {
                return null;
            }

            AccessItem item = new AccessItem();
            item.mType = AccessItem.TYPE.PRINT_ABO;
            item.setSynchronized(true);
            item.mDays = 0;
            item.mProductId = mProductId;
            item.mGroupId = mGroupId;
            item.mStartDate = mStartDate;

            item.mEndDate = null;

            item.mOrderId = RESTORED_ORDER_ID;
            item.mPlatform = mPlatform;
            return item;
        } catch (Throwable t) {
            // ignore
        }
        return null;
    }

    /**
     * Builds a synchronized SINGLE item with period and days fixed at 1, so the end is one day
     * after the start; auto-renewal is always false. A null start makes setTime throw, and the
     * method then returns null.
     */
    public AccessItem createSinglePurchaseAccessItemRestored(String item_product_id,
                                                             int item_issue_id, int item_group_id,
                                                             Date start_date,
                                                             String platform,
                                                             String originalStoreProduct,
                                                             String gpToken,
                                                             String order_id,
                                                             double price_val, String currency,
                                                             boolean is_already_restored_via_store) {
        try {
            AccessItem item = new AccessItem();
            item.mType = AccessItem.TYPE.SINGLE;
            item.setSynchronized(true);
            item.mProductSubscriptionPeriod = 1;
            item.mDays = 1;
            item.mProductId = item_product_id;
            item.mIssueId = item_issue_id;
            item.mGroupId = item_group_id;
            item.mStartDate = start_date;
            mCalendar.setTime(item.mStartDate);
            mCalendar.add(Calendar.DAY_OF_YEAR, item.mDays);
            Date tmpDate = mCalendar.getTime();
            item.mEndDate = tmpDate;
            item.mOrderId = order_id != null ? order_id : RESTORED_ORDER_ID;
            item.mOriginalStoreProduct = originalStoreProduct;
            item.mGpToken = gpToken;
            item.mPlatform = platform;

            item.mPriceVal = price_val;
            item.mPriceCurrency = currency;
            item.mIsRestoredViaStore = is_already_restored_via_store;
            item.mIsAutoRenewal = false;

            return item;
        } catch (Throwable t) {
            // ignore
        }
        return null;
    }

    /**
     * Returns the first item whose product id equals the tag's, ignoring case, but only when the
     * tag's product id matches SINGLE_PURCHASE_DATE_PATTERN; for any other id this returns null
     * even if items exist. restorePurchase skips a tag when this finds an item.
     */
    protected AccessItem getItemForPurchase(PurchaseTag tag) {
        for (int i = 0; i < mItems.size(); i++) {
            AccessItem item = mItems.get(i);
            if (item.getProductId().equalsIgnoreCase(tag.getP4PProductId())) {
                if (tag.getP4PProductId().matches(AboProduct.SINGLE_PURCHASE_DATE_PATTERN)) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Returns a new list of this group's items; a null date returns all of them, otherwise only
     * the items whose containsDate accepts the date.
     */
    public List<AccessItem> getItems(int groupId, Date date) {
        List<AccessItem> items = new ArrayList<AccessItem>();
        for (AccessItem it : mItems) {
            if (it.getGroupId() == groupId) {
                if (date == null) {
                    items.add(it);
                } else {
                    if (it.containsDate(date)) {
                        items.add(it);
                    }
                }
            }
        }
        return items;
    }

    /**
     * Like the group lookup, but matches product ids ignoring case; restorePurchase calls it with
     * a period's start day to avoid creating an item twice.
     */
    public List<AccessItem> getItems(String productId, Date date) {
        List<AccessItem> items = new ArrayList<AccessItem>();
        for (AccessItem it : mItems) {
            if (it.getProductId().equalsIgnoreCase(productId)) {
                if (date == null) {
                    items.add(it);
                } else if (it.containsDate(date)) {
                    items.add(it);
                }
            }
        }
        return items;
    }

    /**
     * A null transaction id selects items with a null order id; otherwise the order id must be
     * exactly equal, including case.
     */
    public List<AccessItem> getItemsByTransactionId(String transactionId) {
        List<AccessItem> items = new ArrayList<AccessItem>();
        if (transactionId == null) {
            for (AccessItem item : mItems) {
                if (item.getOrderId() == null) {
                    items.add(item);
                }
            }
        } else {
            for (AccessItem item : mItems) {
                if (transactionId.equals(item.getOrderId())) {
                    items.add(item);
                }
            }
        }

        return items;
    }

    /**
     * Returns the live list, so changes made by the caller change this builder.
     */
    public List<PurchaseTag> getPendingTags() {
        return mPendingPurchaseTags;
    }

    /**
     * Collects the items still waiting for a server sync, in list order, into a new list.
     */
    public List<AccessItem> getUnsyncedItems() {
        List<AccessItem> unsynced = new ArrayList<AccessItem>();
        for (AccessItem it : mItems) {
            if (!it.isSynchronized()) {
                unsynced.add(it);
            }
        }
        return unsynced;
    }

    /**
     * Appends persisted state; nothing is cleared first. A missing "savedP4PRestore" sets the
     * restore JSON to null, and missing arrays leave their lists unchanged. An item that fails to
     * parse is skipped silently, as is any tag the pay library cannot create.
     */
    public void loadFromJson(JSONObject stateObj) {
        mP4PRestore = stateObj.optJSONObject("savedP4PRestore");

        JSONArray jItems = stateObj.optJSONArray("savedAccessItems");
        if (jItems != null) {
            for (int i = 0; i < jItems.length(); i++) {
                JSONObject il = jItems.optJSONObject(i);
                try {
                    AccessItem item = new AccessItem(il);
                    mItems.add(item);
                } catch (Throwable t) { /* ignore */ }
            }
        }

        JSONArray jTags = stateObj.optJSONArray("savedPurchaseTags");
        if (jTags != null) {
            for (int i = 0; i < jTags.length(); i++) {
                String jTag = jTags.optString(i);
                PurchaseTag tag = BasePayLib.get().createPurchaseTagFromJson(jTag);
                if (tag != null) {
                    mPurchaseTags.add(tag);
                }
            }
        }

        JSONArray jPendingTags = stateObj.optJSONArray("pendingPurchaseTags");
        if (jPendingTags != null) {
            for (int i = 0; i < jPendingTags.length(); i++) {
                String jTag = jPendingTags.optString(i);
                PurchaseTag tag = BasePayLib.get().createPurchaseTagFromJson(jTag);
                if (tag != null) {
                    mPendingPurchaseTags.add(tag);
                }
            }
        }
    }

    /**
     * Rebuilds mItems from the server restore payload and the store purchase tags. It first sets
     * aside the current print-subscription items and unsynchronized items and indexes every
     * current item, then clears the list. Next it turns each restored payment into items and then
     * adds items from each tag through restorePurchase, marking them synchronized when the server
     * already knows them. Finally it puts back saved unsynchronized and print-subscription items
     * the rebuild did not produce. Without app state or PdfPlaces it returns before touching
     * anything; malformed payload JSON or dates throw.
     */
    protected void processAccessItems()
            throws ParseException, JSONException {
        List<AccessItem> savedPrintAboItems = new ArrayList<AccessItem>();
        List<AccessItem> savedUnsyncedItems = new ArrayList<AccessItem>();
        // Keyed by the item itself, so a freshly built item that equals a saved one can fetch the
        // saved instance and inherit its order id and tokens.
        Map<AccessItem, AccessItem> savedItems = new HashMap<AccessItem, AccessItem>(mItems.size() * 2);
        List<AccessItem> restoredItems = new ArrayList<AccessItem>();
        Set<String> restoredProductIds = new HashSet<String>();
        // Local "yyyy-MM-dd" parser for the purchase dates in the restore payload.
        DateFormat sdf = new SimpleGMTDateFormat("yyyy-MM-dd");
        AppState state = App.get().getState();

        if (state == null) {
            return;
        }

        PdfPlaces places = state.getPdfPlaces();
        if (places == null) {
            return;
        }

        // Print-subscription and unsynchronized items are kept aside because the payload may not
        // contain them; every item, synchronized or not, goes into the lookup map.
        for (int i = 0; i < mItems.size(); i++) {
            AccessItem item = mItems.get(i);
            if (item.getType() == AccessItem.TYPE.PRINT_ABO) {
                savedPrintAboItems.add(item);
            } else if (!item.isSynchronized()) {
                savedUnsyncedItems.add(item);
            }
            savedItems.put(item, item);
        }

        // From here on mItems holds only items rebuilt in this call.
        mItems.clear();

        // get restored payments
        JSONArray jPayments = mP4PRestore.getJSONArray("payments");
        l_nextPayment:
        for (int i = 0; i < jPayments.length(); i++) {
            JSONObject p = jPayments.getJSONObject(i);
            JSONObject product = p.getJSONObject("product");
            String productId = product.getString("productId");
            restoredProductIds.add(productId);
            int subscriptionPeriod = product.getInt("subscriptionPeriod");
            // issueID receives the payload's "groupID" and issuePK its "issueID"; both default to
            // -1 when absent.
            int issueID = p.optInt("groupID", -1);
            int issuePK = p.optInt("issueID", -1);
            JSONArray purchases = p.getJSONArray("purchases");

            // check if group still exists otherwise continue with next
            Group group = places.findGroupById(issueID);
            if (group == null) {
                continue;
            }

            AboProduct aboProduct = group.getAboProductById(productId);
            IssueBundle bundle = state.getBundles() == null ? null : state.getBundles().getBundleByProductId(productId, false);
            // Three cases: a subscription or single product the group still sells, a known bundle,
            // or neither (coupon, print subscription or a product this build does not know).
            if (aboProduct != null || bundle != null) {
                if (aboProduct != null) {
                    // check aboProduct by type
                    for (int j = 0; j < purchases.length(); j++) {
                        JSONObject o = purchases.getJSONObject(j);
                        int days = o.getInt("days");
                        Date startDate = sdf.parse(o.getString("date"));
                        String sysName = o.optString("sys");
                        String orderId = o.optString("orderId", null);
                        o.optString("transactionId", null);
                        String savedGpToken = o.optString("gpToken", null);
                        String savedOriginalStoreProduct = o.optString("originalStoreProductId", null);

                        // Single purchases give one item per purchase entry in the payment's
                        // group. A saved item that equals it passes on its order id and fills in a
                        // missing store token or original store product.
                        switch (aboProduct.getType()) {
                            case SINGLE_PURCHASE:
                                AccessItem it = createSinglePurchaseAccessItemRestored(productId, issuePK, issueID,
                                        startDate, sysName, savedOriginalStoreProduct, savedGpToken, orderId, Double.NaN, null, false);
                                if (it != null) {
                                    AccessItem existingItem = savedItems.get(it);
                                    if (existingItem != null) {
                                        it.mOrderId = existingItem.mOrderId;
                                        if (it.mGpToken == null && existingItem.mGpToken != null) {
                                            it.mGpToken = existingItem.mGpToken;
                                        }
                                        if (it.mOriginalStoreProduct == null && existingItem.mOriginalStoreProduct != null) {
                                            it.mOriginalStoreProduct = existingItem.mOriginalStoreProduct;
                                        }
                                    }
                                    mItems.add(it);
                                }
                                break;
                            // Subscriptions are copied into every group that sells the product,
                            // each copy pointing at the matching issue in that group and
                            // inheriting data from an equal saved item.
                            default:
                                for (Group g : state.getPdfPlaces().getGroups()) {
                                    if (g.hasProduct(productId)) {
                                        AccessItem tmp = null;
                                        issueID = g.getGroupId();

                                        // try to get issue either by preset or by calendar
                                        Issue preIssue = group.getDocumentById(issuePK);
                                        Issue postIssue = g.getDocumentById(issuePK);
                                        if (preIssue == null) {
                                            preIssue = g.getDocumentByDate(startDate);
                                        }
                                        if (postIssue == null && preIssue != null) {
                                            postIssue = g.getDocumentByDate(preIssue.getReleaseDateFull());
                                        }

                                        int issuePKPost = postIssue != null ? postIssue.getId() : -1;
                                        tmp = createAboAccessItemRestored(productId, aboProduct.getSubscribtionPeriod(),
                                                issuePKPost, issueID, days, startDate, null,
                                                sysName, savedOriginalStoreProduct, savedGpToken, orderId, Double.NaN, null, false, false);
                                        if (tmp != null) {
                                            AccessItem existingItem = savedItems.get(tmp);
                                            if (existingItem != null) {
                                                tmp.mOrderId = existingItem.mOrderId;
                                                if (tmp.mGpToken == null && existingItem.mGpToken != null) {
                                                    tmp.mGpToken = existingItem.mGpToken;
                                                }
                                                if (tmp.mOriginalStoreProduct == null && existingItem.mOriginalStoreProduct != null) {
                                                    tmp.mOriginalStoreProduct = existingItem.mOriginalStoreProduct;
                                                }
                                            }
                                            mItems.add(tmp);
                                        }
                                    }
                                }
                                break;
                        }
                    }
                } else {
                    // Bundle payments: the duration is raised to the longest subscription period
                    // among the bundle's items, and that value is passed as both period and
                    // duration. Example: an entry of 7 days in a bundle with 30- and 90-day items
                    // becomes 90. Only the order id is taken from an equal saved item.
                    for (int j = 0; j < purchases.length(); j++) {
                        JSONObject o = purchases.getJSONObject(j);
                        int days = o.getInt("days");
                        Date startDate = sdf.parse(o.getString("date"));
                        String sysName = o.optString("sys");
                        String orderId = o.optString("orderId", null);
                        o.optString("transactionId", null);
                        String savedGpToken = o.optString("gpToken", null);
                        String savedOriginalStoreProduct = o.optString("originalStoreProductId", null);

                        // find highest subscription time in this bundle to retro-calculate duration
                        for (IssueBundleItem it : bundle.getItems(null)) {
                            Group grp = state.getPdfPlaces().findGroupById(it.getGroupId());
                            AboProduct prod = grp.getAboProductById(it.getProductId());
                            if (prod != null) {
                                days = Math.max(prod.getSubscribtionPeriod(), days);
                            }
                        }

                        AccessItem tmp = null;
                        tmp = createAboAccessItemRestored(productId, days, issuePK, issueID, days, startDate, null,
                                sysName, savedOriginalStoreProduct, savedGpToken, orderId, Double.NaN, null, false, false);
                        if (tmp != null) {
                            AccessItem existingItem = savedItems.get(tmp);
                            if (existingItem != null) {
                                tmp.mOrderId = existingItem.mOrderId;
                            }
                            mItems.add(tmp);
                        }
                    }
                }
            } else {
                // Coupons use only the first purchase entry; the order id comes from the access
                // policy.
                if (AboProduct.productIdIsCoupon(productId)) {
                    JSONObject o = purchases.getJSONObject(0);
                    AccessItem it = createCouponAccessItemRestored(productId, issuePK, issueID,
                            o.getInt("days"), sdf.parse(o.getString("date")), o.optString("sys"),
                            App.get().getAccessPolicy().getCouponOrderId(productId));
                    if (it != null) {
                        mItems.add(it);
                    }
                } else if (productId.startsWith("PrintAbo.")) {
                    // if we have a printabo build from a restored product id
                    // check if we had a printabo in savedPrintAbos before
                    for (int k = 0; k < savedPrintAboItems.size(); k++) {
                        AccessItem sit = savedPrintAboItems.get(k);
                        if (sit.getProductId().equalsIgnoreCase(productId)) {
                            // we found a printabo in saved Products
                            // so nothing to do here
                            continue l_nextPayment;
                        }
                    }
                    JSONObject o = purchases.getJSONObject(0);
                    AccessItem it = createPrintAboAccessItemRestored(
                            productId, issueID,
                            sdf.parse(o.getString("date")),
                            o.optString("sys")
                    );
                    savedPrintAboItems.add(it);
                } else {
                    // product unknown in current state: only remember restored items for sync check
                    for (int j = 0; j < purchases.length(); j++) {
                        JSONObject o = purchases.getJSONObject(j);
                        int days = o.getInt("days");
                        Date startDate = sdf.parse(o.getString("date"));
                        String sysName = o.optString("sys");
                        String orderId = o.optString("orderId", null);
                        o.optString("transactionId", null);
                        String savedGpToken = o.optString("gpToken", null);
                        String savedOriginalStoreProduct = o.optString("originalStoreProductId", null);

                        AccessItem it;
                        if (subscriptionPeriod == 1) {
                            it = createSinglePurchaseAccessItemRestored(productId, issuePK, issueID,
                                    startDate, sysName, savedOriginalStoreProduct, savedGpToken, orderId, Double.NaN, null, false);
                        } else if (subscriptionPeriod > 1) {
                            it = createAboAccessItemRestored(productId, subscriptionPeriod, issuePK, issueID, days, startDate, null,
                                    sysName, savedOriginalStoreProduct, savedGpToken, orderId, Double.NaN, null, false, false);
                        } else {
                            it = null;
                        }
                        if (it != null) {
                            restoredItems.add(it);
                        }
                    }
                }
            }
        }

        // A legacy tag for a non-subscription, non-consumable product that already appears in the
        // payload is skipped, since the payment items above already grant it.
        l_nextTag:
        for (int i = 0; i < mPurchaseTags.size(); i++) {
            PurchaseTag tag = mPurchaseTags.get(i);

            if (tag.isLegacyPurchaseTag() &&
                    restoredProductIds.contains(tag.getP4PProductId()) &&
                    (!tag.isSubscription() && !tag.isConsumable()))
                continue l_nextTag;

            // Bundle tags whose product is in the payload: each item is marked synchronized when
            // it equals a saved item or a restored unknown-product item, then merged through
            // addAccessItem without any copies for other groups.
            if (tag.getPurchaseType() == PurchaseTag.PURCHASE_TYPE_BUNDLE &&
                    restoredProductIds.contains(tag.getP4PProductId())) {
                List<AccessItem> accessItemList = restorePurchase(state, tag);
                if (accessItemList != null && accessItemList.size() > 0) {
                    for (AccessItem it : accessItemList) {
                        boolean isSynced = savedItems.containsKey(it)
                                || restoredItems.contains(it);

                        it.setSynchronized(isSynced);
                        addAccessItem(it);
                    }
                }
                continue l_nextTag;
            }

            // Every other tag goes the same way but may then be copied into further groups.
            List<AccessItem> accessItemList = restorePurchase(state, tag);
            if (accessItemList != null && accessItemList.size() > 0) {
                for (AccessItem it : accessItemList) {
                    boolean isSynced = savedItems.containsKey(it)
                            || restoredItems.contains(it);

                    it.setSynchronized(isSynced);
                    addAccessItem(it);

                    // check if we need to extra add trinity products
                    List<Group> groups = state.getPdfPlaces().findGroupsWithProduct(it.getProductId());
                    if (groups == null || groups.size() <= 1)
                        continue;

                    //add trinity products
                    if (it.getType() == AccessItem.TYPE.ABO) {
                        // ABO copies keep the dates, order, token, price and renewal flag, are
                        // marked restored via store and synchronized, and use "android" as
                        // platform.
                        for (Group group : groups) {
                            if (group.getGroupId() != it.getGroupId()) {
                                Issue issue = group.getDocumentByDate(it.mStartDate);
                                AccessItem newItem = createAboAccessItemRestored(it.getProductId(),
                                        it.getProductSubscriptionPeriod(), (issue == null ? -1 : issue.getId()),
                                        group.getGroupId(), it.getDays(), it.getStartDate(),
                                        it.getEndDate(), "android", it.getOriginalStoreProduct(),
                                        it.getGpToken(), it.getOrderId(), it.getPriceAmount(), it.getPriceCurrency(),
                                        true, it.isAutoRenewal());
                                newItem.setSynchronized(true);
                                addAccessItem(newItem);
                            }
                        }
                    } else if (it.getType() == AccessItem.TYPE.SINGLE && tag.getAboProduct() != null && !tag.getAboProduct().isConsumable()) {
                        for (Group group : groups) {
                            if (group.getGroupId() != it.getGroupId()) {
                                Issue issue = group.getDocumentByDate(it.mStartDate);
                                AccessItem newItem = createSinglePurchaseAccessItemRestored(it.getProductId(),
                                        (issue == null ? -1 : issue.getId()),
                                        group.getGroupId(), it.getStartDate(), "android",
                                        it.getOriginalStoreProduct(), it.getGpToken(), it.getOrderId(),
                                        it.getPriceAmount(), it.getPriceCurrency(), true);
                                newItem.setSynchronized(true);
                                addAccessItem(newItem);
                            }
                        }
                    }
                }
            }
        }

        // Unsynchronized items the rebuild did not reproduce are put back, so their pending server
        // sync is not lost.
        for (int i = 0; i < savedUnsyncedItems.size(); i++) {
            AccessItem unsyncedItem = savedUnsyncedItems.get(i);
            if (!mItems.contains(unsyncedItem)) {
                mItems.add(unsyncedItem);
            }
        }

        // Print-subscription items, saved ones plus ones restored from the payload, are appended
        // when no equal item is present.
        for (int i = 0; i < savedPrintAboItems.size(); i++) {
            AccessItem printAboItem = savedPrintAboItems.get(i);
            if (!mItems.contains(printAboItem)) {
                mItems.add(printAboItem);
            }
        }
    }

    /**
     * Expands a payments array into items that carry the owner item's order id, token, original
     * store product, price, restore flag and renewal flag. Each purchase entry becomes an item
     * with the payment's product, period and group and the entry's date and days. An item equal to
     * one already listed is not added; instead the listed item takes the new order id unless that
     * id is RESTORED_ORDER_ID. Returns only the newly appended items, or null on any exception, in
     * which case items appended before the failure stay in mItems.
     */
    public List<AccessItem> processPaymentsFromItem(AccessItem ownerItem, JSONArray jPayments) {
        AppState state = App.get().getState();
        List<AccessItem> newItems = new ArrayList<AccessItem>();
        try {
            for (int i = 0; i < jPayments.length(); i++) {
                JSONObject jPayment = jPayments.getJSONObject(i);
                int groupId = jPayment.getInt("groupID");
                int docId = jPayment.optInt("issueID", -1);
                JSONObject jProduct = jPayment.getJSONObject("product");
                int aboPeriod = jProduct.getInt("subscriptionPeriod");
                String productId = jProduct.getString("productId");

                JSONArray jPurchases = jPayment.getJSONArray("purchases");
                for (int j = 0; j < jPurchases.length(); j++) {
                    JSONObject jP = jPurchases.getJSONObject(j);
                    Date date = SDF.parse(jP.getString("date"));
                    int days = jP.getInt("days");

                    int purchaseDocId;
                    // Document resolution runs only when the payload gave no issue id and
                    // PdfPlaces is available; otherwise the payload's id, possibly -1, is used
                    // directly.
                    if (docId == -1 && state != null && state.getPdfPlaces() != null) {
                        Group group = state.getPdfPlaces().findGroupById(groupId);
                        Issue tmp = null;
                        if (group != null)
                            tmp = group.getDocumentById(docId);
                        // When the group has no issue for that id, the issue released on the
                        // purchase date is used.
                        if (tmp == null && group != null && date != null)
                            tmp = group.getDocumentByDate(date);
                        if (tmp != null) {
                            purchaseDocId = tmp.getId();
                        } else {
                            purchaseDocId = docId;
                        }

                        // Still no document: every group that sells the product is tried by id, by
                        // the release date of the issue found above, or by the purchase date; the
                        // last group that yields a match sets the id.
                        if (purchaseDocId == -1) {
                            // try to detect document if we didn't get a doc id back
                            for (Group g : state.getPdfPlaces().getGroups()) {
                                if (g == null || !g.hasProduct(productId)) continue;
                                Issue groupDoc = g.getDocumentById(docId);
                                if (groupDoc == null && tmp != null) {
                                    // find an equivalent document in this group
                                    groupDoc = g.getDocumentByDate(tmp.getReleaseDateFull());
                                }
                                if (groupDoc == null && date != null) {
                                    // try to match by date
                                    groupDoc = g.getDocumentByDate(date);
                                }
                                if (groupDoc != null) purchaseDocId = groupDoc.getId();
                            }
                        }
                    } else {
                        purchaseDocId = docId;
                    }

                    AccessItem tmp = null;

                    tmp = createAccessItem(productId, aboPeriod, purchaseDocId, groupId, date, days,
                            ownerItem.getOrderId(), ownerItem.getGpToken(), ownerItem.getOriginalStoreProduct(),
                            ownerItem.getPriceAmount(), ownerItem.getPriceCurrency(), ownerItem.isRestoredViaStore(),
                            ownerItem.isAutoRenewal());

                    // Equality decides whether the purchase is new; see AccessItem.equals for
                    // which fields take part.
                    int idx = mItems.indexOf(tmp);
                    if (idx < 0) {
                        mItems.add(tmp);
                        newItems.add(tmp);
                    } else {
                        AccessItem oldItem = mItems.get(idx);

                        if (!tmp.getOrderId().equalsIgnoreCase(RESTORED_ORDER_ID)) {
                            oldItem.mOrderId = tmp.getOrderId();
                        }
                    }
                }
            }
        } catch (Throwable t) {
            return null;
        }
        return newItems;
    }

    /**
     * Runs processAccessItems only when restore data exists and its status is "ok" in any case; a
     * missing status counts as "error". Any failure is reported through FF.assertionFailed and
     * swallowed, leaving mItems as processAccessItems left it.
     */
    public void processRestoreData() {
        if (mP4PRestore != null && mP4PRestore.optString("status", "error").equalsIgnoreCase("ok")) {
            try {
                processAccessItems();
            } catch (Throwable t) {
                FF.assertionFailed("");
            }
        }
    }


    /**
     * Removes every item whose product id equals the one generated from the validator, but only
     * when the validator is not VALID; returns the last removed item, or null when nothing was
     * removed. Removing through the iterator keeps the loop valid.
     */
    public AccessItem remove(PrintAboValidator validator) {
        AccessItem removedItem = null;
        if (validator != null && validator.getState() != PrintAboValidator.STATE.VALID) {
            String productId = PrintAboValidator.genPrintAboProductId(
                    validator.getCode(), validator.getPlz(), validator.getGroup().getParentGroupIdOrSelfId());
            for (Iterator<AccessItem> it = mItems.iterator(); it.hasNext(); ) {
                AccessItem test = it.next();
                if (test.getProductId().equals(productId)) {
                    it.remove();
                    removedItem = test;
                }
            }
        }
        return removedItem;
    }

    /**
     * Removes one equal tag from the pending list; returns false when none was there.
     */
    public boolean removePending(PurchaseTag tag) {
        if (mPendingPurchaseTags.contains(tag)) {
            mPendingPurchaseTags.remove(tag);
            return true;
        }
        return false;
    }

    /**
     * Drops every item the server already knows, leaving only those still waiting for a sync.
     */
    public void removeSyncedItems() {
        for (Iterator<AccessItem> it = mItems.iterator(); it.hasNext(); ) {
            AccessItem item = it.next();
            if (item.isSynchronized()) {
                it.remove();
            }
        }
    }

    /**
     * Builds the items one store purchase tag should grant but does not add them to mItems;
     * processAccessItems does that. Returns null when getItemForPurchase already finds an item or
     * when neither product nor bundle is known; otherwise returns a list, possibly empty. Every
     * item is marked restored via store, and each period is skipped when an item for the product
     * already covers its start day, so earlier tags in the same rebuild prevent duplicates.
     */
    protected List<AccessItem> restorePurchase(AppState state, PurchaseTag tag) {
        List<AccessItem> results = new ArrayList<AccessItem>();

        boolean isActive = getItemForPurchase(tag) != null;
        if (isActive) {
            return null;
        }

        AboProduct product = null;
        //check if we have a bundle -> then we have a fake purchase item
        if (tag.getPurchaseType() != PurchaseTag.PURCHASE_TYPE_BUNDLE) {
            product = state.getPdfPlaces().findAboProduct(tag.getP4PProductId());
        }

        IssueBundle bundle = null;
        if (tag.getPurchaseType() == PurchaseTag.PURCHASE_TYPE_BUNDLE) {
            bundle = state.getBundles().getBundleById(tag.getBundleId());
        }

        // tag could contain products unknown to this app build
        if (product == null && bundle == null) {
            return null;
        }

        // Used only for doc-pinned single purchases: they are skipped when any item already
        // carries this transaction id.
        List<AccessItem> relatedItems = getItemsByTransactionId(tag.getTransactionId());
        if (tag.getPurchaseType() == PurchaseTag.PURCHASE_TYPE_BUNDLE) {
            if (bundle != null) {
                // Consumable bundles give one item of 0 days on the bundle's purchase document,
                // group and release date.
                if ((product != null && product.getType() == AboProduct.TYPE.SINGLE_PURCHASE) ||
                        tag.isConsumable()) {
                    AccessItem tmp = createAccessItem(bundle.getProductId(), 0, bundle.getPurchaseDocument().getId(), bundle.getPurchaseGroup().getGroupId(), bundle.getReleaseDateFull(), 0, tag.getTransactionId(), tag.getGooglePlayToken(), tag.getOriginalStoreProductId(), tag.getPriceValue(), tag.getPriceCurrency(), true, false);
                    results.add(tmp);
                } else {
                    // get max subscription period of bundle items
                    int subscriptionPeriod = 0;
                    for (IssueBundleItem bundleItem : bundle.getItems(null)) {
                        AboProduct aboProduct = state.getPdfPlaces().findGroupById(bundleItem.getGroupId()).getAboProductById(bundleItem.getProductId());
                        if (aboProduct != null) {
                            subscriptionPeriod = Math.max(aboProduct.getSubscribtionPeriod(), subscriptionPeriod);
                        }
                    }

                    // The first period starts at the earlier of document date and purchase time,
                    // at day start, and ends at the first period's end; later periods use their
                    // own bounds and are flagged auto-renewal.
                    List<AutoAboPeriod> periods = AutoAboPeriod.calcPeriods(new Date(tag.getPurchaseTime()), App.get().currDate(), subscriptionPeriod);

                    if (periods.size() > 0) {
                        //add first period
                        Date startDate;
                        // Starting at the document date when it precedes the purchase covers the
                        // issue the purchase was made for.
                        if (tag.getDocDate().getTime() < tag.getPurchaseTime()) {
                            startDate = tag.getDocDate();
                        } else {
                            startDate = new Date(tag.getPurchaseTime());
                        }
                        //normalize starttime to start of day!
                        startDate = DateUtils.normalizeToDayStart(startDate);

                        // add item if not available yet
                        List<AccessItem> existingItems = getItems(tag.getP4PProductId(), startDate);
                        if (existingItems.isEmpty()) {
                            AccessItem tmp = createAboAccessItemRestored(tag.getP4PProductId(),
                                    subscriptionPeriod, tag.getDocId(), tag.getGroupId(),
                                    tag.getAboDays(), startDate, DateUtils.normalizeToDayStart(periods.get(0).end), "android", tag.getOriginalStoreProductId(),
                                    tag.getGooglePlayToken(), tag.getTransactionId(), tag.getPriceValue(), tag.getPriceCurrency(), true, false);

                            results.add(tmp);
                        }
                    }

                    for (int j = 1; j < periods.size(); j++) {
                        AutoAboPeriod p = periods.get(j);
                        List<AccessItem> existingItems = getItems(tag.getP4PProductId(), DateUtils.normalizeToDayStart(p.start));
                        if (existingItems.isEmpty()) {
                            AccessItem tmp = createAboAccessItemRestored(tag.getP4PProductId(),
                                    subscriptionPeriod, tag.getDocId(), tag.getGroupId(),
                                    tag.getAboDays(), DateUtils.normalizeToDayStart(p.start), DateUtils.normalizeToDayStart(p.end), "android", tag.getOriginalStoreProductId(),
                                    tag.getGooglePlayToken(), tag.getTransactionId(), tag.getPriceValue(), tag.getPriceCurrency(), true, true);

                            results.add(tmp);
                        }
                    }
                }
            }
        } else if (tag.getIssue() != null) {
            // new "doc-pinned" purchase
            if ((product.getType() == AboProduct.TYPE.SINGLE_PURCHASE && relatedItems.isEmpty())) {
                List<AccessItem> items = getItems(tag.getP4PProductId(), tag.getDocDate());
                if (items.isEmpty()) {
                    AccessItem tmp = createSinglePurchaseAccessItemRestored(tag.getP4PProductId(),
                            tag.getIssue().getId(), tag.getIssue().getGroupId(), tag.getIssue().getReleaseDateFull(), "android",
                            tag.getOriginalStoreProductId(), tag.getGooglePlayToken(),
                            tag.getTransactionId(), tag.getPriceValue(), tag.getPriceCurrency(), true);

                    results.add(tmp);
                }
            } else {
                // check if consumable?
                if (tag.isConsumable()) {
                    // create items
                    List<AccessItem> items = getItems(tag.getP4PProductId(), tag.getDocDate());
                    if (items.isEmpty()) {
                        AccessItem tmp = createAboAccessItemRestored(tag.getP4PProductId(),
                                product.getSubscribtionPeriod(), tag.getDocId(), tag.getGroupId(),
                                tag.getAboDays(), tag.getDocDate(), null, "android", tag.getOriginalStoreProductId(),
                                tag.getGooglePlayToken(), tag.getTransactionId(), tag.getPriceValue(), tag.getPriceCurrency(), true, false);

                        results.add(tmp);
                    }
                } else {
                    //add subscription
                    List<AutoAboPeriod> periods = AutoAboPeriod.calcPeriods(new Date(tag.getPurchaseTime()), new Date(tag.getEndTime()), tag.getAboDays());

                    if (periods.size() > 0) {
                        //add first period

                        Date startDate;
                        if (tag.getDocDate().getTime() < tag.getPurchaseTime()) {
                            startDate = tag.getDocDate();
                        } else {
                            startDate = new Date(tag.getPurchaseTime());
                        }
                        //normalize starttime to start of day!
                        startDate = DateUtils.normalizeToDayStart(startDate);

                        // add item if not available yet
                        List<AccessItem> existingItems = getItems(tag.getP4PProductId(), startDate);
                        if (existingItems.isEmpty()) {
                            AccessItem tmp = createAboAccessItemRestored(tag.getP4PProductId(),
                                    product.getSubscribtionPeriod(), tag.getDocId(), tag.getGroupId(),
                                    tag.getAboDays(), startDate,
                                    DateUtils.normalizeToDayStart(periods.get(0).end), "android", tag.getOriginalStoreProductId(),
                                    tag.getGooglePlayToken(), tag.getTransactionId(), tag.getPriceValue(), tag.getPriceCurrency(), true, false);

                            results.add(tmp);
                        }

                        for (int i = 1; i < periods.size(); i++) {
                            AutoAboPeriod p = periods.get(i);
                            List<AccessItem> existingItems2 = getItems(tag.getP4PProductId(), DateUtils.normalizeToDayStart(p.start));
                            if (existingItems2.isEmpty()) {

                                AccessItem tmp = createAboAccessItemRestored(tag.getP4PProductId(),
                                        product.getSubscribtionPeriod(), tag.getDocId(), tag.getGroupId(),
                                        tag.getAboDays(), DateUtils.normalizeToDayStart(p.start), DateUtils.normalizeToDayStart(p.end), "android", tag.getOriginalStoreProductId(),
                                        tag.getGooglePlayToken(), tag.getTransactionId(), tag.getPriceValue(), tag.getPriceCurrency(), true, true);

                                results.add(tmp);
                            }
                        }
                    }
                }
            }
        } else {
            // legacy purchase

            if (tag.getAboDays() == 1) {
                AccessItem tmp = createSinglePurchaseAccessItemRestored(tag.getP4PProductId(),
                        tag.getDocId(), tag.getGroupId(), tag.getDocDate()!=null ? tag.getDocDate() : new Date(tag.getPurchaseTime()),
                        "android", tag.getOriginalStoreProductId(), tag.getGooglePlayToken(),
                        tag.getTransactionId(), tag.getPriceValue(), tag.getPriceCurrency(), true);
                results.add(tmp);
            } else if (tag.getAboDays() > 1) {

                int docId = tag.getDocId();
                Date docDate = tag.getDocDate();

                // check if docDate available!
                // only for restored old tags
                if (docDate == null && tag.isLegacyPurchaseTag() && product!=null && product.getGroup() != null) {
                    Issue doc = product.getGroup().getDocumentByDateOrClosestBefore(
                            new Date(tag.getPurchaseTime()));
                    if (doc != null) {
                        docDate = doc.getReleaseDateFull();
                        if (docId == -1) {
                            docId = doc.getId();
                        }
                    } else {
                        doc = product.getGroup().getDocumentByDateOrClosestAfter(
                                new Date(tag.getPurchaseTime()));
                        if (doc != null) {
                            docDate = doc.getReleaseDateFull();
                            if (docId == -1) {
                                docId = doc.getId();
                            }
                        } else {
                            docDate = new Date(tag.getPurchaseTime());
                        }
                    }
                }

                Date startDate;
                // The start is the purchase time when the document's day starts at or after it,
                // otherwise the document date; so a document released on an earlier day than the
                // purchase starts the item at the release date.
                if (DateUtils.normalizeToDayStart(docDate).getTime() >= tag.getPurchaseTime()) {
                    startDate = new Date(tag.getPurchaseTime());
                } else {
                    startDate = docDate;
                }
                // Consumable legacy tags look up and start from the tag's own document date, not
                // the resolved one.
                if (tag.isConsumable()) {
                    List<AccessItem> items = getItems(tag.getP4PProductId(), tag.getDocDate());
                    // create items
                    if (items.isEmpty()) {
                        AccessItem tmp = createAboAccessItemRestored(tag.getP4PProductId(),
                                product.getSubscribtionPeriod(), docId, tag.getGroupId(),
                                tag.getAboDays(), tag.getDocDate(), null, "android", tag.getOriginalStoreProductId(),
                                tag.getGooglePlayToken(), tag.getTransactionId(), tag.getPriceValue(), tag.getPriceCurrency(), true, false);

                        results.add(tmp);
                    }
                } else {
                    // Renewing legacy subscriptions: the first period starts at the start chosen
                    // above, at day start; later periods use their own bounds and are flagged
                    // auto-renewal.
                    List<AutoAboPeriod> periods = AutoAboPeriod.calcPeriods(new Date(tag.getPurchaseTime()), new Date(tag.getEndTime()), tag.getAboDays());

                    if (periods.size() > 0) {
                        List<AccessItem> existingItems = getItems(tag.getP4PProductId(), startDate);
                        if (existingItems.isEmpty()) {
                            AccessItem tmp = createAboAccessItemRestored(tag.getP4PProductId(),
                                    product.getSubscribtionPeriod(), docId, tag.getGroupId(),
                                    tag.getAboDays(), DateUtils.normalizeToDayStart(startDate),
                                    DateUtils.normalizeToDayStart(periods.get(0).end), "android", tag.getOriginalStoreProductId(),
                                    tag.getGooglePlayToken(), tag.getTransactionId(), tag.getPriceValue(), tag.getPriceCurrency(), true, false);

                            results.add(tmp);
                        }
                    }

                    for (int i = 1; i < periods.size(); i++) {
                        AutoAboPeriod p = periods.get(i);
                        List<AccessItem> existingItems2 = getItems(tag.getP4PProductId(), DateUtils.normalizeToDayStart(p.start));
                        if (existingItems2.isEmpty()) {

                            AccessItem tmp = createAboAccessItemRestored(tag.getP4PProductId(),
                                    product.getSubscribtionPeriod(), docId, tag.getGroupId(),
                                    tag.getAboDays(), DateUtils.normalizeToDayStart(p.start), DateUtils.normalizeToDayStart(p.end), "android", tag.getOriginalStoreProductId(),
                                    tag.getGooglePlayToken(), tag.getTransactionId(), tag.getPriceValue(), tag.getPriceCurrency(), true, true);

                            results.add(tmp);
                        }
                    }
                }
            } else {
                // Tags with zero or negative abo days count only when they are legacy tags for a
                // known product that is not consumable.
                if (!tag.isLegacyPurchaseTag()) return results;
                if (product == null || product.isConsumable()) return results;
                List<Group> groups = state.getPdfPlaces().findGroupsWithProduct(product.getProductId());
                // One item only: the first group, in findGroupsWithProduct order, that has a
                // document selling this single purchase product gets an item on that document's
                // release date.
                for (Group group : groups) {
                    // use the first document that contains the single purchase product
                    Issue doc = group.getDocumentWithSinglePurchaseProduct(product);
                    if (doc != null) {
                        AccessItem tmp = createSinglePurchaseAccessItemRestored(product.getProductId(),
                                doc.getId(), doc.getGroupId(), doc.getReleaseDateFull(), "android",
                                tag.getOriginalStoreProductId(), tag.getGooglePlayToken(),
                                tag.getTransactionId(), tag.getPriceValue(), tag.getPriceCurrency(), true);
                        results.add(tmp);
                        break;
                    }
                }
            }
        }

        return results;
    }

    /**
     * Stores the payment list's JSON as the restore payload for processRestoreData.
     */
    public void setRestored(AccessPolicy.P4PPaymentsList paymentList) {
        mP4PRestore = paymentList.getJson();
    }

    /**
     * Replaces the tag list with a new one holding only the tags valid for this app build type;
     * null leaves it empty.
     */
    public void setRestored(List<PurchaseTag> savedTags) {
        mPurchaseTags = new ArrayList<PurchaseTag>();
        if (savedTags == null) {
            return;
        }
        for (int i = 0; i < savedTags.size(); i++) {
            PurchaseTag tag = savedTags.get(i);
            if (tag.isValidForThisAppBuildType()) {
                mPurchaseTags.add(tag);
            }
        }
    }

    /**
     * Pushes each unsynchronized item through the access policy's sync protocol and returns the
     * number of failures, so 0 means every item synced or none needed it. The bound is read once
     * and the protocol receives this builder, so items appended during the loop are not visited in
     * this pass. A successfully synced trial item is reported to the access policy.
     */
    public int syncToP4P() {
        int syncErrors = 0;
        int size = mItems.size();
        for (int i = 0; i < size; i++) {
            AccessItem item = mItems.get(i);
            if (!item.isSynchronized()) {
                if (App.get().getAccessPolicy().getP4PSyncProtocol().syncAccessItemToP4P(item, this)) {
                    if (item.isProbeAbo()) {
                        App.get().getAccessPolicy().onTrialAboProcessingCompleted(item);
                    }
                } else {
                    syncErrors++;
                }
            }
        }

        return syncErrors;
    }
}
