/*
 * Stand-in for Google Play Billing (not served by any registry): only the members that
 * BillingClass calls. It answers unpaid; see BillingClient.
 */
package com.android.billingclient.api;

public class AcknowledgePurchaseParams extends TokenParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return params;
        }
    }
}
