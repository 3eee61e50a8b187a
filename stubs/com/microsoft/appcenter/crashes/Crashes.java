// Stand-in for App Center Crashes (com.microsoft.appcenter:appcenter-crashes): no crash report is collected or sent.
package com.microsoft.appcenter.crashes;

import com.microsoft.appcenter.crashes.utils.ErrorLogHelper;
import com.microsoft.appcenter.utils.async.AppCenterFuture;

public final class Crashes {
    private Crashes() {
    }

    public static void setListener(CrashesListener listener) {
    }

    public static void setEnabled(boolean enabled) {
    }

    public static AppCenterFuture<String> getMinidumpDirectory() {
        return new AppCenterFuture<>(ErrorLogHelper.getNewMinidumpDirectory().getAbsolutePath());
    }
}
