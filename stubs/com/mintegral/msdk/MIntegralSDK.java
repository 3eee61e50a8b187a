/*
 * Stand-in for the Mintegral SDK (its com.mintegral packages), an ad service that is not rebuilt.
 * init() with an app id and key completes the start; videos (see MTGVideoHandler) load only then,
 * and while the device is online. The privacy settings have no effect here.
 */
package com.mintegral.msdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import standin.AdService;

public class MIntegralSDK {
    public enum PLUGIN_LOAD_STATUS { INITIAL, COMPLETED }

    private static final String APP_ID = "appId";
    private static final String APP_KEY = "appKey";

    private volatile PLUGIN_LOAD_STATUS status = PLUGIN_LOAD_STATUS.INITIAL;

    public Map<String, String> getMTGConfigurationMap(String appId, String appKey) {
        Map<String, String> configuration = new HashMap<>();
        configuration.put(APP_ID, appId);
        configuration.put(APP_KEY, appKey);
        return configuration;
    }

    public void init(Map<String, String> configuration, Context context) {
        String appId = configuration.get(APP_ID);
        String appKey = configuration.get(APP_KEY);
        if (appId != null && !appId.isEmpty() && appKey != null && !appKey.isEmpty())
            status = PLUGIN_LOAD_STATUS.COMPLETED;
    }

    public void setUserPrivateInfoType(Context context, String key, int value) {
    }

    public PLUGIN_LOAD_STATUS getStatus() {
        return status;
    }

    /** Why a video can't load now, or null. */
    String loadError(Context context) {
        if (status != PLUGIN_LOAD_STATUS.COMPLETED)
            return "SDK is not initialized";
        return AdService.isOnline(context) ? null : "No internet connection";
    }
}
