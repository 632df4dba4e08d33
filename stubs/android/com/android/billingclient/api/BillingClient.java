/*
 * Stand-in for Google Play Billing (not served by any registry): only the members that
 * BillingClass calls. It answers unpaid; see BillingClient.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The store of this stand-in is unpaid: it connects, knows the requested products, owns nothing
 * and every purchase flow ends cancelled by the user. Only a test may put a purchase into
 * ownedPurchases. Answers arrive on the main thread, as the real client delivers them.
 */
public class BillingClient {
    /** What the store reports as owned; empty unless a test adds to it. */
    public static final List<Purchase> ownedPurchases = new ArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored in this stub; the library needs it to reach the store.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(ok());
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        main.post(() -> responseListener.onQueryPurchasesResponse(ok(), new ArrayList<>(ownedPurchases)));
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener responseListener) {
        main.post(() -> responseListener.onPurchaseHistoryResponse(ok(), new ArrayList<>(ownedPurchases)));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        // In this stub every requested id gets details; the library returns them only for products
        // the store knows.
        for (QueryProductDetailsParams.Product product : params.products) {
            details.add(new ProductDetails(product.productId));
        }
        main.post(() -> responseListener.onProductDetailsResponse(ok(), details));
    }

    /** The purchase screen opens and the user leaves it: nothing is bought. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "cancelled"), Collections.emptyList()));
        return ok();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(ok()));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        ownedPurchases.removeIf(p -> p.getPurchaseToken().equals(params.purchaseToken));
        main.post(() -> responseListener.onConsumeResponse(ok(), params.purchaseToken));
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static class BillingResponseCode {
        public static final int USER_CANCELED = 1;
        public static final int OK = 0;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static class ProductType {
        public static final String INAPP = "inapp";
    }
}
