/*
 * Stand-in for AppLovin MAX's fullscreen ads, an ad service that is not rebuilt: what its
 * interstitial and rewarded ads share. A load answers on the main thread and succeeds while the
 * device is online; a shown ad reports its display, its revenue, a rewarded ad's reward (none set:
 * amount 0, no label) and its close. Nothing is drawn.
 */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Context;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

import standin.AdService;

abstract class MaxFullscreenAd {
    private final String adUnitId;
    private final Context context;
    private final MaxAd ad = new MaxAd();
    MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean ready;

    MaxFullscreenAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
        context = activity.getApplicationContext();
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public boolean isReady() {
        return ready;
    }

    public void loadAd() {
        AdService.post(() -> {
            ready = AdService.isOnline(context);
            MaxAdListener current = listener;
            if (current != null && ready)
                current.onAdLoaded(ad);
            else if (current != null)
                current.onAdLoadFailed(adUnitId, new MaxError("No internet connection"));
        });
    }

    public void showAd(Activity activity) {
        boolean shown = ready;
        ready = false;
        AdService.post(() -> {
            MaxAdListener current = listener;
            if (current == null)
                return;
            if (!shown) {
                current.onAdDisplayFailed(ad, new MaxError("No ad is loaded"));
                return;
            }
            current.onAdDisplayed(ad);
            if (revenueListener != null)
                revenueListener.onAdRevenuePaid(ad);
            onShown(current, ad);
            current.onAdHidden(ad);
        });
    }

    public void destroy() {
        listener = null;
        revenueListener = null;
        ready = false;
    }

    /** What a kind of ad adds between its display and its close. */
    void onShown(MaxAdListener listener, MaxAd ad) {
    }
}
