/*
 * Stand-in for the Mintegral SDK's video handlers (see MIntegralSDK): what the reward and the
 * interstitial video share. A load answers on the main thread; a shown video reports its show,
 * its completion and its close. Nothing is drawn.
 */
package com.mintegral.msdk;

import android.app.Activity;
import android.content.Context;

import com.mintegral.msdk.out.MIntegralSDKFactory;

import standin.AdService;

public abstract class MTGVideoHandler {
    private final Context context;
    protected final String unitId;
    private boolean ready;

    protected MTGVideoHandler(Activity activity, String unitId) {
        context = activity.getApplicationContext();
        this.unitId = unitId;
    }

    public void load() {
        AdService.post(() -> {
            String error = MIntegralSDKFactory.getMIntegralSDK().loadError(context);
            ready = error == null;
            if (ready)
                onLoaded();
            else
                onLoadFailed(error);
        });
    }

    public boolean isReady() {
        return ready;
    }

    protected void play(Runnable played) {
        boolean shown = ready;
        ready = false;
        AdService.post(shown ? played : () -> onShowFailed("No video is loaded"));
    }

    protected abstract void onLoaded();

    protected abstract void onLoadFailed(String error);

    protected abstract void onShowFailed(String error);
}
