/* Stand-in for one LevelPlay rewarded ad (see com.unity3d.mediation.LevelPlay): one reward a view. */
package com.unity3d.mediation.rewarded;

import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayAdStandIn;

public class LevelPlayRewardedAd extends LevelPlayAdStandIn<LevelPlayRewardedAdListener> {
    public LevelPlayRewardedAd(String adUnitId) {
    }

    @Override
    protected void onFinished(LevelPlayRewardedAdListener listener, LevelPlayAdInfo adInfo) {
        listener.onAdRewarded(new LevelPlayReward(), adInfo);
        listener.onAdClosed(adInfo);
    }
}
