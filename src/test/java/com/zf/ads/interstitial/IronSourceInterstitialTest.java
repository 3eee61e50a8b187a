/*
 * Makes an IronSourceInterstitial from the activity and GLSurfaceView held by ServiceLocator, and
 * checks that setup while offline leaves no video available, while setup again once online makes
 * one available. It then checks that a pause/resume pair keeps the video, and that show returns
 * true and logs a single "video shown true" call. idleMain runs the queued main-thread work after
 * each step that needs it.
 */
package com.zf.ads.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;

import com.ixvotix.core.AdTestEnvironment;

import org.junit.Test;

import java.util.List;

import services.ServiceLocator;

public class IronSourceInterstitialTest extends AdTestEnvironment {
    @Test
    public void videoBecomesAvailableAfterSetupOnlineAndRewards() {
        ServiceLocator locator = ServiceLocator.getInstance();
        IronSourceInterstitial video = new IronSourceInterstitial(locator.getActivity(), locator.getService(GLSurfaceView.class));
        setOnline(false);
        video.setup("player-1", 30);
        idleMain();
        assertFalse(video.isAvailable());
        setOnline(true);
        // Setup is called again after coming online, so the failed offline setup must not block a
        // later one.
        video.setup("player-1", 30);
        idleMain();
        assertTrue(video.isAvailable());
        video.zOnPause();
        video.zOnResume();
        assertTrue(video.show());
        idleMain();
        assertEquals(List.of("video shown true"), calls);
    }
}
