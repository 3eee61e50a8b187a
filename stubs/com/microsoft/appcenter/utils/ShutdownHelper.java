// Stand-in for App Center's process shutdown helper (com.microsoft.appcenter:appcenter).
package com.microsoft.appcenter.utils;

import android.os.Process;

public final class ShutdownHelper {
    private ShutdownHelper() {
    }

    public static void shutdown(int status) {
        Process.killProcess(Process.myPid());
        System.exit(status);
    }
}
