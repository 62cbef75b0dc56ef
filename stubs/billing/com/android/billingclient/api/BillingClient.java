// Stand-in for Google Play Billing 1.x (com.android.billingclient:billing), which no registry here
// serves: only the members that ingameClass calls, playing the store in memory. The store knows the
// products that addProduct() puts in it and keeps the owned, unconsumed purchases. It answers unpaid:
// a purchase flow ends in USER_CANCELED unless a test's own payNextFlow() said the next one is paid.
// Like the real client, it answers on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BillingClient {
    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    private static final Set<String> products = new HashSet<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean nextFlowPaid;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String packageName;
    private final PurchasesUpdatedListener listener;

    private BillingClient(String packageName, PurchasesUpdatedListener listener) {
        this.packageName = packageName;
        this.listener = listener;
    }

    /** The store sells this product from now on. */
    public static synchronized void addProduct(String sku) {
        products.add(sku);
    }

    /** The next purchase flow is paid instead of cancelled. */
    public static synchronized void payNextFlow() {
        nextFlowPaid = true;
    }

    /** The device owns this purchase, unconsumed, as if an earlier flow had been paid. */
    public static synchronized void own(String packageName, String sku, String purchaseToken) {
        owned.add(new Purchase(packageName, sku, purchaseToken));
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context.getPackageName(), listener);
        }
    }

    /**
     * Always OK and never onBillingServiceDisconnected, unlike the real client, which needs the
     * Play Store service.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(BillingResponse.OK));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : params.skus) {
                if (products.contains(sku)) details.add(new SkuDetails(sku));
            }
        }
        main.post(() -> detailsListener.onSkuDetailsResponse(BillingResponse.OK, details));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<Purchase> bought = new ArrayList<>();
        synchronized (BillingClient.class) {
            if (nextFlowPaid) {
                nextFlowPaid = false;
                Purchase purchase = new Purchase(packageName, params.skuDetails.sku, UUID.randomUUID().toString());
                owned.add(purchase);
                bought.add(purchase);
            }
        }
        int code = bought.isEmpty() ? BillingResponse.USER_CANCELED : BillingResponse.OK;
        main.post(() -> listener.onPurchasesUpdated(code, bought.isEmpty() ? null : bought));
        return BillingResponse.OK;
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener consumeListener) {
        int code = BillingResponse.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (Purchase purchase : owned) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    owned.remove(purchase);
                    code = BillingResponse.OK;
                    break;
                }
            }
        }
        int answer = code;
        main.post(() -> consumeListener.onConsumeResponse(answer, purchaseToken));
    }

    /**
     * Ignores skuType and gives owned purchases of every package, unlike the real client, which
     * lists only this app's purchases of that type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (BillingClient.class) {
            return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(owned));
        }
    }
}
