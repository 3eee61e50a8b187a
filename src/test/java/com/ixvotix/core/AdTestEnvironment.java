/*
 * Base class for Robolectric ad tests. Before each test, `startAds` resets the service locator. It
 * then fills the locator with an Activity, a thread manager and a GLSurfaceView that run posted
 * work inline, and a fresh `ZAdContext`. Shadows replace the callbacks of the ad classes, and each
 * replaced callback appends a short word to the shared static `calls` list, so tests can assert
 * the order of events. A provider that reports a successful request also stores its ad in
 * `requested`. Helpers drain the ad thread and the main looper, switch connectivity on and off,
 * and start LevelPlay.
 */
package com.ixvotix.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.ixvotix.supersonic.AndroidDelayedInit;
import com.ixvotix.supersonic.SupersonicImpressionDataListener;
import com.ixvotix.supersonic.adsource.SupersonicInterstitialAdSource;
import com.ixvotix.supersonic.adsource.SupersonicVideoAdSource;
import com.ixvotix.supersonic.interstitial.SupersonicInterstitial;
import com.ixvotix.supersonic.interstitial.SupersonicInterstitialProvider;
import com.ixvotix.supersonic.interstitial.SupersonicVideoProvider;
import com.unity3d.mediation.LevelPlay;
import com.zf.ads.interstitial.IronSourceInterstitial;
import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitError;
import com.unity3d.mediation.LevelPlayInitListener;
import com.unity3d.mediation.LevelPlayInitRequest;
import com.unity3d.mediation.impression.LevelPlayImpressionData;
import com.zf3.threads.IThreadManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

import services.ServiceLocator;

