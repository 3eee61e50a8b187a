/*
 * Stand-in for the AdZone SDK (Fractional Media), an ad service that is not rebuilt. Start and
 * loads answer on the main thread and succeed while the device is online; a rewarded ad loads
 * only once the SDK has started. A shown ad (AdRequest) reports its expansion, the reward and its
 * collapse. Nothing is drawn.
 */
package com.fractionalmedia.sdk;

import android.app.Application;
import android.content.Context;

import java.util.Map;

import standin.AdService;

public class AdZone {
    private static volatile boolean s_started;

    public static void Start(Application application, InitializationListener listener, Map<String, Object> options) {
        AdService.post(() -> {
            s_started = AdService.isOnline(application);
            if (s_started)
                listener.onSuccess();
            else
                listener.onFailure(new AdZoneError("No internet connection"));
        });
    }

    public static AdRequest Rewarded(Context context, String placementId, RewardedAdRequestListener listener) {
        AdRequest request = new AdRequest(listener);
        AdService.post(() -> {
            if (!s_started)
                listener.OnFailed(request, new AdZoneError("AdZone is not started"));
            else if (!AdService.isOnline(context))
                listener.OnFailed(request, new AdZoneError("No internet connection"));
            else
                request.loaded();
        });
        return request;
    }
}
