/*
 * Tests the Supersonic wrappers and providers. A requested interstitial is shown and closed. A
 * configured unit replaces the preloaded default. A second show while an ad is up gets error 510
 * and leaves the first listener to end. A video request fails through a twelve-second timeout on
 * the ad thread, and cancel reports failure once so the timeout adds nothing.
 */
package com.ixvotix.supersonic.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ixvotix.core.AdTestEnvironment;
import com.ixvotix.supersonic.SupersonicInterstitialWrapper;
import com.ixvotix.supersonic.SupersonicShowListener;
import com.ixvotix.supersonic.SupersonicVideoWrapper;

import org.junit.Before;
import org.junit.Test;

import java.lang.ref.Reference;
import java.util.List;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SupersonicProviderTest extends AdTestEnvironment {
    @Before
    public void setUp() {
        initLevelPlay();
    }

    /** The one request timeout the wrapper scheduled, taken off the ad thread. */
    private RunnableScheduledFuture<?> takeTimeout() {
        // The cast relies on the ad context's scheduler being a `ScheduledThreadPoolExecutor`.
        ScheduledThreadPoolExecutor scheduler = (ScheduledThreadPoolExecutor) adContext.getAdThreadScheduler();
        // `peek` returns the queued task due first; the test expects it to be the request timeout.
        RunnableScheduledFuture<?> timeout = (RunnableScheduledFuture<?>) scheduler.getQueue().peek();
        // Removing it keeps it from firing by itself, so the test decides when it runs.
        scheduler.remove(timeout);
        return timeout;
    }

    @Test
    public void requestedInterstitialIsShown() {
        // The preload is not idled here; the `idleMain` below runs it and the request together.
        SupersonicInterstitialWrapper.preloadFromCache();
        SupersonicInterstitialProvider provider = SupersonicInterstitialProvider.create();
        provider.request();
        idleMain();
        SupersonicInterstitial interstitial = (SupersonicInterstitial) requested;
        assertTrue(interstitial.isValid());
        assertTrue(interstitial.show());
        idleMain();
        assertEquals(List.of("request succeeded", "will be shown", "closed true"), calls);
        Reference.reachabilityFence(provider); // the wrapper holds it weakly, as the engine's reference is not seen
    }

    @Test
    public void theConfiguredUnitReplacesThePreloadedDefault() {
        SupersonicInterstitialWrapper wrapper = SupersonicInterstitialWrapper.getInstance();
        SupersonicInterstitialWrapper.preloadFromCache();
        idleMain();
        assertTrue(wrapper.isReady());
        wrapper.configure("interstitial-unit");
        assertFalse(wrapper.isReady()); // the default unit's ad is not the configured unit's
        // A second preload, now for the configured unit, makes the wrapper ready again.
        SupersonicInterstitialWrapper.preloadFromCache();
        idleMain();
        assertTrue(wrapper.isReady());
    }

    /**
     * Records errors with their code and ends under the listener's name; starts and clicks are not
     * recorded.
     */
    private static SupersonicShowListener showListener(String name) {
        return new SupersonicShowListener() {
            public void onInterstitialError(IronSourceError error) { calls.add(name + " error " + error.getErrorCode()); }
            public void onInterstitialStarted() { }
            public void onInterstitialEnded() { calls.add(name + " ended"); }
            public void onInterstitialClicked() { }
        };
    }

    @Test
    public void aSecondShowWhileAnAdIsShownLeavesItsEndToTheFirst() {
        SupersonicInterstitialWrapper interstitials = SupersonicInterstitialWrapper.getInstance();
        SupersonicVideoWrapper videos = SupersonicVideoWrapper.getInstance();
        videos.configure("rewarded-unit");
        SupersonicVideoProvider provider = SupersonicVideoProvider.create();
        provider.request();
        SupersonicInterstitialWrapper.preloadFromCache();
        idleMain();
        SupersonicShowListener first = showListener("first"), second = showListener("second");
        interstitials.showInterstitial(first);
        // The first ad is still up, so the second show gets error 510 while the first listener
        // later gets its end.
        interstitials.showInterstitial(second);
        idleMain();
        // The same check on the video wrapper, with the rewarded unit configured and requested
        // above.
        videos.showInterstitial(first);
        videos.showInterstitial(second);
        idleMain();
        assertEquals(List.of("second error 510", "first ended", "second error 510", "first ended"), calls);
        // Keeps the provider and both listeners reachable until the events have been checked.
        Reference.reachabilityFence(provider);
        Reference.reachabilityFence(first);
        Reference.reachabilityFence(second);
    }

    @Test
    public void requestFailsAfterTwelveSeconds() {
        SupersonicVideoProvider provider = SupersonicVideoProvider.create();
        provider.request();
        RunnableScheduledFuture<?> timeout = takeTimeout();
        // The delay is about twelve seconds, with one second of tolerance.
        assertEquals(12, timeout.getDelay(TimeUnit.SECONDS), 1);
        assertEquals(List.of(), calls);
        // Running the timeout by hand makes the request fail without waiting.
        timeout.run();
        assertEquals(List.of("request failed"), calls);
        Reference.reachabilityFence(provider);
    }

    @Test
    public void cancelFailsTheRequestOnce() {
        SupersonicVideoProvider provider = SupersonicVideoProvider.create();
        provider.request();
        // Cancel reports the failure at once.
        provider.cancel();
        assertEquals(List.of("request failed"), calls);
        // The timeout still runs, but adds no second failure.
        takeTimeout().run();
        assertEquals(List.of("request failed"), calls);
    }
}
