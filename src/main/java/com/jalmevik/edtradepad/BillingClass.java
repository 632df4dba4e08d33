/*
 * Tracks one in-app "remove ads" product through the billing library and mirrors its state in two
 * places: the flag stored by AuthPreferences and the visibility of llRemoveAds. startConnection
 * connects and then calls queryPurchasesAsync, which feeds owned purchases into handlePurchases.
 * initiatePurchase reconnects if needed and goes through queryProductDetails to launch the
 * purchase flow; its result comes back through purchasesUpdatedListener into handlePurchases as
 * well. handlePurchases verifies the signature, acknowledges new purchases and calls showAds,
 * which writes the flag and posts the visibility change through
 * MainActivity.getmInstanceActivity().
 */
package com.jalmevik.edtradepad;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.List;
import java.util.Locale;

public class BillingClass {
    /**
     * Layout whose visibility is the inverse of the stored flag: VISIBLE when the flag is false
     * and GONE when it is true.
     */
    final LinearLayout llRemoveAds;
    private final String productType = "inapp";
    /**
     * Replaced in startConnection when null and in initiatePurchase when not ready. Every build
     * registers the same purchasesUpdatedListener, so purchase results from any client instance
     * reach handlePurchases.
     */
    public BillingClient billingClient;
    /**
     * Holds the first entry of the last non-empty product details response; an empty response
     * leaves the previous value in place.
     */
    ProductDetails productDetails;
    /**
     * Runs after acknowledgePurchase in handlePurchases and sets the flag only on OK. A failed
     * acknowledgement changes nothing here, and showAds(false) already set the flag to true right
     * after the request was sent.
     */
    AcknowledgePurchaseResponseListener ackPurchase = result -> {
        if (result.getResponseCode() == BillingResponseCode.OK) {
            this.authPreferences.setRemoveAdsToken(true);
            Log.d(LOG_TAG, "remove ads token is true and is acknowledged 2");
        }
    };
    private AuthPreferences authPreferences;
    private static final String LOG_TAG = "BillingClass_Log";
    /**
     * Receives the outcome of launchBillingFlow. If the code is OK but the list is null, neither
     * of the first two branches applies, and since OK is not USER_CANCELED an error toast is
     * shown. ITEM_ALREADY_OWNED re-reads owned purchases, so handlePurchases runs with showToast
     * false. A user cancel is ignored silently.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null) {
                handlePurchases(purchases, true);
            } else if (billingResult.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {
                Log.d(LOG_TAG, "already purchased onPurchaseUpdate" + billingResult.getResponseCode() + BillingResponseCode.ITEM_ALREADY_OWNED);
                queryPurchasesAsync();
            } else if (billingResult.getResponseCode() != BillingResponseCode.USER_CANCELED) {

                Toast.makeText(context, "Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    };


    /**
     * Used for toasts, resource strings and for rebuilding billingClient.
     */
    private final Context context;

    /**
     * Only builds the client; nothing is connected until startConnection or initiatePurchase runs,
     * and the billing library needs a connection before queries.
     */
    BillingClass(Context baseContext, LinearLayout llRemoveAds) {
        this.llRemoveAds = llRemoveAds;
        this.context = baseContext;
        billingClient = BillingClient.newBuilder(baseContext)
                .enablePendingPurchases()
                .setListener(purchasesUpdatedListener)
                .build();
        authPreferences = new AuthPreferences(baseContext);
    }

