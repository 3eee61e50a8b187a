// Stand-in for Microsoft App Center (com.microsoft.appcenter:appcenter), a crash and analytics service that no
// registry serves here and that is not rebuilt: it starts nothing and sends nothing.
package com.microsoft.appcenter;

import android.app.Application;

public final class AppCenter {
    private AppCenter() {
    }

    public static void setLogLevel(int logLevel) {
    }

    public static void start(Application application, String appSecret, Class<?>... services) {
    }

    public static void setUserId(String userId) {
    }
}
