/* Stand-in for AppLovin MAX's MaxRewardedAdListener (see ads.MaxFullscreenAd). */
package com.applovin.mediation;

public interface MaxRewardedAdListener extends MaxAdListener {
    void onUserRewarded(MaxAd ad, MaxReward reward);
}
