package com.ixvotix.applovin_max.adsource;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.ixvotix.AdTestCase;
import com.ixvotix.applovin_max.AppLovinMaxRevenueListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppLovinMaxTest.ShadowVideo.class, AppLovinMaxTest.ShadowInterstitial.class,
        AppLovinMaxTest.ShadowRevenue.class})
public class AppLovinMaxTest extends AdTestCase {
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
            handedOver.add(reward);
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
    public void rewardedVideoLoadsShowsAndHandsOnTheReward() throws Exception {
        AppLovinMaxVideoAdSource source = new AppLovinMaxVideoAdSource();
        source.setAdUnitId("rewarded-unit");
        source.cache();
        drain();
        assertTrue(source.isReady());

        source.show();
        drain();
        assertEquals(asList("loaded", "willBeShown", "revenue", "rewarded", "closed true"), calls);
        assertTrue(handedOver.get(0) instanceof MaxReward);
        source.cleanup();
    }

    @Test
    public void interstitialLoadFailureIsReportedAndRetried() throws Exception {
        goOnline(false);
        AppLovinMaxInterstitialAdSource source = new AppLovinMaxInterstitialAdSource();
        source.setAdUnitId("interstitial-unit");
        source.cache();
        drain();
        assertEquals(asList("loadFailed No internet connection"), calls);

        goOnline(true);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        drain();
        assertEquals(asList("loadFailed No internet connection", "loaded"), calls);
    }
}
