package com.zf3.billing.google;

import android.util.Base64;

import com.zf3.core.ZLog;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks Google Play's RSA (SHA1withRSA) signature of a purchase's original JSON against the app's
 * licence public key.
 */
final class SignatureVerifier {
    /**
     * The app's Base64 licence public key from the Play Console (Monetization setup). Until it is
     * set, no purchase passes.
     */
    static final String BASE64_PUBLIC_KEY = "REPLACE_WITH_THE_APP_BASE64_PUBLIC_KEY";

    private SignatureVerifier() {
    }

    static boolean verifyPurchase(String signedData, String signature) {
        if (signedData == null || signature == null || signature.isEmpty()) {
            ZLog.error("Billing", "verifyPurchase: no signed data or signature");
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(BASE64_PUBLIC_KEY, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception ex) {
            ZLog.error("Billing", "verifyPurchase: " + ex);
            return false;
        }
    }
}
