/*
 * Tests that `SupersonicInitializer` waits for both an activity and the delayed-init gate before
 * starting. It also checks that a segment definition read from stored preferences is applied to
 * impressions, and that `setSegment` replaces it. A test-suite launch is checked through its log.
 * A segment whose field has the wrong type is rejected.
 */
package com.ixvotix.supersonic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ixvotix.core.AdTestEnvironment;
import com.ixvotix.core.AndroidAdSettings;
import com.zf.AsyncPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

import services.ServiceLocator;

public class SupersonicInitializerTest extends AdTestEnvironment {
    /**
     * Stores the segment JSON in preferences and registers them in the locator, where the
     * initializer reads its segment definition.
     */
    private static void storeSegment(String json) {
        AsyncPreferences prefs = new AsyncPreferences(ServiceLocator.getInstance().getActivity(), "test");
        prefs.putString("ironsource::segment_definition", json, false);
        ServiceLocator.getInstance().register(AsyncPreferences.class, prefs);
    }

    /**
     * Each call shows one interstitial from the default preload, which gives one impression entry
     * in `calls` through the base shadow.
     */
    private static void showPreloadedInterstitial() {
        SupersonicInterstitialWrapper.preloadFromCache();
        idleMain();
        SupersonicInterstitialWrapper.getInstance().showInterstitial(new SupersonicShowListener() {
            public void onInterstitialError(IronSourceError error) { }
            public void onInterstitialStarted() { }
            public void onInterstitialEnded() { }
            public void onInterstitialClicked() { }
        });
        idleMain();
    }

    /**
     * Fails with an exception if nothing was logged under that tag.
     */
    private static String lastTestSuiteLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AndroidLevelPlayTestSuite");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void startWaitsForTheGateThenInitsWithTheSegment() throws Exception {
        storeSegment("{\"name\":\"whales\",\"paying\":true,\"iaps\":12,\"creation_date\":86400,\"custom\":{\"level\":\"7\"}}");
        new AndroidAdSettings();
        AndroidDelayedInit delayedInit = new AndroidDelayedInit();
        AndroidLevelPlayTestSuite testSuite = new AndroidLevelPlayTestSuite();
        new SupersonicImpressionDataListener();

        // Closes the gate read by the shadowed `nativeCanInit`, so the start must wait.
        canInit = false;
        Activity activity = ServiceLocator.getInstance().getActivity();
        ServiceLocator.getInstance().setActivity(null);
        SupersonicInitializer.initialize(); // before the activity is set: a later call starts it
        idleMain();
        ServiceLocator.getInstance().setActivity(activity);
        SupersonicInitializer.initialize();
        SupersonicInitializer.setUserId("player-1"); // before the posted start has made the instance
        idleAdThread();
        // The activity is set and the ad thread is drained, but the gate is closed, so the start
        // has not happened.
        assertFalse(SupersonicInitializer.isInitialized());

        canInit = true;
        // With the gate open, the start happens inside this call; the next assert needs no idling.
        delayedInit.notifyTryInit();
        assertTrue(SupersonicInitializer.isInitialized());
        idleAdThread();
        SupersonicAdQuality.init();
        // Runs main-thread tasks due within the next three seconds, which covers delayed work
        // started by the steps above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        testSuite.launch();
        // The suite logs that it is not enabled instead of launching.
        assertTrue(lastTestSuiteLog().contains("not enabled"));

        showPreloadedInterstitial();
        // Impressions after this carry the new segment name instead of the stored one.
        new Supersonic().setSegment("dolphins");
        showPreloadedInterstitial();
        assertEquals(List.of("impression whales", "impression dolphins"), calls);
    }

    @Test
    public void aWronglyTypedSegmentIsDropped() {
        storeSegment("{\"name\":\"whales\",\"iaps\":12.5}");
        // "iaps" holds 12.5 instead of a whole number like the 12 accepted above, so the whole
        // definition is dropped.
        assertNull(SupersonicInitializer.getSegmentDefinition());
    }
}
