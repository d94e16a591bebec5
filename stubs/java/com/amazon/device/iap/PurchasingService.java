/*
 * Stand-in for the Amazon Appstore SDK in-app purchasing API (com.amazon.device.iap). The served
 * amazon-appstore-sdk 3.0.3 cannot run on the JVM: its class com.amazon.a.a fails bytecode verification
 * (VerifyError) in PurchasingService.registerListener. No store is reached: every request is answered
 * FAILED, so nothing is ever bought.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Set;

/**
 * Each request returns its RequestId at once; the answer reaches the registered listener later on the
 * main thread. With no store, every answer has the status FAILED.
 */
public final class PurchasingService {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static volatile PurchasingListener listener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        RequestId id = new RequestId();
        answer(l -> l.onUserDataResponse(new UserDataResponse(id, UserDataResponse.RequestStatus.FAILED, null)));
        return id;
    }

    /**
     * The skus are ignored here, while the SDK looks up each of them.
     */
    public static RequestId getProductData(Set<String> skus) {
        RequestId id = new RequestId();
        answer(l -> l.onProductDataResponse(new ProductDataResponse(id, ProductDataResponse.RequestStatus.FAILED, null)));
        return id;
    }

    /**
     * The sku is ignored; the SDK starts a purchase flow for it.
     */
    public static RequestId purchase(String sku) {
        RequestId id = new RequestId();
        answer(l -> l.onPurchaseResponse(new PurchaseResponse(id, PurchaseResponse.RequestStatus.FAILED, null, null)));
        return id;
    }

    /**
     * reset is ignored here; the SDK uses it to choose all purchases over those since the last
     * call.
     */
    public static RequestId getPurchaseUpdates(boolean reset) {
        RequestId id = new RequestId();
        answer(l -> l.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.FAILED, null, null, false)));
        return id;
    }

    /** Nothing was bought, so there is nothing to fulfil. */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }

    private interface Answer {
        void deliver(PurchasingListener listener);
    }

    private static void answer(Answer answer) {
        mainHandler.post(() -> {
            PurchasingListener l = listener;
            if (l != null)
                answer.deliver(l);
        });
    }
}
