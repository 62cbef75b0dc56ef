// Stand-in for Google Play Billing 1.x (not served here): only what ingameClass calls; see BillingClient.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String packageName;
    private final String sku;
    private final String purchaseToken;

    /**
     * Built here from three plain values; the library's Purchase is built from the store's
     * purchase JSON and signature, and its getters read that JSON.
     */
    Purchase(String packageName, String sku, String purchaseToken) {
        this.packageName = packageName;
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchases;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
