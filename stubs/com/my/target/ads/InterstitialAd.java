/*
 * Stand-in for myTarget's interstitial ad, an ad service that is not rebuilt. A load answers on
 * the main thread and succeeds while the device is online; a loaded ad, once shown, reports its
 * display, its video's completion and its dismissal. Nothing is drawn.
 */
package com.my.target.ads;

import android.content.Context;

import standin.AdService;

public class InterstitialAd {
    public interface InterstitialAdListener {
        void onLoad(InterstitialAd ad);

        void onNoAd(String reason, InterstitialAd ad);

        void onClick(InterstitialAd ad);

        void onDismiss(InterstitialAd ad);

        void onVideoCompleted(InterstitialAd ad);

        void onDisplay(InterstitialAd ad);
    }

    private final Context context;
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(int slotId, Context context) {
        this.context = context.getApplicationContext();
    }

    public void setListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        AdService.post(() -> {
            loaded = AdService.isOnline(context);
            if (loaded)
                listener.onLoad(this);
            else
                listener.onNoAd("No internet connection", this);
        });
    }

    /** Without a loaded ad nothing happens. */
    public void show() {
        if (!loaded)
            return;
        loaded = false;
        AdService.post(() -> {
            listener.onDisplay(this);
            listener.onVideoCompleted(this);
            listener.onDismiss(this);
        });
    }
}
