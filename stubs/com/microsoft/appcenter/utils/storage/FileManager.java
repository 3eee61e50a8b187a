// Stand-in for App Center's file helper (com.microsoft.appcenter:appcenter).
package com.microsoft.appcenter.utils.storage;

import java.io.File;

public final class FileManager {
    private FileManager() {
    }

    public static void mkdir(String path) {
        new File(path).mkdirs();
    }
}
