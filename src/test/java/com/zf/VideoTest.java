/*
 * Starts the game, asks the JNI manager's "videoPlayer" to play a movie, and builds ZVideoActivity
 * from the intent the game activity started for result. The tests check the movie's raw resource
 * URI, that system bars swiped in are hidden again on focus, and that completion finishes the
 * activity. Once the result returns to the game activity, the engine's callback must run on the GL
 * thread. A shadow logs nativePlaybackFinished with a suffix naming that thread. Touch and back
 * each finish the video activity before the movie ends.
 */
package com.zf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.VideoView;

import com.zaldelix.cats.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The engine's movie plays full screen in ZVideoActivity, and its end comes back to the engine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoTest.Playback.class)
public class VideoTest {
    @Implements(ZVideoActivity.class)
    public static class Playback extends ShadowActivity {
        /**
         * Synchronized because the GL thread appends while the test thread reads.
         */
        static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        @Implementation protected static void nativePlaybackFinished() {
            calls.add("finished" + (Thread.currentThread().getName().startsWith("GLThread") ? "@GL" : ""));
        }
    }

    private ActivityController<ZActivity> game;
    private ZActivity activity;

    @Before
    public void startGame() throws Exception {
        game = GameLauncher.launch(null);
        activity = game.get();
        assertTrue(GameLauncher.idleUntil(() -> activity.view != null));
        // Drops the activities started during the launch so that play() reads only the video
        // activity's intent.
        shadowOf(activity).clearNextStartedActivities();
        // The list is static, so entries from earlier tests are removed.
        Playback.calls.clear();
    }

    @After
    public void stopGame() {
        GameLauncher.stop(game);
    }

    /** The engine asks the "videoPlayer" for the movie; the video activity is started for result 0. */
    private ShadowActivity.IntentForResult play(String movie) {
        ((ZVideoPlayer) activity.view.getJNIManager().get("videoPlayer")).play(movie, true, true);
        // The video activity must be started for result with request code 0.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0, started.requestCode);
        return started;
    }

    private static VideoView videoOf(Activity video) {
        return video.findViewById(R.id.video_view);
    }

    @Test
    public void moviePlaysToItsEndAndTellsTheEngine() throws Exception {
        ShadowActivity.IntentForResult started = play("intro.mp4");
        // setup() takes the video activity through create, start and resume, as a real start
        // would.
        ZVideoActivity video = Robolectric.buildActivity(ZVideoActivity.class, started.intent).setup().get();
        ShadowVideoView shadow = shadowOf(videoOf(video));
        // "intro.mp4" becomes the raw resource "intro" of the app package: the extension is
        // dropped.
        assertEquals("android.resource://com.zaldelix.cats/raw/intro", shadow.getVideoURIString());
        // getIdentifier returns 0 for a missing resource, so this checks that the raw file really
        // is packaged.
        assertTrue(video.getResources().getIdentifier("intro", "raw", video.getPackageName()) != 0);
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());

        // The bars the user swiped in are hidden again when the video gets the focus back.
        WindowInsetsController bars = video.getWindow().getInsetsController();
        // One mask covers both bar types, so a single show() and a single check handle both.
        int statusAndNavigation = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        bars.show(statusAndNavigation);
        video.onWindowFocusChanged(true);
        // Zero after masking means neither the status bars nor the navigation bars are still
        // requested visible.
        assertEquals(0, bars.getRequestedVisibleTypes() & statusAndNavigation);

        // The shadow video view never plays, so its completion listener is called by hand.
        shadow.getOnCompletionListener().onCompletion(null);
        assertTrue(video.isFinishing());
        // Even with RESULT_CANCELED and no data, the result must reach the engine.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // The callback reaches the engine through the GL thread, so that work is drained before
        // the list is read.
        GameLauncher.drainGlThread(activity.view);
        assertEquals(Collections.singletonList("finished@GL"), Playback.calls);
    }

    @Test
    public void touchOrBackSkipsTheMovie() {
        // Each skip case builds its own video activity from a fresh play() call.
        ZVideoActivity touched = Robolectric.buildActivity(ZVideoActivity.class, play("intro.mp4").intent).setup().get();
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (10, 10) is enough to skip; no ACTION_UP follows.
        videoOf(touched).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(touched.isFinishing());

        ZVideoActivity backed = Robolectric.buildActivity(ZVideoActivity.class, play("intro.mp4").intent).setup().get();
        // Back is sent straight to onKeyDown, not through the window.
        backed.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(backed.isFinishing());
    }
}
