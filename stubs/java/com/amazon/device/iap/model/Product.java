/*
 * Stand-in for the Amazon Appstore SDK in-app purchasing API (com.amazon.device.iap). The served
 * amazon-appstore-sdk 3.0.3 cannot run on the JVM: its class com.amazon.a.a fails bytecode verification
 * (VerifyError) in PurchasingService.registerListener. No store is reached: every request is answered
 * FAILED, so nothing is ever bought.
 */
package com.amazon.device.iap.model;

public final class Product {
    private final String sku;
    private final ProductType productType;
    private final String description;
    private final String price;

    public Product(String sku, ProductType productType, String description, String price) {
        this.sku = sku;
        this.productType = productType;
        this.description = description;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }
}
