/*
 * Stand-in for the Mintegral SDK's reward video listener (see MIntegralSDK). Its releases differ
 * in the last two methods, so they have empty defaults here.
 */
package com.mintegral.msdk.out;

public interface RewardVideoListener {
    void onLoadSuccess(String unitId);

    void onVideoLoadSuccess(String unitId);

    void onVideoLoadFail(String error);

    void onAdShow();

    void onAdClose(boolean rewardValid, String rewardName, float rewardAmount);

    void onShowFail(String error);

    void onVideoAdClicked(String unitId);

    default void onVideoComplete(String unitId) {
    }

    default void onEndcardShow(String unitId) {
    }
}
