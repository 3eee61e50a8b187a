package com.ixvotix.applovin_max;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;

/**
 * The one revenue listener of every MAX ad. Each paid impression goes straight to native code,
 * on the SDK's thread, as LevelPlay's impression data does.
 */
public class AppLovinMaxRevenueListener implements MaxAdRevenueListener {
    private static final AppLovinMaxRevenueListener s_instance = new AppLovinMaxRevenueListener();

    public static AppLovinMaxRevenueListener getInstance() {
        return s_instance;
    }

    @Override
    public native void onAdRevenuePaid(MaxAd maxAd);
}
