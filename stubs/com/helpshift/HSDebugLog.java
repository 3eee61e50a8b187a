// Stand-in for the Helpshift SDK X's debug log (com.helpshift): lines go to the device log.
package com.helpshift;

import android.util.Log;

public final class HSDebugLog {
    private HSDebugLog() {
    }

    public static void d(String tag, String message) {
        Log.d("Helpshift", tag + message);
    }
}
