/*
 * Tests the LevelPlay-backed video and interstitial ad sources, with LevelPlay started before each
 * test. A failed load leaves a later cache free to load. A preload that failed while offline
 * produces no event, and a new source caches by itself instead of adopting it. A second
 * `configure` loads its own unit. Shown ads report show, reward and close in order.
 */
package com.ixvotix.supersonic.adsource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvotix.core.AdTestEnvironment;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

public class SupersonicAdSourceTest extends AdTestEnvironment {
    @Before
    public void setUp() {
        // JUnit runs the base class's `startAds` first, so LevelPlay starts with the locator
        // already set up.
        initLevelPlay();
    }

    @Test
    public void rewardedVideoLoadsAgainAfterAFailureAndRewards() {
        SupersonicVideoAdSource source = new SupersonicVideoAdSource();
        source.configure("rewarded-unit");
        setOnline(false);
        // Offline, so this load fails and records "load failed".
        source.cache();
        idleMain();
        setOnline(true);
        // Back online, the same source can cache again and loads.
        source.cache();
        idleMain();
        assertTrue(source.isReady());
        source.setPlacement("Shop");
        source.show();
        idleMain();
        // Cleanup comes before the assert; the events already recorded stay in `calls`.
        source.cleanup();
        assertEquals(List.of("load failed", "loaded", "will be shown", "rewarded", "closed"), calls);
    }

    @Test
    public void aPreloadThatFailedIsNotAdopted() {
        SupersonicVideoAdSource earlier = new SupersonicVideoAdSource();
        earlier.configure("other-unit"); // drops what an earlier start preloaded
        earlier.cleanup();
        setOnline(false);
        SupersonicVideoAdSource.preloadFromCache();
        // Offline, so the preload fails without adding anything to `calls`.
        idleMain();
        setOnline(true);
        SupersonicVideoAdSource source = new SupersonicVideoAdSource();
        source.configure("YOUR_REWARDED_AD_UNIT_ID");
        // The source loads for itself, so the single "loaded" entry comes from this cache.
        source.cache();
        idleMain();
        source.cleanup();
        assertEquals(List.of("loaded"), calls);
    }

    @Test
    public void aSecondConfigureLoadsItsOwnUnit() {
        SupersonicVideoAdSource source = new SupersonicVideoAdSource();
        setOnline(false);
        // The load for the first unit happens offline and fails.
        source.configure("old-unit");
        idleMain();
        setOnline(true);
        // The new unit replaces the old one, and the source becomes ready after caching it.
        source.configure("rewarded-unit");
        source.cache();
        idleMain();
        source.cleanup();
        assertTrue(source.isReady());
    }

    @Test
    public void interstitialLoadsAndShows() {
        SupersonicInterstitialAdSource source = new SupersonicInterstitialAdSource();
        source.configure("interstitial-unit");
        source.cache();
        idleMain();
        source.show();
        idleMain();
        source.cleanup();
        assertEquals(List.of("loaded", "will be shown", "closed"), calls);
    }
}
