/*
 * Stand-in for ironSource's integration check (see com.ironsource.mediationsdk.IronSource): there
 * is nothing to check.
 */
package com.ironsource.mediationsdk.integration;

import android.app.Activity;

public class IntegrationHelper {
    public static void validateIntegration(Activity activity) {
    }
}
