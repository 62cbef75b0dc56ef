// Stand-in for Google Play Billing 1.x (not served here): only what ingameClass calls; see BillingClient.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int billingResponseCode);

    void onBillingServiceDisconnected();
}
