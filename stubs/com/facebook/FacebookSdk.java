// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): called members only.
package com.facebook;

public class FacebookSdk {
    private static boolean legacyTokenUpgradeSupported;

    public static void setLegacyTokenUpgradeSupported(boolean supported) {
        legacyTokenUpgradeSupported = supported;
    }
}
