/*
 * Stand-in for the legacy Fyber SDK's start, an ad service that is not rebuilt. An offer-wall
 * request (requesters.OfferWallRequester) needs a started SDK.
 */
package com.fyber;

import android.app.Activity;

public class Fyber {
    private static volatile boolean s_started;

    private Fyber() {
    }

    public static Fyber with(String appId, Activity activity) {
        return new Fyber();
    }

    public Fyber withUserId(String userId) {
        return this;
    }

    public Fyber withSecurityToken(String securityToken) {
        return this;
    }

    public void start() {
        s_started = true;
    }

    public static boolean isStarted() {
        return s_started;
    }
}
