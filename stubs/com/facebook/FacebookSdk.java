// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): called members only.
package com.facebook;

public class FacebookSdk {
    public static void setLegacyTokenUpgradeSupported(boolean supported) {
    }
}
