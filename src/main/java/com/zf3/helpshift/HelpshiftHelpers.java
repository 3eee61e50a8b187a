/*
 * Static entry points for push messaging. handleMessage passes a data Bundle to Helpshift only
 * when its origin field is "helpshift", and handleToken registers a push token. Both are gated by
 * isSupported, which returns true.
 */
package com.zf3.helpshift;

import android.os.Bundle;
import android.util.Log;

import com.helpshift.Helpshift;

import java.util.HashMap;
import java.util.Map;

public class HelpshiftHelpers {
    private static final String TAG = "Helpshift";

    public static boolean isSupported() {
        return true;
    }

    private static Map<String, String> toStringMap(Bundle original) {
        Map<String, String> result = new HashMap<>();
        for (String k : original.keySet()) {
            // Bundle.getString yields null for values that are not strings, so such keys reach
            // Helpshift mapped to null.
            result.put(k, original.getString(k));
        }
        return result;
    }

    public static void handleMessage(Bundle data) {
        if (!isSupported()) {
            return;
        }

        String origin = data.getString("origin");

        // Checking for null first lets messages without an origin key be ignored instead of
        // throwing.
        if (origin != null && origin.equals("helpshift")) {
            Log.d(TAG, "Message received.");

            Helpshift.handlePush(toStringMap(data));
        }
    }

    public static void handleToken(String token) {
        if (!isSupported()) {
            return;
        }

        Log.d(TAG, "Token received.");
        Helpshift.registerPushToken(token);
    }
}
