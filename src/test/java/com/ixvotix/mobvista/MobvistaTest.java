package com.ixvotix.mobvista;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ixvotix.AdTestCase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MobvistaTest.ShadowRewardedProvider.class, MobvistaTest.ShadowRewardedVideo.class,
        MobvistaTest.ShadowInterstitialProvider.class, MobvistaTest.ShadowVideoProvider.class})
public class MobvistaTest extends AdTestCase {
    @Implements(MobvistaRewardedVideoProvider.class)
    public static class ShadowRewardedProvider {
        @Implementation
        protected void notifyRequestSucceeded(MobvistaRewardedVideo video) {
            calls.add("succeeded");
            handedOver.add(video);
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

    @Implements(MobvistaInterstitialVideoProvider.class)
    public static class ShadowInterstitialProvider {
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

    @Before
    public void startSdk() {
        MobvistaCore.initialize();
    }

    @Test
    public void rewardedVideoLoadsAndShows() throws Exception {
        MobvistaRewardedVideoProvider provider = MobvistaRewardedVideoProvider.create("unit", "player");
        provider.request();
        drain();
        assertEquals(asList("succeeded"), calls);

        MobvistaRewardedVideo video = (MobvistaRewardedVideo) handedOver.get(0);
        assertTrue(video.isValid());
        assertTrue(video.show());
        drain();
        // will-show comes once when the SDK call returns and once from the SDK
        assertEquals(asList("succeeded", "willBeShown", "willBeShown", "closed true"), calls);
    }

    @Test
    public void interstitialLoadFailureIsReported() throws Exception {
        goOnline(false);
        MobvistaInterstitialVideoProvider.create("unit").request();
        drain();
        assertEquals(asList("failed"), calls);
    }

    @Test
    public void cancelBeforeTheAnswerDropsIt() throws Exception {
        MobvistaVideoProvider provider = MobvistaVideoProvider.create("unit", "key");
        provider.request();
        shadowOf(getMainLooper()).runOneTask(); // the load starts
        provider.cancel();
        drain();
        assertEquals(emptyList(), calls);
    }
}
