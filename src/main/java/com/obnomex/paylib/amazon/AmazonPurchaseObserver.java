/*
 * Translates the Amazon purchasing service's callbacks into calls on the PayLibAmazon that created
 * this observer. Product data responses become SkuItem lists handed to the item-data listener,
 * which must be set through setItemDataListener before a product request answers. Purchase
 * responses are handled on a fresh thread: a transaction id is built from the user and receipt ids
 * and the outcome is reported. Purchase-update responses walk each receipt by product type,
 * counting restores or subscription periods. Further pages are requested until none remain, and
 * only then is the restore finished. User data responses store the user id, or null on failure.
 */
package com.obnomex.paylib.amazon;

import android.annotation.SuppressLint;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Receives the asynchronous responses of the Amazon purchasing service and forwards them to {@link PayLibAmazon}.
 */
public class AmazonPurchaseObserver implements PurchasingListener {
    private static final String TAG = "PayLib.AmazonPurchaseObserver";
    /**
     * The first argument is the user id and the second the receipt id; for example, user "u1" and
     * receipt "r9" give "user/u1/receiptId/r9".
     */
    public static final String TRANSACTION_ID_TEMPLATE = "user/%1$s/receiptId/%2$s";
    private PayLibAmazon mPayLibAmazon;
    /**
     * Set by setItemDataListener and read in onProductDataResponse; it stays null until set.
     */
    private PayLib.PayLibItemDataListener mItemDataListener;

    public class PurchaseData {
        public SkuItem sku;
        public Object tag;

        public PurchaseData(SkuItem sku, Object tag) {
            this.sku = sku;
            this.tag = tag;
        }
    }

    /**
     * The constructor stores the reference to the PayLibAmazon receiving the results
     */
    public AmazonPurchaseObserver(PayLibAmazon payLibAmazon) {
        mPayLibAmazon = payLibAmazon;
    }

    /**
     * Builds one SkuItem per product and maps the store SKU to the platform SKU when a SKU mapping
     * is installed. The item type comes from the name of the product type, so both enums must
     * share constant names or valueOf throws. List order follows the map's key iteration.
     */
    @SuppressLint("LongLogTag")
    private List<SkuItem> createSkuItemList( Map<String, Product> products ) {
        ArrayList<SkuItem> items = new ArrayList<>();

        for (String key : products.keySet()) {
            Product product = products.get(key);
            String mappedSku = PayLib.getSkuMapping() == null ? product.getSku() : PayLib.getSkuMapping().mapToPlatformSku(product.getSku());

            SkuItem skuItem = new SkuItem(mappedSku,
                    SkuItem.SkuItemType.valueOf(product.getProductType().name()),
                    false);
            skuItem.setDescription(product.getDescription());
            skuItem.setPrice(product.getPrice());
            items.add(skuItem);
        }
        return items;
    }

    /**
     * One Calendar is shared by all calls of normalizeToDayStart; each call overwrites its time
     * before reading the result back out.
     */
    private static Calendar normalizerCalendar = DateUtils.getCalendar();

    /**
     * Toss the specified date to 00:00.00 of that day (i. e., midnight)
     * @param date the date to normalize
     * @return the same date set to the start of its day
     */
    public static Date normalizeToDayStart(Date date) {
        // Example: a date at 14:37:05.250 in the calendar's time zone comes back as 00:00:00.000
        // of the same day.
        normalizerCalendar.setTime(date);
        normalizerCalendar.set(Calendar.HOUR_OF_DAY, 0);
        normalizerCalendar.set(Calendar.MINUTE, 0);
        normalizerCalendar.set(Calendar.SECOND, 0);
        normalizerCalendar.set(Calendar.MILLISECOND, 0);
        return normalizerCalendar.getTime();
    }

    @Override
    @SuppressLint("LongLogTag")
    public void onProductDataResponse(final ProductDataResponse response) {
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        // FAILED reports null, so the listener can tell a failure from an empty result; a status
        // with no case here leaves the listener uncalled.
        switch (status) {
            case SUCCESSFUL:
                mItemDataListener.payLibItemDataLoaded(createSkuItemList(response.getProductData()));
                break;
            case FAILED:
                mItemDataListener.payLibItemDataLoaded(null);
                break;
            case NOT_SUPPORTED:
                mItemDataListener.payLibItemDataLoaded(createSkuItemList(null));
                break;
        }

    }

