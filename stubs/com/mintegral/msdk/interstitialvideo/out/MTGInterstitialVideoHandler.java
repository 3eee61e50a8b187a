/* Stand-in for the Mintegral SDK's interstitial video (see com.mintegral.msdk.MTGVideoHandler). */
package com.mintegral.msdk.interstitialvideo.out;

import android.app.Activity;

import com.mintegral.msdk.MTGVideoHandler;

public class MTGInterstitialVideoHandler extends MTGVideoHandler {
    private InterstitialVideoListener listener;

    public MTGInterstitialVideoHandler(Activity activity, String unitId) {
        super(activity, unitId);
    }

    public void setRewardVideoListener(InterstitialVideoListener listener) {
        this.listener = listener;
    }

    public void show() {
        play(() -> {
            listener.onAdShow();
            listener.onVideoComplete(unitId);
            listener.onAdClose(true);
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
