/*
 * Stand-in for Google Play Billing (not served by any registry): only the members that
 * BillingClass calls. It answers unpaid; see BillingClient.
 */
package com.android.billingclient.api;

/** The purchase token that acknowledge and consume calls carry. */
class TokenParams {
    String purchaseToken;
}
