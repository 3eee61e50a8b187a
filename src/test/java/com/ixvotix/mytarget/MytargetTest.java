/*
 * Tests the myTarget provider and ad through shadows that record request, show and close events. A
 * request that succeeds stores its ad in `requested` for the test to show. A display followed by a
 * dismiss with no completion in between is reported as unrewarded. A failed request is reported,
 * and another request may follow it. A cancelled request's failure does not end the next one.
 */
package com.ixvotix.mytarget;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvotix.core.AdTestEnvironment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Config(shadows = {MytargetTest.ShadowProvider.class, MytargetTest.ShadowAd.class})
public class MytargetTest extends AdTestEnvironment {
    @Implements(MytargetAdProvider.class)
    public static class ShadowProvider {
        /**
         * Also stores the ad in `requested`, so a test can show it.
         */
        @Implementation
        protected void notifyRequestSucceeded(MytargetAd ad) {
            calls.add("succeeded");
            requested = ad;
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
    public void interstitialLoadsAndShows() {
        MytargetAdProvider.create().request(17);
        idleMain();
        assertEquals(asList("succeeded"), calls);

        MytargetAd ad = (MytargetAd) requested;
        // `show` returns true, and after idling the full display gives "closed true".
        assertTrue(ad.show());
        idleMain();
        assertEquals(asList("succeeded", "willBeShown", "closed true"), calls);
    }

    @Test
    public void anAdDismissedBeforeItsVideoCompletedIsNotRewarded() {
        MytargetAdProvider.create().request(17);
        idleMain();
        MytargetAd ad = (MytargetAd) requested;
        // Calls the ad's own listener with its handle, so the events come as if from the SDK.
        ad.m_listener.onDisplay(ad.m_handle);
        // Dismissed right after display, with nothing in between, so the close is reported as not
        // rewarded.
        ad.m_listener.onDismiss(ad.m_handle);
        idleMain();
        assertEquals(asList("succeeded", "willBeShown", "closed false"), calls);
    }

    @Test
    public void loadFailureIsReportedAndAnotherRequestMayFollow() {
        MytargetAdProvider provider = MytargetAdProvider.create();
        // Offline for the first request only, so it fails and the second one succeeds.
        setOnline(false);
        provider.request(17);
        idleMain();
        setOnline(true);
        provider.request(17);
        idleMain();
        assertEquals(asList("failed", "succeeded"), calls);
    }

    @Test
    public void aCancelledRequestsFailureDoesNotEndTheNextOne() {
        MytargetAdProvider provider = MytargetAdProvider.create();
        provider.request(17);
        // Two answers are now queued: one for the cancelled request, one for the new request.
        provider.cancel();
        provider.request(17);
        // The cancelled request's failure is not reported, and the new request still succeeds.
        failTheFirstAnswer();
        assertEquals(asList("succeeded"), calls);
    }
}
