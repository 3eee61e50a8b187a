/*
 * Stand-in for the legacy Fyber SDK's offer-wall request. It answers on the main thread: with the
 * intent of the offer wall screen while the SDK is started and the device online, else with an
 * error.
 */
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;

import com.fyber.Fyber;
import com.fyber.ads.ofw.OfferWallActivity;

import standin.AdService;

public class OfferWallRequester {
    private final RequestCallback callback;

    private OfferWallRequester(RequestCallback callback) {
        this.callback = callback;
    }

    public static OfferWallRequester create(RequestCallback callback) {
        return new OfferWallRequester(callback);
    }

    public OfferWallRequester closeOnRedirect(boolean close) {
        return this;
    }

    public void request(Context context) {
        AdService.post(() -> {
            if (!Fyber.isStarted())
                callback.onRequestError(RequestError.SDK_NOT_STARTED);
            else if (!AdService.isOnline(context))
                callback.onRequestError(RequestError.CONNECTION_ERROR);
            else
                callback.onAdAvailable(new Intent(context, OfferWallActivity.class));
        });
    }
}
