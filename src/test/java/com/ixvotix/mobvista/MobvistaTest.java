/*
 * Tests the Mobvista providers and rewarded video through shadows that record request, show and
 * close events in `calls`. The rewarded and interstitial providers, and the plain video provider,
 * are each checked for success, failure and cancel. A cancelled request's answer is never
 * reported, and a failure of a cancelled request does not end the request that follows it. A
 * rewarded close is reported with a reward flag taken from the SDK listener's close callback.
 */
package com.ixvotix.mobvista;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvotix.core.AdTestEnvironment;
import com.mintegral.msdk.out.RewardVideoListener;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Config(shadows = {MobvistaTest.ShadowRewardedProvider.class, MobvistaTest.ShadowRewardedVideo.class,
        MobvistaTest.ShadowInterstitialProvider.class, MobvistaTest.ShadowVideoProvider.class})
public class MobvistaTest extends AdTestEnvironment {
    // Also stores the video in `requested`, so a test can show it.
    @Implements(MobvistaRewardedVideoProvider.class)
    public static class ShadowRewardedProvider {
        @Implementation
        protected void notifyRequestSucceeded(MobvistaRewardedVideo video) {
            calls.add("succeeded");
            requested = video;
        }

        @Implementation
        protected void notifyRequestFailed() {
            calls.add("failed");
        }
    }

    @Implements(MobvistaRewardedVideo.class)
    public static class ShadowRewardedVideo {
        @Implementation
        protected void notifyInterstitialWillBeShown() {
            calls.add("willBeShown");
        }

        @Implementation
        protected void notifyInterstitialWasClosed(boolean expectReward) {
            calls.add("closed " + expectReward);
        }
    }

    // Only records the outcome; the interstitial video itself is not kept.
    @Implements(MobvistaInterstitialVideoProvider.class)
    public static class ShadowInterstitialProvider {
        @Implementation
        protected void notifyRequestSucceeded(MobvistaInterstitialVideo video) {
            calls.add("succeeded");
        }

        @Implementation
        protected void notifyRequestFailed() {
            calls.add("failed");
        }
    }

    @Implements(MobvistaVideoProvider.class)
    public static class ShadowVideoProvider {
        @Implementation
        protected void notifyRequestSucceeded(MobvistaVideo video) {
            calls.add("succeeded");
        }

        @Implementation
        protected void notifyRequestFailed() {
            calls.add("failed");
        }
    }

    // JUnit runs the base class's `startAds` first, so the locator and ad context exist when the
    // SDK is initialized.
    @Before
    public void startSdk() {
        MobvistaCore.initialize();
    }

    @Test
    public void rewardedVideoLoadsAndShows() {
        MobvistaRewardedVideoProvider provider = MobvistaRewardedVideoProvider.create("unit", "player");
        provider.request();
        idleMain();
        assertEquals(asList("succeeded"), calls);

        // Set by the shadowed `notifyRequestSucceeded` above.
        MobvistaRewardedVideo video = (MobvistaRewardedVideo) requested;
        assertTrue(video.isValid());
        assertTrue(video.show());
        idleMain();
        // will-show comes once when the SDK call returns and once from the SDK
        assertEquals(asList("succeeded", "willBeShown", "willBeShown", "closed true"), calls);
    }

    @Test
    public void rewardedVideoClosedBeforeItsEndIsNotRewarded() {
        MobvistaRewardedVideoProvider.create("unit", "player").request();
        idleMain();
        // Drives the SDK listener directly to simulate a close that arrives without a completed
        // view.
        RewardVideoListener listener = ((MobvistaRewardedVideo) requested).m_mobvistaVideoListener;
        // A first argument of false becomes "closed false", the reward flag passed on.
        listener.onAdClose(false, "unit", 0);
        idleMain();
        assertEquals(asList("succeeded", "closed false"), calls);
    }

    @Test
    public void interstitialLoadFailureIsReported() {
        // Offline, so the interstitial request fails and only "failed" is recorded.
        setOnline(false);
        MobvistaInterstitialVideoProvider.create("unit").request();
        idleMain();
        assertEquals(asList("failed"), calls);
    }

    @Test
    public void aCancelledRewardedRequestsFailureDoesNotEndTheNextOne() {
        MobvistaRewardedVideoProvider provider = MobvistaRewardedVideoProvider.create("unit", "player");
        provider.request();
        // Cancelling and requesting again queues two answers, one for each request.
        provider.cancel();
        provider.request();
        // The first answer, for the cancelled request, fails. The second succeeds, and only its
        // success is recorded.
        failTheFirstAnswer();
        assertEquals(asList("succeeded"), calls);
    }

    @Test
    public void aCancelledInterstitialRequestsFailureDoesNotEndTheNextOne() {
        MobvistaInterstitialVideoProvider provider = MobvistaInterstitialVideoProvider.create("unit");
        provider.request();
        provider.cancel();
        provider.request();
        failTheFirstAnswer();
        assertEquals(asList("succeeded"), calls);
    }

    @Test
    public void aFailureAfterCancelIsDropped() {
        // This provider is created with a unit and a key, unlike the two above.
        MobvistaVideoProvider provider = MobvistaVideoProvider.create("unit", "key");
        provider.request();
        provider.cancel();
        // The cancelled request's failure adds nothing to `calls`.
        failTheFirstAnswer();
        assertEquals(emptyList(), calls);
    }

    @Test
    public void cancelBeforeTheAnswerDropsIt() {
        MobvistaVideoProvider provider = MobvistaVideoProvider.create("unit", "key");
        provider.request();
        provider.cancel();
        // Even a successful answer is dropped once the request is cancelled.
        idleMain();
        assertEquals(emptyList(), calls);
    }
}
