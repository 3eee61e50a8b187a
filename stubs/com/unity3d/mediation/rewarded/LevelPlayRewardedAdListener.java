/* Stand-in for LevelPlay's rewarded-ad listener (see com.unity3d.mediation.LevelPlay). */
package com.unity3d.mediation.rewarded;

import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayAdStandIn;

public interface LevelPlayRewardedAdListener extends LevelPlayAdStandIn.Listener {
    void onAdRewarded(LevelPlayReward reward, LevelPlayAdInfo adInfo);
}
