/*
 * Stand-in for the older ironSource mediation API (rewarded video), an ad service that is not
 * rebuilt. A video is available once init has run with an app key while the device is online;
 * showing it draws nothing and reports, on the main thread, its opening, start, end, reward and
 * close, after which the next video is available while the device is online. Age, user id and
 * pause/resume have no effect here.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import standin.AdService;

public class IronSource {
    public enum AD_UNIT { REWARDED_VIDEO }

    private static volatile RewardedVideoListener listener;
    private static boolean available;
    private static Context context;

    public static void setAge(int age) {
    }

    public static void setUserId(String userId) {
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        IronSource.listener = listener;
    }

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        context = appKey == null || appKey.isEmpty() ? null : activity.getApplicationContext();
        AdService.post(() -> setAvailable(true));
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void showRewardedVideo() {
        AdService.post(() -> {
            if (!available) {
                listener.onRewardedVideoAdShowFailed(new IronSourceError(509, "No ads to show"));
                return;
            }
            setAvailable(false);
            listener.onRewardedVideoAdOpened();
            listener.onRewardedVideoAdStarted();
            listener.onRewardedVideoAdEnded();
            listener.onRewardedVideoAdRewarded(new Placement());
            listener.onRewardedVideoAdClosed();
            setAvailable(true);
        });
    }

    /** A video is there only after init with an app key, while the device is online. */
    private static void setAvailable(boolean available) {
        IronSource.available = available && context != null && AdService.isOnline(context);
        if (listener != null)
            listener.onRewardedVideoAvailabilityChanged(IronSource.available);
    }
}
