// Stand-in for App Center Crashes' file helper (com.microsoft.appcenter:appcenter-crashes).
package com.microsoft.appcenter.crashes.utils;

import java.io.File;

public final class ErrorLogHelper {
    private ErrorLogHelper() {
    }

    /** Under the temporary directory, which on Android is the app's cache directory. */
    public static File getNewMinidumpDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "minidump/new");
    }
}
