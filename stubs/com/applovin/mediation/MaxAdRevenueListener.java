/* Stand-in for AppLovin MAX's MaxAdRevenueListener (see ads.MaxFullscreenAd). */
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
