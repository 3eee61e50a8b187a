/* Stand-in for the Mintegral SDK's reward video (see MTGVideoHandler); a full view earns one reward. */
package com.mintegral.msdk.out;

import android.app.Activity;

import com.mintegral.msdk.MTGVideoHandler;

public class MTGRewardVideoHandler extends MTGVideoHandler<RewardVideoListener> {
    public MTGRewardVideoHandler(Activity activity, String unitId) {
        super(activity, unitId);
    }

    public void show(String rewardId) {
        play(() -> listener.onAdClose(true, rewardId, 1));
    }
}
