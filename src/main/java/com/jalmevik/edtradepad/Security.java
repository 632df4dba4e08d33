package com.jalmevik.edtradepad;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase was signed by the store: the signature must verify over the signed data
 * with the app's public key.
 */
class Security {

    private static final String LOG_TAG = "Security_Log";

    /**
     * The key is a base64 X.509 RSA public key and the signature a base64 SHA1withRSA signature.
     * An empty argument, a malformed key or signature, or a signature that does not match gives
     * false.
     */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // TextUtils.isEmpty treats null as empty too, so a null argument also gives false.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.d(LOG_TAG, "purchase verification failed: missing data");
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the UTF-8 bytes of signedData exactly as given; any changed
            // character, whitespace included, fails.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.d(LOG_TAG, "purchase verification failed: " + e);
            return false;
        }
    }
}
