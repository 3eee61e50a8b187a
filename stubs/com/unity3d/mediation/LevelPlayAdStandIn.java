/*
 * Plumbing of the LevelPlay stand-in (see LevelPlay), not a class of the service's: what its
 * interstitial and rewarded ads and their listeners share. An ad loads once, then shows once.
 */
package com.unity3d.mediation;

import android.app.Activity;

import standin.AdService;

public abstract class LevelPlayAdStandIn<L extends LevelPlayAdStandIn.Listener> {
    public interface Listener {
        void onAdLoaded(LevelPlayAdInfo adInfo);

        void onAdLoadFailed(LevelPlayAdError error);

        void onAdDisplayed(LevelPlayAdInfo adInfo);

        void onAdDisplayFailed(LevelPlayAdError error, LevelPlayAdInfo adInfo);

        void onAdClicked(LevelPlayAdInfo adInfo);

        void onAdClosed(LevelPlayAdInfo adInfo);

        void onAdInfoChanged(LevelPlayAdInfo adInfo);
    }

    private volatile L listener;
    private volatile boolean ready;

    /** The viewer watched the ad to its end and closed it. */
    protected void onFinished(L listener, LevelPlayAdInfo adInfo) {
        listener.onAdClosed(adInfo);
    }

    public void setListener(L listener) {
        this.listener = listener;
    }

    public boolean isAdReady() {
        return ready;
    }

    public void loadAd() {
        AdService.post(() -> {
            String error = LevelPlay.loadError();
            ready = error == null;
            L current = listener;
            if (current != null && error != null)
                current.onAdLoadFailed(new LevelPlayAdError(509, error));
            else if (current != null)
                current.onAdLoaded(new LevelPlayAdInfo());
        });
    }

    public void showAd(Activity activity) {
        showAd(activity, null);
    }

    /**
     * Both the activity and the placement name are ignored here, while LevelPlay shows the ad full
     * screen over the given activity and applies the named placement's settings; onAdClicked and
     * onAdInfoChanged are never called.
     */
    public void showAd(Activity activity, String placementName) {
        LevelPlayAdInfo adInfo = new LevelPlayAdInfo();
        boolean shown = ready;
        ready = false;
        AdService.post(() -> {
            L current = listener;
            if (!shown) {
                if (current != null)
                    current.onAdDisplayFailed(new LevelPlayAdError(509, "No ad to show"), adInfo);
                return;
            }
            if (current != null)
                current.onAdDisplayed(adInfo);
            LevelPlay.reportImpression();
            if (current != null)
                onFinished(current, adInfo);
        });
    }
}
