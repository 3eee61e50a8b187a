/*
 * Stand-in for the Mintegral SDK's reward video listener (see MIntegralSDK). Its releases differ
 * in the last two methods, so they have empty defaults here.
 */
package com.mintegral.msdk.out;

import com.mintegral.msdk.MTGVideoHandler;

public interface RewardVideoListener extends MTGVideoHandler.Listener {
    void onAdClose(boolean rewardValid, String rewardName, float rewardAmount);

    @Override
    default void onVideoComplete(String unitId) {
    }

    default void onEndcardShow(String unitId) {
    }
}
