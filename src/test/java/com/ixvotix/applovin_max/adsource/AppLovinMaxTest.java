/*
 * Robolectric tests of the AppLovin MAX rewarded and interstitial ad sources. The shadows replace
 * the sources' native callbacks and the revenue listener with code that appends a word to calls.
 * Each test then checks the order of those notices after idleMain.
 */
package com.ixvotix.applovin_max.adsource;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.ixvotix.core.AdTestEnvironment;
import com.ixvotix.applovin_max.AppLovinMaxRevenueListener;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;

@Config(shadows = {AppLovinMaxTest.ShadowVideo.class, AppLovinMaxTest.ShadowInterstitial.class,
        AppLovinMaxTest.ShadowRevenue.class})
public class AppLovinMaxTest extends AdTestEnvironment {
    @Implements(AppLovinMaxVideoAdSource.class)
    public static class ShadowVideo {
        @Implementation
        protected void nativeOnLoaded(Object maxAd) {
            calls.add("loaded");
        }

        @Implementation
        protected void nativeOnWillBeShown(Object maxAd) {
            calls.add("willBeShown");
        }

        @Implementation
        protected void nativeOnRewarded(Object maxAd, Object reward) {
            calls.add("rewarded");
            // Keeps the reward object so the test can check its type.
            requested = reward;
        }

        @Implementation
        protected void nativeOnWasClosed(boolean withReward, Object maxAd) {
            calls.add("closed " + withReward);
        }
    }

    @Implements(AppLovinMaxInterstitialAdSource.class)
    public static class ShadowInterstitial {
        @Implementation
        protected void nativeOnLoaded(Object maxAd) {
            calls.add("loaded");
        }

        @Implementation
        protected void nativeOnLoadFailed(String error) {
            calls.add("loadFailed " + error);
        }
    }

    @Implements(AppLovinMaxRevenueListener.class)
    public static class ShadowRevenue {
        @Implementation
        public void onAdRevenuePaid(MaxAd maxAd) {
            calls.add("revenue");
        }
    }

    @Test
    public void rewardedVideoLoadsShowsAndHandsOnTheReward() {
        AppLovinMaxVideoAdSource source = new AppLovinMaxVideoAdSource();
        source.setAdUnitId("rewarded-unit");
        source.cache();
        idleMain();
        assertTrue(source.isReady());

        source.show();
        idleMain();
        // The expected order puts revenue after willBeShown and before the reward, and the close
        // reports true after the reward was handed on.
        assertEquals(asList("loaded", "willBeShown", "revenue", "rewarded", "closed true"), calls);
        assertTrue(requested instanceof MaxReward);
        source.cleanup();
    }

    @Test
    public void interstitialLoadFailureIsReportedAndRetried() {
        // While offline, the load fails at once with the message the assertion expects.
        setOnline(false);
        AppLovinMaxInterstitialAdSource source = new AppLovinMaxInterstitialAdSource();
        source.setAdUnitId("interstitial-unit");
        source.cache();
        idleMain();
        assertEquals(asList("loadFailed No internet connection"), calls);

        setOnline(true);
        // Moves the paused main looper's clock forward two seconds, running the retry the source
        // schedules after a failure. The test expects that retry to be due within that time.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        idleMain();
        // The earlier failure stays first in calls, and the retried load adds a single loaded
        // notice.
        assertEquals(asList("loadFailed No internet connection", "loaded"), calls);
    }
}
