/*
 * Stand-in for ironSource Ad Quality, an ad-monitoring service that is not rebuilt: initialize()
 * is accepted and nothing is monitored.
 */
package com.ironsource.adqualitysdk.sdk;

import android.content.Context;

public class IronSourceAdQuality {
    private static final IronSourceAdQuality instance = new IronSourceAdQuality();

    public static IronSourceAdQuality getInstance() {
        return instance;
    }

    public void initialize(Context context, String appKey) {
    }
}
