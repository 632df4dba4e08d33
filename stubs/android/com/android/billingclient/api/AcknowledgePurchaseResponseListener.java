/*
 * Stand-in for Google Play Billing (not served by any registry): only the members that
 * BillingClass calls. It answers unpaid; see BillingClient.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
