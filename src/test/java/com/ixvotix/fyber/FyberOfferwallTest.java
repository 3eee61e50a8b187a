/*
 * Tests `FyberOfferwall` as an interstitial ad source. Caching makes it ready. Showing it starts
 * the offer wall activity for a result, and its close is reported only when the result with that
 * activity's request code comes back on the event bus. Going offline before caching reports the
 * load failure and leaves it unready.
 */
package com.ixvotix.fyber;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.fyber.ads.ofw.OfferWallActivity;
import com.ixvotix.core.AdTestEnvironment;
import com.ixvotix.core.adsource.AndroidAbstractInterstitialAdSource;
import com.zf3.core.events.ActivityResultReceived;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import services.ServiceLocator;

@Config(shadows = FyberOfferwallTest.ShadowAdSource.class)
public class FyberOfferwallTest extends AdTestEnvironment {
    /**
     * The offerwall's load, show and close callbacks reach these methods, so `calls` shows them in
     * order.
     */
    @Implements(AndroidAbstractInterstitialAdSource.class)
    public static class ShadowAdSource {
        @Implementation
        protected void onLoadedNative(Object source) {
            calls.add("loaded");
        }

        @Implementation
        protected void onLoadFailedNative(String error) {
            calls.add("load failed: " + error);
        }

        @Implementation
        protected void onWillBeShownNative(Object source) {
            calls.add("willBeShown");
        }

        @Implementation
        protected void onWasClosedNative(boolean resume, Object source) {
            // The resume flag is part of the entry, so tests see what the close reported.
            calls.add("closed " + resume);
        }
    }

    @Test
    public void offerWallOpensAndItsCloseIsReported() {
        FyberOfferwall offerwall = new FyberOfferwall("app", "player", "token");
        // Lets work posted by the constructor run before the ad is cached.
        idleMain();
        offerwall.cache();
        idleMain();
        assertTrue(offerwall.isReady());

        offerwall.show();
        idleMain();
        // Takes the first activity started for a result from the shadow activity, which is the
        // offer wall launched by `show`.
        ShadowActivity.IntentForResult started = shadowOf(ServiceLocator.getInstance().getActivity()).getNextStartedActivityForResult();
        // This request code is the one the result below must carry for the close to be reported.
        assertEquals(3001, started.requestCode);
        assertEquals(OfferWallActivity.class.getName(), started.intent.getComponent().getClassName());
        // A shown offer wall is no longer ready until it is cached again.
        assertFalse(offerwall.isReady());

        // as ZActivity passes on the result of the offer wall, and of another screen
        ServiceLocator.getInstance().getEventBus().post(new ActivityResultReceived(7, Activity.RESULT_OK, null));
        // Only the result with code 3001 gives a close. It is reported as "closed true" even
        // though the result is a cancel, and the result with code 7 adds nothing.
        ServiceLocator.getInstance().getEventBus().post(new ActivityResultReceived(3001, Activity.RESULT_CANCELED, null));
        idleMain();
        assertEquals(asList("loaded", "willBeShown", "closed true"), calls);
        offerwall.cleanup();
    }

    @Test
    public void failedRequestLeavesItUnready() {
        FyberOfferwall offerwall = new FyberOfferwall("app", "player", "token");
        // Offline before caching, so the load fails with the message checked below.
        setOnline(false);
        offerwall.cache();
        idleMain();
        assertFalse(offerwall.isReady());
        assertEquals(asList("load failed: No internet connection"), calls);
        offerwall.cleanup();
    }
}
