/*
 * Binds PayLib to the Amazon store: it registers an AmazonPurchaseObserver at construction and
 * asks for the user id. Every outstanding purchase or restore request is then tracked by its
 * RequestId string. requestMap holds the SkuItem and restore count for each request, and
 * purchaseListenerMap holds the optional purchase listener. The observer's callbacks look entries
 * up by the same id and remove them when a request completes. An item reported as already
 * purchased is kept in mSkuItemToFulfill until a restore delivers a receipt for it.
 */
package com.obnomex.paylib.amazon;

import android.app.Activity;
import android.content.Context;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.obnomex.events.EV;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public abstract class PayLibAmazon extends PayLib {
    /**
     * Record kept for each request: the item being bought (null for restores) and num, the count
     * of restored receipts that finishRestore reports.
     */
    public class PurchaseData {
        public int num = 0;
        public SkuItem sku;
        public PurchaseData(SkuItem sku) {
            this.sku = sku;
        }
    }
    private static final String TAG = "PayLib.PayLibAmazon";
    private String mCurrentUserId = null;
    /**
     * Static, so every PayLibAmazon instance shares this map; keys are RequestId.toString()
     * values.
     */
    private static Map <String, PurchaseData> requestMap = new HashMap<>();
    private Map <String, PayLibPurchaseListener> purchaseListenerMap = new HashMap<>();
    private PayLibRestoreListener restoreListener;
    /**
     * Set by handleAlreadyPurchased and cleared once fulfillPendingReceipt sees a receipt with the
     * same store SKU.
     */
    private SkuItem mSkuItemToFulfill = null;

    private AmazonPurchaseObserver mAmazonObserver;

    public PayLibAmazon(Context context, boolean consumablesManaged) {

        super(context);

        mAmazonObserver = new AmazonPurchaseObserver(this);
        // The listener is registered before getUserData, so the observer is in place when the user
        // data response arrives.
        PurchasingService.registerListener(context, mAmazonObserver);

        PurchasingService.getUserData();

    }

    @Override
    public void shutdown() {

    }

    void fulfillPendingReceipt(Receipt receipt) {
        // Ignores the receipt unless an item is waiting and its store SKU equals the receipt's
        // SKU; at most one receipt is fulfilled, because the field is cleared afterwards.
        if(mSkuItemToFulfill == null || !mSkuItemToFulfill.getStoreSku().equals(receipt.getSku()))
            return;
        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
        mSkuItemToFulfill = null;
    }

    void handleAlreadyPurchased(RequestId requestId) {
        // The request must have come through purchaseItem, since its map entry supplies the SKU;
        // the restore then passes entitled receipts to fulfillPendingReceipt.
        mSkuItemToFulfill = requestMap.get(requestId.toString()).sku;
        restoreManagedItems();
    }

    void finishRestore(boolean b, RequestId requestId) {
        if(restoreListener != null) {
            // Removes the restore's entry and reports its num as the count of restored items;
            // nothing happens while no restore listener is set.
            PurchaseData data =  requestMap.remove(requestId.toString());
            restoreListener.payLibRestoreFinished(b, data.num);
        }
    }

    @Override
    public synchronized String getCurrentUserId() {
        if(mCurrentUserId == null)
            return null;
        return mCurrentUserId;
    }

    @Override
    public void loadItemData(PayLibItemDataListener itemDataListener, List<String> skuList, String itemType) {
        // The service expects store SKUs, so platform SKUs are translated first when a mapping
        // exists; a two-item list becomes two mapped SKUs in the same order.
        if(PayLib.getSkuMapping() != null) {
            List<String> mappedList = new ArrayList<>(skuList.size());
            for(int i = 0; i < skuList.size(); i++)
                mappedList.add(PayLib.getSkuMapping().mapToStoreSku(skuList.get(i)));
            skuList = mappedList;
        }
        mAmazonObserver.setItemDataListener(itemDataListener);
        // An empty list is answered at once with an empty result instead of querying the service;
        // duplicate SKUs collapse in the HashSet.
        if(skuList != null && skuList.size() == 0)
            itemDataListener.payLibItemDataLoaded(new ArrayList<SkuItem>());
        else
            PurchasingService.getProductData(new HashSet<>(skuList));
    }

    public void onPurchaseResult(String transactionId, RequestId requestId, boolean result) {
        // Looks up both entries by id and stores the transaction id, null on failure, on the
        // SkuItem. It then notifies any listener, posts a success or failure event, and drops both
        // entries.
        PayLibPurchaseListener listener = purchaseListenerMap.get(requestId.toString());
        PurchaseData data = requestMap.get(requestId.toString());
        data.sku.setTransactionId(transactionId);
        // purchases started without a listener store null
        if(listener != null)
            listener.payLibPurchaseResult(requestId.toString(), data.sku, result, null);

        EV.post(result ? "evPayLibPurchaseSuccess" : "evPayLibPurchaseFailed", null);
        requestMap.remove(requestId.toString());
        purchaseListenerMap.remove(requestId.toString());

    }

    public void onRestoreResult(String platformSku, String transactionId, RequestId requestId, boolean success){
        PurchaseData data = requestMap.get(requestId.toString());
        // Counts an item only for a known request while a restore listener is set; on failure the
        // request entry is dropped instead.
        if(data == null || restoreListener == null)
            return;
        if(success)
            data.num++;
        else
            requestMap.remove(requestId.toString());

    }

    public void onSubscriptionPeriodResult(String sku, String transactionId, RequestId requestId, Date purchaseDate, Date cancelDate) {
        // Each subscription receipt counts as one restored item; the dates are not used here.
        PurchaseData data = requestMap.get(requestId.toString());
        if(data == null || restoreListener == null)
            return;
        data.num++;
    }


    /**
     *
     * @param activity current visible activity if there is any
     * @param skuItem the SkuItem to purchase
     * @param purchaseTag an optional Tag to identify this purchase
     * @return the request id identifying the purchase
     */
    @Override
    public String purchaseItem(Activity activity, SkuItem skuItem, PurchaseTag purchaseTag) {
        // Records the item under the returned request id before the response can arrive; the
        // stored listener is null, so only the event is posted for this purchase.
        RequestId requestId = PurchasingService.purchase(skuItem.getStoreSku());
        requestMap.put(requestId.toString(), new PurchaseData(skuItem));
        purchaseListenerMap.put(requestId.toString(), null);
        return requestId.toString();
    }

    public synchronized void setCurrentUserId(String currentUserId){
        mCurrentUserId = currentUserId;
    }

    @Override
    public String purchaseItem(Activity activity, PayLibPurchaseListener purchaseListener, SkuItem skuItem, Object tag) {
        RequestId requestId = PurchasingService.purchase(skuItem.getStoreSku());
        requestMap.put(requestId.toString(), new PurchaseData(skuItem));
        purchaseListenerMap.put(requestId.toString(), purchaseListener);
        return requestId.toString();
    }

    @Override
    public boolean restoreManagedItems() {
        // Starts a full purchase-updates query with reset on and registers an entry with no SKU so
        // that counts can accumulate; restoreListener is set to null here.
        RequestId requestId = PurchasingService.getPurchaseUpdates(true);
        requestMap.put(requestId.toString(), new PurchaseData(null));
        restoreListener = null;
        return true;
    }

}
