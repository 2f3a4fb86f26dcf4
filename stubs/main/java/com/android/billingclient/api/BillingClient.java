// Stand-in for the Play billing client (com.android.billingclient.api, not served): answers unpaid.
// The connection succeeds, the account holds no purchase and a launched purchase does not go through.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public interface BillingResponse {
        int OK = 0;
        int ERROR = 6;
    }

    public interface SkuType {
        String SUBS = "subs";
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    // The store's subscriptions: id, subscription period, price.
    private static final SkuDetails[] CATALOGUE = {
            new SkuDetails("decisiv_monthly", "P1M", "$9.99"),
            new SkuDetails("decisiv_annual", "P1Y", "$99.99"),
    };

    // The account's purchases: none.
    private static List<Purchase> purchases = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    // Answers reach the listeners later on the main thread, as from the store.
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here; the library's client uses it to reach the store.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static synchronized List<Purchase> accountPurchases() {
        return new ArrayList<>(purchases);
    }

    /**
     * Always reports OK and never calls onBillingServiceDisconnected, unlike the library, which
     * binds to the store service.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    /**
     * Ignores the type, unlike the library, which answers per SKU type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(accountPurchases());
    }

    public int isFeatureSupported(String feature) {
        return FeatureType.SUBSCRIPTIONS.equals(feature) ? BillingResponse.OK : BillingResponse.ERROR;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final List<SkuDetails> details = new ArrayList<>();
        if (SkuType.SUBS.equals(params.type)) {
            for (SkuDetails detail : CATALOGUE) {
                if (params.skus.contains(detail.sku)) {
                    details.add(detail);
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                detailsListener.onSkuDetailsResponse(BillingResponse.OK, details);
            }
        });
    }

    /**
     * Shows no purchase screen and ignores the activity and params.
     */
    public void launchBillingFlow(Activity activity, BillingFlowParams params) {
        final List<Purchase> owned = accountPurchases();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (owned.isEmpty()) {
                    listener.onPurchasesUpdated(BillingResponse.ERROR, null);
                } else {
                    listener.onPurchasesUpdated(BillingResponse.OK, owned);
                }
            }
        });
    }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
