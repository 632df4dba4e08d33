/*
 * Checks that remove ads stays unpaid: tapping it stores no token, and a purchase reported by the
 * billing client with an unknown signature is refused with a toast. The second test signs PURCHASE
 * with a freshly generated RSA key and shows that Security.verifyPurchase accepts only that
 * signature over those exact bytes. The static BillingClient.ownedPurchases list is filled for the
 * first test and emptied afterwards.
 */
package com.jalmevik.edtradepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Remove ads: unpaid here, and a purchase is believed only with the store's signature. */
@RunWith(RobolectricTestRunner.class)
public class RemoveAdsTest {

    /**
     * One JSON purchase, with purchaseState 1 and not acknowledged, serves both as the store's
     * reported purchase and as the signed data.
     */
    private static final String PURCHASE = "{\"productIds\":[\"com.jalmevik.edtradepad.removeads\"],\"purchaseState\":1,"
            + "\"purchaseToken\":\"token\",\"acknowledged\":false}";

    @Test
    public void theRemoveAdsPurchaseDoesNotCompleteAndAGivenPurchaseIsRefused() throws Exception {
        // The controller is kept so that the activity can be paused and resumed later.
        ActivityController<MainActivity> controller = AppDriver.launch(AppDriver.server());
        MainActivity activity = controller.get();
        View removeAds = activity.findViewById(R.id.llRemoveAds);
        assertEquals(View.VISIBLE, removeAds.getVisibility());

        removeAds.performClick();
        AppDriver.idle();
        // After the tap the remove-ads row is still shown and no token is saved, so the purchase
        // did not complete.
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        assertFalse(new AuthPreferences(activity).getRemoveAdsToken());

        // A purchase the store reports, signed by nobody the app's key knows.
        BillingClient.ownedPurchases.add(new Purchase(PURCHASE, Base64.getEncoder().encodeToString("signature".getBytes(StandardCharsets.UTF_8))));
        try {
            // The invalid-signature toast follows a pause and resume, so the app reads the owned
            // purchases again on resume.
            controller.pause().resume();
            AppDriver.idle();
            assertEquals(activity.getString(R.string.removeadserrorinvalid), ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, removeAds.getVisibility());
            assertFalse(new AuthPreferences(activity).getRemoveAdsToken());
        } finally {
            // Cleared in finally because ownedPurchases is static and would otherwise carry into
            // later tests.
            BillingClient.ownedPurchases.clear();
        }
    }

    @Test
    public void onlyTheSignatureOfTheKeyOverTheSameDataVerifies() throws Exception {
        // A new 2048-bit RSA pair is made on each run, so no fixed key is involved.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(PURCHASE.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        // The public key is passed as Base64 of its standard encoded form.
        String key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());

        assertTrue(Security.verifyPurchase(key, PURCHASE, signature));
        // Changing purchaseState from 1 to 2 alters the signed bytes, so the same signature must
        // fail.
        assertFalse(Security.verifyPurchase(key, PURCHASE.replace("\"purchaseState\":1", "\"purchaseState\":2"), signature));
        // An empty key, a key that is not Base64, and an empty signature must each give false.
        assertFalse(Security.verifyPurchase("", PURCHASE, signature));
        assertFalse(Security.verifyPurchase("not a key", PURCHASE, signature));
        assertFalse(Security.verifyPurchase(key, PURCHASE, ""));
    }
}
