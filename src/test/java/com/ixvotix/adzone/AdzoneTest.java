/*
 * Robolectric tests of the Adzone rewarded-video flow: request, cancel, re-request and show.
 * Shadows replace the notify methods so that each notice appends a word to calls, and the success
 * notice also stores the video in requested. Each assertion checks calls in order after idleMain.
 */
package com.ixvotix.adzone;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvotix.core.AdTestEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Config(shadows = {AdzoneTest.ShadowProvider.class, AdzoneTest.ShadowVideo.class})
public class AdzoneTest extends AdTestEnvironment {
    @Implements(AdzoneVideoProvider.class)
    public static class ShadowProvider {
        /**
         * Static so a test can set it before the provider exists. It is cleared before the second
         * request, so the re-request happens once rather than on every later success.
         */
        static boolean requestAgain;
        /**
         * The shadowed provider itself, so the success notice can call its real request().
         */
        @RealObject AdzoneVideoProvider provider;

        @Implementation
        protected void notifyRequestSucceeded(AdzoneVideo video) {
            calls.add("succeeded");
            requested = video;
            if (requestAgain) {
                requestAgain = false;
                provider.request();
            }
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
    public void startSdk() {
        AdzoneCore.init();
        idleMain();
        assertTrue(AdzoneCore.isReady());
    }

    @Test
    public void rewardedVideoLoadsAndShows() {
        AdzoneVideoProvider.create().request();
        idleMain();
        assertEquals(asList("succeeded"), calls);

        AdzoneVideo video = (AdzoneVideo) requested;
        assertTrue(video.show());
        idleMain();
        assertEquals(asList("succeeded", "willBeShown", "closed true"), calls);
    }

    @Test
    public void cancelBeforeTheAnswerDropsIt() {
        AdzoneVideoProvider provider = AdzoneVideoProvider.create();
        provider.request();
        // Cancelled before the looper runs, so neither a success nor a failure notice is expected.
        provider.cancel();
        idleMain();
        assertEquals(emptyList(), calls);
    }

    @Test
    public void theCancelledRequestsAnswerDoesNotEndTheNextOne() {
        AdzoneVideoProvider provider = AdzoneVideoProvider.create();
        provider.request();
        provider.cancel();
        // Exactly one success is expected: the cancelled request's answer must neither be
        // delivered nor be taken as the new request's answer.
        provider.request();
        idleMain();
        assertEquals(asList("succeeded"), calls);
    }

    @Test
    public void aRequestMadeOnTheSuccessNoticeGetsItsOwnAnswer() {
        ShadowProvider.requestAgain = true;
        AdzoneVideoProvider.create().request();
        idleMain();
        // Two successes: the first notice issued a request from inside its own callback, and that
        // request got its own answer.
        assertEquals(asList("succeeded", "succeeded"), calls);
    }

    @Test
    public void aVideoClosedBeforeTheRewardIsNotRewarded() {
        AdzoneVideoProvider.create().request();
        idleMain();
        AdzoneVideo video = (AdzoneVideo) requested;
        // Drives the video's listener directly with its handle instead of calling show(), so no
        // willBeShown entry is expected. Expanding and then collapsing without a reward closes
        // with false.
        video.m_listener.OnExpanded(video.m_handle);
        video.m_listener.OnCollapsed(video.m_handle);
        idleMain();
        assertEquals(asList("succeeded", "closed false"), calls);
    }
}
