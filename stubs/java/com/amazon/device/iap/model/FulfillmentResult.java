/*
 * Stand-in for the Amazon Appstore SDK in-app purchasing API (com.amazon.device.iap). The served
 * amazon-appstore-sdk 3.0.3 cannot run on the JVM: its class com.amazon.a.a fails bytecode verification
 * (VerifyError) in PurchasingService.registerListener. No store is reached: every request is answered
 * FAILED, so nothing is ever bought.
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED, UNAVAILABLE
}
