package com.ixvotix.adzone;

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
@Config(shadows = {AdzoneTest.ShadowProvider.class, AdzoneTest.ShadowVideo.class})
public class AdzoneTest extends AdTestCase {
    @Implements(AdzoneVideoProvider.class)
    public static class ShadowProvider {
        @Implementation
        protected void notifyRequestSucceeded(AdzoneVideo video) {
            calls.add("succeeded");
            handedOver.add(video);
        }

        @Implementation
        protected void notifyRequestFailed() {
            calls.add("failed");
        }
    }

    @Implements(AdzoneVideo.class)
    public static class ShadowVideo {
        @Implementation
        protected void notifyInterstitialWillBeShown() {
            calls.add("willBeShown");
        }

        @Implementation
        protected void notifyInterstitialWasClosed(boolean rewarded) {
            calls.add("closed " + rewarded);
        }
    }

    @Before
    public void startSdk() throws Exception {
        AdzoneCore.init();
        drain();
        assertTrue(AdzoneCore.isReady());
    }

    @Test
    public void rewardedVideoLoadsAndShows() throws Exception {
        AdzoneVideoProvider.create().request();
        drain();
        assertEquals(asList("succeeded"), calls);

        AdzoneVideo video = (AdzoneVideo) handedOver.get(0);
        assertTrue(video.show());
        drain();
        assertEquals(asList("succeeded", "willBeShown", "closed true"), calls);
    }

    @Test
    public void cancelBeforeTheAnswerDropsIt() throws Exception {
        AdzoneVideoProvider provider = AdzoneVideoProvider.create();
        provider.request();
        shadowOf(getMainLooper()).runOneTask(); // the load starts
        provider.cancel();
        drain();
        assertEquals(emptyList(), calls);
    }
}