    @Override
    public void onPurchaseResponse(final PurchaseResponse response) {
        // The work runs on a new thread, so PayLibAmazon's purchase callbacks run off the thread
        // that delivered the response.
        new Thread(new Runnable() {
            @SuppressLint("LongLogTag")
            @Override
            public void run() {

                final Receipt receipt = response.getReceipt();
                RequestId requestId = response.getRequestId();
                final PurchaseResponse.RequestStatus status = response.getRequestStatus();

                switch (status) {
                    case SUCCESSFUL:
                        // A successful purchase gets a transaction id from the template, is
                        // confirmed to the service as fulfilled, and is then reported as
                        // successful.
                        String transactionId = String.format(TRANSACTION_ID_TEMPLATE, response.getUserData().getUserId(), response.getReceipt().getReceiptId());
                        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                        mPayLibAmazon.onPurchaseResult(transactionId, requestId, true);
                        break;

                    case ALREADY_PURCHASED:
                        // Remembers the requested item and starts a restore whose receipts can
                        // fulfil it, before the purchase itself is reported as unsuccessful.
                        mPayLibAmazon.handleAlreadyPurchased(requestId);
                        mPayLibAmazon.onPurchaseResult(null, requestId, false);
                        break;

                    // An invalid SKU leads to no onPurchaseResult call, so the request's entries
                    // in PayLibAmazon are not removed here.
                    case INVALID_SKU:

                        break;
                    case FAILED:
                        mPayLibAmazon.onPurchaseResult(null, requestId, false);

                        break;
                    case PENDING:
                        // A pending receipt is marked fulfilled, but the purchase is still
                        // reported as unsuccessful with no transaction id.
                        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                        mPayLibAmazon.onPurchaseResult(null, requestId, false);

                        break;
                    case NOT_SUPPORTED:
                        mPayLibAmazon.onPurchaseResult(null, requestId, false);

                        break;

                }

            }
        }).start();
    }

    @Override
    @SuppressLint("LongLogTag")
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {


        // Only SUCCESSFUL and FAILED are handled; any other status ends the call without finishing
        // the restore.
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                RequestId requestId = response.getRequestId();
                for (final Receipt receipt : response.getReceipts()) {

                    String mappedSku = PayLib.getSkuMapping() == null ? receipt.getSku() : PayLib.getSkuMapping().mapToPlatformSku(receipt.getSku());


                    // Uses the same template as purchases, so restored and purchased transaction
                    // ids share one format.
                    String fullPurchaseId = String.format(TRANSACTION_ID_TEMPLATE, response.getUserData().getUserId(), receipt.getReceiptId());

                    // Entitlements are only passed on for fulfilment; consumables count as
                    // restored. Subscriptions report a period from the start of the purchase day
                    // to the start of the cancel day, with a null end when the receipt has no
                    // cancel date.
                    switch (receipt.getProductType()) {
                        case ENTITLED:
                            mPayLibAmazon.fulfillPendingReceipt(receipt);
                            break;
                        case CONSUMABLE:
                            mPayLibAmazon.onRestoreResult(mappedSku, fullPurchaseId, requestId, true);
                            break;
                        case SUBSCRIPTION:
                            Date startDate = normalizeToDayStart(receipt.getPurchaseDate());
                            Date endDate = receipt.getCancelDate();
                            if (endDate != null)
                                endDate = normalizeToDayStart(endDate);
                            mPayLibAmazon.onSubscriptionPeriodResult(mappedSku, fullPurchaseId, requestId, startDate, endDate);
                            break;
                    }

                }
                // Further pages are fetched with the reset flag off. finishRestore is called only
                // after the last page, using that page's request id.
                if (response.hasMore()) {
                    Log.v(TAG, "Initiating Another Purchase Updates");
                    PurchasingService.getPurchaseUpdates(false);
                }
                else {
                    mPayLibAmazon.finishRestore(true, response.getRequestId());
                }
                break;
            case FAILED:
                // A failure reports an unsuccessful restore result and then finishes the restore
                // as failed under the same request id.
                mPayLibAmazon.onRestoreResult(null, null, response.getRequestId(), false);
                mPayLibAmazon.finishRestore(false, response.getRequestId());
                break;

        }
    }

    @Override
    @SuppressLint("LongLogTag")
    public void onUserDataResponse(final UserDataResponse response) {
        // userId stays null on FAILED or on any other status, so a previously stored id is
        // cleared.
        String userId = null;
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                final UserData user = response.getUserData();
                userId = user.getUserId();
                break;
            case FAILED:
                break;
        }
        mPayLibAmazon.setCurrentUserId(userId);
    }

    /**
     * Must be called before product data arrives, because onProductDataResponse uses the listener
     * without a null check.
     */
    public void setItemDataListener(PayLib.PayLibItemDataListener payLibItemDataListener) {
        mItemDataListener = payLibItemDataListener;
    }


}
