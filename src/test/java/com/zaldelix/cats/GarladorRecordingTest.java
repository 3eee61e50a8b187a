/*
 * Drives recording through the GarladorSdk bridge as the engine does. play imitates the engine's
 * frame loop: it notifies a finished render, captures a frame and advances the paused main looper
 * by 100 ms per frame. It then drains the GarladorRecorder thread's looper, so the frame files
 * exist before they are inspected. Tests read the recording folder and the Garlador singleton to
 * check frame pacing, the overflow strategies and playback timings, and they check the preview
 * view that the bridge adds to the layout from ServiceLocator.
 */
package com.zaldelix.cats;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import co.garlador.garlador.Garlador;
import co.garlador.garlador.GifImageView;
import co.garlador.garlador.OverflowStrategy;
import co.garlador.garlador.PreviewData;
import co.garlador.garlador.PreviewFrame;

import com.zf.GameLauncher;
import com.zf.ZActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import services.ServiceLocator;

/** The engine records the game's GL view through GarladorSdk and shows the recording over the game. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GarladorSdkTest.TestApplication.class)
public class GarladorRecordingTest {
    /**
     * Folder of the default recording, with one file per frame named by its number; frameNumbers
     * parses these names.
     */
    private final File recording = new File(RuntimeEnvironment.getApplication().getFilesDir(), "garlador/recordings/default");
    private ActivityController<ZActivity> game;
    private GarladorSdk bridge;
    private Garlador garlador;
    private RelativeLayout layout;

    /** The game up, its engine's bridge made and initialised as the engine does. */
    @Before
    public void startGame() throws Exception {
        // TestApplication starts the SDK during application creation; await pumps the main looper
        // until the instance exists.
        GarladorSdkTest.await(() -> Garlador.getInstance() != null);
        garlador = Garlador.getInstance();
        game = GameLauncher.launch(null);
        // A width above 0 means the view has been laid out, and frames are captured at the view's
        // size.
        GarladorSdkTest.await(() -> game.get().view != null && game.get().view.getWidth() > 0);
        layout = ServiceLocator.getInstance().getService(RelativeLayout.class);
        // 7 is the engine handle that the bridge's native callbacks receive.
        bridge = new GarladorSdk(7);
        bridge.init();
    }

    @After
    public void stopGame() {
        GameLauncher.stop(game);
        // Stops the server that TestApplication started for this test's application.
        GarladorSdkTest.server.stop();
    }

    /** The engine's frame loop: each rendered frame is captured, 100 ms apart; all captures are done on return. */
    private void play(int frames) {
        for (int i = 0; i < frames; i++) {
            bridge.notifyRenderComplete();
            bridge.captureFrame();
            // Each frame is 100 ms after the previous one, which is just enough at a frame rate of
            // 10, one capture per 100 ms.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Frame files are written on the GarladorRecorder thread; idling its looper makes them
        // exist on return.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("GarladorRecorder")) {
                shadowOf(looper).idle();
            }
        }
    }

    /** The numbers of the recording's frame files. */
    private List<Integer> frameNumbers() {
        TreeSet<Integer> numbers = new TreeSet<>();
        // A file name that is not a number would make parseInt throw.
        for (String name : recording.list()) {
            numbers.add(Integer.parseInt(name));
        }
        // The TreeSet gives the numbers in ascending order without duplicates.
        return Arrays.asList(numbers.toArray(new Integer[0]));
    }

    /**
     * First GifImageView child of the game layout, or null when no preview is shown.
     */
    private GifImageView shownPreview() {
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof GifImageView) {
                return (GifImageView) layout.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void recordsTheGameViewAtTheSetFrameRate() throws Exception {
        bridge.setFrameRate(10);
        bridge.setPlaybackFrameRate(20);
        bridge.setLastFrameDelay(500);
        bridge.setMaxFrames(5);
        bridge.startRecording();
        // This capture becomes frame 0. play's first capture comes at the same moment and is
        // dropped, and the captures at 100 ms and 200 ms become frames 1 and 2.
        bridge.captureFrame();
        play(3);  // its first capture is too soon after the one before
        bridge.stopRecording();

        assertEquals(3, garlador.getNumberOfFrames(""));
        assertEquals(Arrays.asList(0, 1, 2), frameNumbers());
        View view = ServiceLocator.getInstance().getService(GLSurfaceView.class);
        // Frame 2 is the last file, and its decoded size must match the GL view's.
        Bitmap frame = BitmapFactory.decodeFile(new File(recording, "2").getPath());
        assertEquals(view.getWidth(), frame.getWidth());
        assertEquals(view.getHeight(), frame.getHeight());

        // played through twice: the second time after the preview's last frame is in place
        PreviewData preview = garlador.getPreviewDataForRecording("");
        List<String> played = new ArrayList<>();
        // Six reads go through the three frames twice; only the second pass is compared.
        for (int i = 0; i < 6; i++) {
            PreviewFrame next = preview.getNextFrame();
            played.add(new File(next.path).getName() + " " + next.delayMs);
        }
        // At a playback rate of 20, each frame lasts 50 ms; the last is held for the 500 ms
        // last-frame delay.
        assertEquals(Arrays.asList("0 50", "1 50", "2 500"), played.subList(3, 6));
    }

    @Test
    public void stoppingWithNoFramesLeavesAnEmptyRecordingWithNoPreview() throws Exception {
        bridge.startRecording();
        bridge.stopRecording();
        assertEquals(0, garlador.getNumberOfFrames(""));

        // With zero frames, showPreview adds no view even after a second of main-looper time.
        bridge.showPreview(0.1f, 0.1f, 0.5f, 0.5f);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shownPreview());
    }

    @Test
    public void eachOverflowStrategyKeepsTheMaximumFrameCount() throws Exception {
        // Each case plays eight frames, 0 to 7, and keeps four; the strategy decides which ones.
        bridge.setMaxFrames(4);
        // LATEST keeps the last four frames, and TIMELAPSE keeps every second frame starting from
        // 0.
        Object[][] cases = {
                {OverflowStrategy.LATEST, Arrays.asList(4, 5, 6, 7)},
                {OverflowStrategy.TIMELAPSE, Arrays.asList(0, 2, 4, 6)},
                // the score peaks with frame 4, which is kept at the peak location (0.7): one frame after it
                {OverflowStrategy.HIGHLIGHT, Arrays.asList(2, 3, 4, 5)}};
        for (Object[] strategy : cases) {
            // Set on the SDK's shared default config before each recording starts.
            garlador.getDefaultRecordingConfig().overflowStrategy((OverflowStrategy) strategy[0]);
            bridge.startRecording();
            play(5);
            // The score change comes after frames 0 to 4; HIGHLIGHT places its kept frames around
            // it.
            garlador.registerScoreChange(3);
            play(3);
            bridge.stopRecording();
            // The strategy's name is the failure message, so a failing case names itself.
            assertEquals(strategy[0].toString(), strategy[1], frameNumbers());
            assertEquals(4, garlador.getNumberOfFrames(""));
        }
        // Each recording registered a score of 3; this reads the score of the last recording.
        assertEquals(3, garlador.getRecordingScore(""));
    }

    @Test
    public void previewPlaysTheRecordingOverTheGame() throws Exception {
        bridge.startRecording();
        play(3);
        bridge.stopRecording();

        // The checks below treat the second argument as the top margin and the third as the width,
        // both as fractions of the display's real size; for example, a display 1080 wide gives a
        // width of 540.
        bridge.showPreview(0.1f, 0.2f, 0.5f, 0.25f);
        GifImageView gif = shownPreview();
        assertTrue(gif.isRunning());
        assertEquals(3, gif.getNumberOfFrames());
        Point display = new Point();
        game.get().getWindowManager().getDefaultDisplay().getRealSize(display);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gif.getLayoutParams();
        assertEquals((int) (0.5f * display.x), params.width);
        assertEquals((int) (0.2f * display.y), params.topMargin);

        Drawable shown = gif.getDrawable();
        // Waits up to 100 rounds, each of 10 ms real time and 50 ms main-looper time, for the
        // shown frame to change; the real sleep gives other threads time to run.
        for (int i = 0; i < 100 && gif.getDrawable() == shown; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertNotSame(shown, gif.getDrawable());
        Bitmap frame = ((BitmapDrawable) gif.getDrawable()).getBitmap();
        // The shown frame has the game view's width, so frames are displayed at their recorded
        // size.
        assertEquals(game.get().view.getWidth(), frame.getWidth());

        bridge.hidePreview();
        // hidePreview both stops the animation and removes the view from the layout.
        assertFalse(gif.isRunning());
        assertNull(shownPreview());
    }

    @Test
    public void pausedPreviewIsHiddenUntilResumed() throws Exception {
        bridge.startRecording();
        play(2);
        bridge.stopRecording();
        bridge.showPreview(0f, 0f, 1f, 1f);
        GifImageView gif = shownPreview();

        // Pausing hides the view without removing it; resuming shows it again and playback runs.
        bridge.pausePreview();
        assertEquals(View.INVISIBLE, gif.getVisibility());
        bridge.resumePreview();
        assertEquals(View.VISIBLE, gif.getVisibility());
        assertTrue(gif.isRunning());
    }

    @Test
    public void previewRegainingFocusWithinAFrameKeepsOneFrameLoop() throws Exception {
        bridge.startRecording();
        play(2);
        bridge.stopRecording();
        bridge.showPreview(0f, 0f, 1f, 1f);
        GifImageView gif = shownPreview();
        shadowOf(getMainLooper()).idle();

        // Losing focus and regaining it before any frame passes must leave only one frame task
        // queued.
        gif.onWindowFocusChanged(false);
        gif.onWindowFocusChanged(true);
        shadowOf(getMainLooper()).idle();
        int ticks = 0;
        // Walks the main queue's private message list by reflection and counts the messages whose
        // callback is a FirstFrameTask.
        for (Message m = ReflectionHelpers.getField(getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
            if (m.getCallback() != null && m.getCallback().getClass().getName().endsWith("$FirstFrameTask")) {
                ticks++;
            }
        }
        // Exactly one means that regaining focus replaced the pending frame task instead of adding
        // a second one.
        assertEquals(1, ticks);
    }
}
