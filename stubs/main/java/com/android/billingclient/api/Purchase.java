// Stand-in for the Play billing client's purchase (see BillingClient): the store's signed data.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    private final String originalJson;
    private final String signature;

    /**
     * Keeps the JSON unparsed; the library's constructor parses it and can throw.
     */
    public Purchase(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public static class PurchasesResult {

        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
