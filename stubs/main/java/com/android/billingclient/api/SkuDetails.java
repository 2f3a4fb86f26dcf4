// Stand-in for the Play billing client's store details of one SKU (see BillingClient).
package com.android.billingclient.api;

public class SkuDetails {

    final String sku;
    private final String subscriptionPeriod;
    private final String price;

    SkuDetails(String sku, String subscriptionPeriod, String price) {
        this.sku = sku;
        this.subscriptionPeriod = subscriptionPeriod;
        this.price = price;
    }

    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    public String getPrice() {
        return price;
    }
}