/**
 * The locator as the start leaves it for the ad code, with the engine's threads run inline, and
 * the engine's natives of the ad classes written down in calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AdTestEnvironment.DelayedInit.class, AdTestEnvironment.Impressions.class,
        AdTestEnvironment.VideoSource.class, AdTestEnvironment.InterstitialSource.class,
        AdTestEnvironment.InterstitialProvider.class, AdTestEnvironment.VideoProvider.class,
        AdTestEnvironment.Interstitial.class, AdTestEnvironment.IronSourceVideo.class})
public abstract class AdTestEnvironment {
    // Static because Robolectric makes the shadow instances, not the test, so this list is the
    // only shared place to record events; `startAds` clears it before each test.
    public static final List<String> calls = new ArrayList<>();
    // Answer given by the shadowed `nativeCanInit`; `startAds` does not reset it, so it keeps the
    // last value a test set.
    public static boolean canInit;
    // Last ad handed to a shadowed request-succeeded callback, for the test to cast and drive; it
    // is not reset between tests.
    public static Object requested;
    // Network info captured on the first `setOnline` call, so going online again can restore it
    // after it has been replaced by null.
    private static NetworkInfo onlineNetwork;
    // Built anew in `startAds` for each test; its ad thread scheduler is what `idleAdThread`
    // drains.
    protected ZAdContext adContext;

    @Implements(AndroidDelayedInit.class)
    public static class DelayedInit {
        @Implementation public boolean nativeCanInit() { return canInit; }
    }

    @Implements(SupersonicImpressionDataListener.class)
    public static class Impressions {
        /**
         * Records the segment name, so a test can see which segment each impression carried.
         */
        @Implementation public void onImpressionData(LevelPlayImpressionData data) { calls.add("impression " + data.getSegmentName()); }
    }

    @Implements(SupersonicVideoAdSource.class)
    public static class VideoSource {
        @Implementation protected void nativeOnLoaded(Object ad) { calls.add("loaded"); }
        @Implementation protected void nativeOnLoadFailed(String error) { calls.add("load failed"); }
        @Implementation protected void nativeOnWillBeShown(Object ad) { calls.add("will be shown"); }
        @Implementation protected void nativeOnRewarded(Object reward, Object ad) { calls.add("rewarded"); }
        @Implementation protected void nativeOnWasClosed(boolean canBeIncented, Object ad) { calls.add("closed"); }
    }

    @Implements(SupersonicInterstitialAdSource.class)
    public static class InterstitialSource {
        @Implementation protected void nativeOnLoaded(Object ad) { calls.add("loaded"); }
        @Implementation protected void nativeOnWillBeShown(Object ad) { calls.add("will be shown"); }
        @Implementation protected void nativeOnWasClosed(boolean completed, Object ad) { calls.add("closed"); }
    }

    @Implements(SupersonicInterstitialProvider.class)
    public static class InterstitialProvider {
        /**
         * Stores the ad before recording the event, so a test that sees "request succeeded" can
         * read it from `requested`.
         */
        @Implementation protected void notifyInterstitialRequestSucceeded(SupersonicInterstitial ad) { requested = ad; calls.add("request succeeded"); }
        @Implementation protected void notifyInterstitialRequestFailed() { calls.add("request failed"); }
    }

    @Implements(SupersonicVideoProvider.class)
    public static class VideoProvider {
        /**
         * Only the failure of the video provider is recorded here.
         */
        @Implementation protected void notifyInterstitialRequestFailed() { calls.add("request failed"); }
    }

    @Implements(SupersonicInterstitial.class)
    public static class Interstitial {
        @Implementation protected void notifyInterstitialWillBeShown() { calls.add("will be shown"); }
        /**
         * The flag is part of the entry, so tests can tell a completed show from an interrupted
         * one.
         */
        @Implementation protected void notifyInterstitialWasClosed(boolean canBeIncented) { calls.add("closed " + canBeIncented); }
        @Implementation protected void notifyInterstitialError() { calls.add("error"); }
    }

    @Implements(IronSourceInterstitial.class)
    public static class IronSourceVideo {
        @Implementation protected void nativeVideoShown(boolean completedView) { calls.add("video shown " + completedView); }
        @Implementation protected void nativeError(int errorCode) { calls.add("error " + errorCode); }
    }

    // Order matters: `release` drops registrations left by an earlier test, and the activity must
    // be set before the GLSurfaceView and `ZAdContext` are built from it.
    @Before
    public void startAds() throws Exception {
        // The list is static, so it would otherwise carry the previous test's events.
        calls.clear();
        ServiceLocator locator = ServiceLocator.getInstance();
        locator.release();
        locator.setActivity(Robolectric.buildActivity(Activity.class).create().get()); // not started: no ANR watchdog
        // Game, UI and GL work runs on the caller's thread, so its effects are done before the
        // posting call returns and the order of `calls` stays fixed.
        locator.register(IThreadManager.class, new IThreadManager() {
            public void runOnGameThread(Runnable runnable) { runnable.run(); }
            public void runOnUIThread(Runnable runnable) { runnable.run(); }
            public void runOnGLThread(Runnable runnable) { runnable.run(); }
        });
        // `queueEvent` is also run inline, for code that posts through the registered view instead
        // of the thread manager.
        locator.register(GLSurfaceView.class, new GLSurfaceView(locator.getActivity()) {
            @Override
            public void queueEvent(Runnable runnable) { runnable.run(); }
        });
        adContext = new ZAdContext(locator.getActivity());
        locator.register(ZAdContext.class, adContext);
        // Lets any work the new context queued while being built finish before the test begins.
        idleAdThread();
    }

    /** Runs what the ad thread has queued, then what it posted to the main thread. */
    protected void idleAdThread() throws Exception {
        // `get()` blocks until the no-op task has run. On a single ad thread this means every task
        // submitted before it has run too. A task scheduled with a delay that is not yet due is
        // not waited for.
        adContext.getAdThreadScheduler().submit(() -> { }).get();
        // Runs second because ad-thread work can post its results to the main thread.
        idleMain();
    }

    protected static void idleMain() {
        // Runs every task on the main looper that is due now; tasks delayed into the future stay
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first answer queued fails, those after it succeed. */
    protected static void failTheFirstAnswer() {
        // Only the task at the head of the main queue runs while there is no network. For example,
        // a request, a cancel and a second request queue two answers: the first fails and the
        // second succeeds once `idleMain` runs.
        setOnline(false);
        shadowOf(Looper.getMainLooper()).runOneTask();
        setOnline(true);
        idleMain();
    }

    protected static void initLevelPlay() {
        // The listener ignores both outcomes; `idleMain` runs the queued init work before the test
        // continues.
        LevelPlay.init(ServiceLocator.getInstance().getActivity(), new LevelPlayInitRequest.Builder("app-key").build(),
                new LevelPlayInitListener() {
                    public void onInitFailed(LevelPlayInitError error) { }
                    public void onInitSuccess(LevelPlayConfiguration configuration) { }
                });
        idleMain();
    }

    protected static void setOnline(boolean online) {
        // Reads the application's connectivity manager, whose Robolectric shadow lets the test
        // replace the active network.
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Captured once, while still online, because after an offline call `getActiveNetworkInfo`
        // returns null.
        if (onlineNetwork == null)
            onlineNetwork = manager.getActiveNetworkInfo();
        // With no active network info, code that checks connectivity sees the device as offline.
        shadowOf(manager).setActiveNetworkInfo(online ? onlineNetwork : null);
    }
}
