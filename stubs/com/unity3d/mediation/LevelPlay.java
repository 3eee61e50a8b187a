/*
 * Stand-in for Unity LevelPlay (ironSource mediation) 9.x, an ad service that is not rebuilt.
 * Init answers on the main thread and fails only without an app key. Ads load once init has
 * succeeded and while the device is online; a shown ad reports its display, then its impression
 * (with the current segment) to the impression listeners, its reward and its close. Nothing is
 * drawn, and the user id, debug, consent and the test suite have no effect here.
 */
package com.unity3d.mediation;

import android.content.Context;

import com.unity3d.mediation.impression.LevelPlayImpressionData;
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener;
import com.unity3d.mediation.segment.LevelPlaySegment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.AdService;

public class LevelPlay {
    private static final List<LevelPlayImpressionDataListener> impressionListeners = new CopyOnWriteArrayList<>();
    private static volatile Context context;
    private static volatile LevelPlaySegment segment;

    public static void init(Context context, LevelPlayInitRequest request, LevelPlayInitListener listener) {
        AdService.post(() -> {
            if (request.getAppKey() == null || request.getAppKey().isEmpty()) {
                listener.onInitFailed(new LevelPlayInitError("Missing app key"));
                return;
            }
            LevelPlay.context = context.getApplicationContext();
            listener.onInitSuccess(new LevelPlayConfiguration());
        });
    }

    public static void setSegment(LevelPlaySegment segment) {
        LevelPlay.segment = segment;
    }

    public static void setAdaptersDebug(boolean enabled) {
    }

    public static void validateIntegration(Context context) {
    }

    public static void setConsent(boolean consent) {
    }

    public static void launchTestSuite(Context context) {
    }

    public static void addImpressionDataListener(LevelPlayImpressionDataListener listener) {
        impressionListeners.add(listener);
    }

    public static void removeImpressionDataListener(LevelPlayImpressionDataListener listener) {
        impressionListeners.remove(listener);
    }

    // Plumbing of this stand-in for its ad classes.

    /** Why an ad can't load now, or null. */
    static String loadError() {
        Context current = context;
        if (current == null)
            return "LevelPlay is not initialized";
        return AdService.isOnline(current) ? null : "No internet connection";
    }

    static void reportImpression() {
        LevelPlaySegment current = segment;
        LevelPlayImpressionData data = new LevelPlayImpressionData(current != null ? current.getSegmentName() : null);
        for (LevelPlayImpressionDataListener listener : impressionListeners)
            listener.onImpressionData(data);
    }
}
