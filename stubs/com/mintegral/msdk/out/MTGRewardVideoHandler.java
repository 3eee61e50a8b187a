/* Stand-in for the Mintegral SDK's reward video (see MTGVideoHandler); a full view earns one reward. */
package com.mintegral.msdk.out;

import android.app.Activity;

import com.mintegral.msdk.MTGVideoHandler;

public class MTGRewardVideoHandler extends MTGVideoHandler {
    private RewardVideoListener listener;

    public MTGRewardVideoHandler(Activity activity, String unitId) {
        super(activity, unitId);
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        this.listener = listener;
    }

    public void show(String rewardId) {
        play(() -> {
            listener.onAdShow();
            listener.onVideoComplete(unitId);
            listener.onAdClose(true, rewardId, 1);
        });
    }

    @Override
    protected void onLoaded() {
        listener.onLoadSuccess(unitId);
        listener.onVideoLoadSuccess(unitId);
    }

    @Override
    protected void onLoadFailed(String error) {
        listener.onVideoLoadFail(error);
    }

    @Override
    protected void onShowFailed(String error) {
        listener.onShowFail(error);
    }
}