    /**
     * Reuses the existing client unless it is null. Only an OK setup triggers the purchase query;
     * a failed setup or a disconnect does nothing, so there is no retry here.
     */
    public void startConnection() {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(context)
                    .enablePendingPurchases()
                    .setListener(purchasesUpdatedListener)
                    .build();

        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(LOG_TAG, "billing setup finished. Response Code: " + billingResult.getResponseCode() + " BillingResponseOK: " + BillingResponseCode.OK + " Client: " + billingClient);
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    queryPurchasesAsync();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Asks for owned INAPP purchases. The response code is not consulted; the list alone decides.
     * A non-empty list goes to handlePurchases without toasts, and an empty list calls
     * showAds(true), which clears the flag and shows the layout.
     */
    public void queryPurchasesAsync() {

        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        Log.d(LOG_TAG, "query purchases async " + purchases);
                        // The callback reads purchases.size() directly, so it relies on the list
                        // being non-null.
                        if (purchases.size() > 0) {
                            Log.d(LOG_TAG, "query purchases async " + purchases.get(0).getProducts());
                            Log.d(LOG_TAG, "handling purchases");
                            handlePurchases(purchases, false);
                        } else {
                            showAds(true, "queryPurchasesAsync purchase size is 0 so show ads");

                        }

                    }
                }
        );

    }


    /**
     * Consuming the token makes the product purchasable again. The callback clears the flag and
     * shows the layout whatever billingResult reports, posting the view change through the
     * activity's UI thread.
     */
    private void consumePurchase(Purchase purchase) {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        billingClient.consumeAsync(consumeParams,
                (billingResult, purchaseToken) -> {

                    authPreferences.setRemoveAdsToken(false);

                    MainActivity.getmInstanceActivity().runOnUiThread(() -> {
                        llRemoveAds.setVisibility(View.VISIBLE);
                        Log.d(LOG_TAG, "purchase consumed");
                    });


                });


    }

    /**
     * Decides from purchase history rather than current ownership. An empty list clears the flag
     * and shows the layout. A non-empty list or a null list sets the flag and hides it, so null
     * counts the same as a past purchase. Any exception falls back to showAds(true).
     */
    private void queryPurchaseHistoryAsync() {
        billingClient.queryPurchaseHistoryAsync(QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult billingResult, List purchaseHistoryRecordList) {
                        Log.d(LOG_TAG, "purchase history is: " + purchaseHistoryRecordList);
                        try {
                            if (purchaseHistoryRecordList != null) {
                                if (purchaseHistoryRecordList.isEmpty()) {
                                    Log.d(LOG_TAG, "setting visibility to visible if purchase history list is empty");
                                    authPreferences.setRemoveAdsToken(false);
                                    MainActivity.getmInstanceActivity().runOnUiThread(() -> {
                                        llRemoveAds.setVisibility(View.VISIBLE);
                                        Log.d(LOG_TAG, "setting visibility to visible: " + llRemoveAds.getVisibility());


                                    });
                                } else {

                                    Log.d(LOG_TAG, "purchase history setting to gone");
                                    authPreferences.setRemoveAdsToken(true);
                                    MainActivity.getmInstanceActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            llRemoveAds.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            } else {
                                Log.d(LOG_TAG, "purchase history setting to gone");
                                authPreferences.setRemoveAdsToken(true);
                                MainActivity.getmInstanceActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        llRemoveAds.setVisibility(View.GONE);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showAds(true, "showads in queryPurchaseHistoryAsync catch");
                        }
                    }
                }
        );


    }


    /**
     * When the client is ready it goes straight to queryProductDetails.
     */
    public void initiatePurchase() {


        Log.d(LOG_TAG, "initiating purchase");
        if (billingClient.isReady()) {
            queryProductDetails();
        } else {
            // Otherwise it discards the current client and connects a fresh one. Only an OK setup
            // continues to queryProductDetails; any other setup code shows its debug message in a
            // toast.
            billingClient = BillingClient.newBuilder(context)
                    .enablePendingPurchases()
                    .setListener(purchasesUpdatedListener)
                    .build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingResponseCode.OK) {

                        queryProductDetails();
                    }
                    else{
                        Toast.makeText(context, "Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });

        }

    }


    /**
     * Requests details for the single remove-ads product id. An OK response with at least one
     * entry launches the purchase flow on the MainActivity instance. An OK response with no
     * entries shows the not-found string, and any other code shows the error string with the debug
     * message.
     */
    void queryProductDetails() {


        List<QueryProductDetailsParams.Product> products = List.of(QueryProductDetailsParams.Product.newBuilder().setProductId("com.jalmevik.edtradepad.removeads").setProductType(BillingClient.ProductType.INAPP).build());

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(products).build();

        ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {

                Log.d(LOG_TAG, "queryProductDetailsAsync Billing Response Code: " + billingResult.getResponseCode());
                // size() is called before any check, so this relies on the library passing a
                // non-null list.
                Log.d(LOG_TAG, "queryProductDetailsAsync productDeatailsList size: " + productDetailsList.size());
                Log.d(LOG_TAG, "queryProductDetailsAsync productDetailsList: " + productDetailsList);
                Log.d(LOG_TAG, "queryProductDetailsAsync BillingResponseCode OK: " + BillingResponseCode.OK);
                // The field is updated before the response code is checked, so a non-OK response
                // that still has entries also replaces productDetails.
                if (!productDetailsList.isEmpty()) {
                    productDetails = productDetailsList.get(0);
                }

                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    Log.d(LOG_TAG, "querying" + productDetailsList.size());

                    if (productDetailsList.size() > 0) {
                        // Uses the field that was just set from productDetailsList.get(0).
                        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = List.of(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
                        billingClient.launchBillingFlow(MainActivity.getmInstanceActivity(), billingFlowParams);
                        Log.d(LOG_TAG, "launching billing flow..");
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.removeadsnotfound), Toast.LENGTH_SHORT).show();
                    }


                } else {


                    Toast.makeText(context, context.getResources().getString(R.string.removeadserror) + " " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();

                }
            }
        };

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);


    }


    /**
     * Only purchases whose product list contains the remove-ads id are acted on; other purchases
     * pass through the loop untouched. PURCHASED entries are verified and then acknowledged or
     * restored. PENDING entries only show a toast and leave the flag as it is. UNSPECIFIED_STATE
     * entries show ads and a failure toast.
     */
    void handlePurchases(List<Purchase> purchases, boolean showToast) {
        for (Purchase purchase : purchases) {
            Log.d(LOG_TAG, "handlePurchases Started");
            // The id is lower-cased with the default locale before the contains check, and the
            // same expression is repeated in each branch.
            if (purchase.getProducts().contains("com.jalmevik.edtradepad.removeads".toLowerCase(Locale.getDefault())) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                Log.d(LOG_TAG, "purchase is purchased");

                if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                    // Invalid purchase
                    Toast.makeText(context, context.getResources().getString(R.string.removeadserrorinvalid), Toast.LENGTH_SHORT).show();
                    // Returning here ends the whole loop, so purchases later in the list are not
                    // handled after one invalid signature.
                    return;
                }
                // An unacknowledged purchase is acknowledged, and ads are hidden at once without
                // waiting for ackPurchase. The purchased toast appears even when showToast is
                // false.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchase);
                    Toast.makeText(context, context.getResources().getString(R.string.removeadspurchased), Toast.LENGTH_SHORT).show();
                    showAds(false, "item is purchased but is not acknowledged, so hide ads");

                } else {
                    Log.d(LOG_TAG, "purchase is purchased and acknowledeged");
                    // Example: the startup query returns an acknowledged purchase. If the flag is
                    // already true, nothing happens. If it is false, ads are hidden and no toast
                    // appears, because queryPurchasesAsync passes showToast false.
                    if (!authPreferences.getRemoveAdsToken()) {
                        showAds(false, "handlePurchases item is purchased and also acknowledged so hide ads");
                        if (showToast) {
                            Toast.makeText(context, context.getResources().getString(R.string.removeadspurchased), Toast.LENGTH_SHORT).show();
                        }
                    }
                }

            }
            else if (purchase.getProducts().contains("com.jalmevik.edtradepad.removeads".toLowerCase(Locale.getDefault())) && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {

                Toast.makeText(context, "Purchase is Pending. Please wait a while until we complete the transaction", Toast.LENGTH_SHORT).show();

            }

            else if (purchase.getProducts().contains("com.jalmevik.edtradepad.removeads".toLowerCase(Locale.getDefault())) && purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {

                showAds(true, "handle purchases showAds in UNSPECIFIED_STATE");

                Toast.makeText(context, context.getResources().getString(R.string.failedtopurchaseads), Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * Reads the key from string resources and delegates to Security.verifyPurchase. Any exception,
     * including a missing resource, returns false, which handlePurchases treats as an invalid
     * purchase.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            String base64Key = context.getResources().getString(R.string.base64Key);
            return Security.verifyPurchase(base64Key, signedData, signature);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * showAds true clears the flag and shows llRemoveAds; false sets the flag and hides it. The
     * from text is only written to the log.
     */
    private void showAds(boolean showAds, String from) {
        if (showAds) {
            authPreferences.setRemoveAdsToken(false);
            // The view change is posted to the activity's UI thread because this is reached from
            // billing callbacks as well as from direct calls.
            MainActivity.getmInstanceActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    llRemoveAds.setVisibility(View.VISIBLE);
                }
            });
            Log.d(LOG_TAG, "setting showAds visibility to visible. showAds is: " + showAds);
        } else {
            authPreferences.setRemoveAdsToken(true);
            MainActivity.getmInstanceActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    llRemoveAds.setVisibility(View.GONE);
                }
            });
            Log.d(LOG_TAG, "setting showAds visibility to gone. showAds is: " + showAds);
        }

        Log.d(LOG_TAG, from);
    }


}
