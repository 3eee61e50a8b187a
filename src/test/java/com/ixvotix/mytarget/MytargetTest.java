package com.ixvotix.mytarget;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvotix.AdTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MytargetTest.ShadowProvider.class, MytargetTest.ShadowAd.class})
public class MytargetTest extends AdTestCase {
    @Implements(MytargetAdProvider.class)
    public static class ShadowProvider {
        @Implementation
        protected void notifyRequestSucceeded(MytargetAd ad) {
            calls.add("succeeded");
            handedOver.add(ad);
        }

        @Implementation
        protected void notifyRequestFailed() {
            calls.add("failed");
        }
    }

    @Implements(MytargetAd.class)
    public static class ShadowAd {
        @Implementation
        protected void notifyInterstitialWillBeShown() {
            calls.add("willBeShown");
        }

        @Implementation
        protected void notifyInterstitialWasClosed(boolean rewarded) {
            calls.add("closed " + rewarded);
        }
    }

    @Test
    public void interstitialLoadsAndShows() throws Exception {
        MytargetAdProvider.create().request(17);
        drain();
        assertEquals(asList("succeeded"), calls);

        MytargetAd ad = (MytargetAd) handedOver.get(0);
        assertTrue(ad.show());
        drain();
        assertEquals(asList("succeeded", "willBeShown", "closed true"), calls);
    }

    @Test
    public void loadFailureIsReportedAndAnotherRequestMayFollow() throws Exception {
        MytargetAdProvider provider = MytargetAdProvider.create();
        goOnline(false);
        provider.request(17);
        drain();
        goOnline(true);
        provider.request(17);
        drain();
        assertEquals(asList("failed", "succeeded"), calls);
    }
}
