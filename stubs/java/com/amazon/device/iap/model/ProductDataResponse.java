/*
 * Stand-in for the Amazon Appstore SDK in-app purchasing API (com.amazon.device.iap). The served
 * amazon-appstore-sdk 3.0.3 cannot run on the JVM: its class com.amazon.a.a fails bytecode verification
 * (VerifyError) in PurchasingService.registerListener. No store is reached: every request is answered
 * FAILED, so nothing is ever bought.
 */
package com.amazon.device.iap.model;

import java.util.Map;

public final class ProductDataResponse {
    public enum RequestStatus {
        SUCCESSFUL, FAILED, NOT_SUPPORTED
    }

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final Map<String, Product> productData;

    public ProductDataResponse(RequestId requestId, RequestStatus requestStatus, Map<String, Product> productData) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.productData = productData;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    /** Products by SKU; null unless the status is SUCCESSFUL. */
    public Map<String, Product> getProductData() {
        return productData;
    }
}
