/*
 * Stand-in for the Mintegral SDK's video handlers (see MIntegralSDK): what the reward and the
 * interstitial video and their listeners share. A load answers on the main thread; a shown video
 * reports its show, its completion and its close. Nothing is drawn.
 */
package com.mintegral.msdk;

import android.app.Activity;
import android.content.Context;

import com.mintegral.msdk.out.MIntegralSDKFactory;

import standin.AdService;

public abstract class MTGVideoHandler<L extends MTGVideoHandler.Listener> {
    public interface Listener {
        void onLoadSuccess(String unitId);

        void onVideoLoadSuccess(String unitId);

        void onVideoLoadFail(String error);

        void onAdShow();

        void onShowFail(String error);

        void onVideoAdClicked(String unitId);

        void onVideoComplete(String unitId);
    }

    private final Context context;
    protected final String unitId;
    protected L listener;
    private boolean ready;

    protected MTGVideoHandler(Activity activity, String unitId) {
        context = activity.getApplicationContext();
        this.unitId = unitId;
    }

    public void setRewardVideoListener(L listener) {
        this.listener = listener;
    }

    public void load() {
        AdService.post(() -> {
            String error = MIntegralSDKFactory.getMIntegralSDK().loadError(context);
            ready = error == null;
            if (ready) {
                listener.onLoadSuccess(unitId);
                listener.onVideoLoadSuccess(unitId);
            } else {
                listener.onVideoLoadFail(error);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /** Shows a loaded video to its end; close tells the listener of its close. */
    protected void play(Runnable close) {
        boolean shown = ready;
        ready = false;
        AdService.post(() -> {
            if (!shown) {
                listener.onShowFail("No video is loaded");
                return;
            }
            listener.onAdShow();
            listener.onVideoComplete(unitId);
            close.run();
        });
    }
}
