// Stand-in for the Swrve SDK (com.swrve.sdk.android:swrve is not served, and Swrve's server can't
// be had here). It keeps the user id the SDK would make for this install and logs each event and
// purchase it is given under the tag "SwrveSDK", where the real SDK would queue it for upload.
package com.swrve.sdk;

import android.util.Log;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

public class SwrveSDK {
    private static final String TAG = "SwrveSDK";
    private static String userId;

    public static void event(String name) {
        event(name, Collections.emptyMap());
    }

    public static void event(String name, Map<String, String> payload) {
        Log.i(TAG, "event: name=" + name + " payload=" + payload + " user=" + getUserId());
    }

    public static void iap(int quantity, String productId, double productPrice, String currency, SwrveIAPRewards rewards) {
        Log.i(TAG, "iap: quantity=" + quantity + " product=" + productId + " price=" + productPrice + " " + currency
                + " rewards=" + rewards.items + " user=" + getUserId());
    }

    public static synchronized String getUserId() {
        if (userId == null)
            userId = UUID.randomUUID().toString();
        return userId;
    }
}
