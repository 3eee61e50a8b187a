// Stand-in for SafeDK's runtime Logger (AppLovin's build-time instrumentation, not served by any
// registry): the instrumented startActivity wrappers log through it.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
