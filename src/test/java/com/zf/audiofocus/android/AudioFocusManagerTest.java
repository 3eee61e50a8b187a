/*
 * Runs AudioFocusManager against Robolectric's ShadowAudioManager while a game runs, with its
 * native onStateChanged shadowed to log "handle:STATE" into engine. The tests request and abandon
 * focus and feed focus-change codes to the listener the manager registered. They expect focus to
 * be requested again after a permanent loss, and cleanup to end the manager's timer thread and
 * report NO_FOCUS with handle 0. awaitEngine polls because the reports come from other threads.
 */
package com.zf.audiofocus.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The engine's AudioFocusManager, its state changes reaching the engine on the game thread. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioFocusManagerTest.ShadowFocusNatives.class)
public class AudioFocusManagerTest {
    /**
     * Static and synchronized: the shadow appends from other threads, and startGame clears it
     * before each test.
     */
    static final List<String> engine = Collections.synchronizedList(new ArrayList<>());

    @Implements(AudioFocusManager.class)
    public static class ShadowFocusNatives {
        @Implementation
        protected void onStateChanged(long nativeHandle, int stateOrdinal) {
            // The ordinal is turned back into the FocusState name, so 7 with the HAS_FOCUS ordinal
            // logs as "7:HAS_FOCUS".
            engine.add(nativeHandle + ":" + AudioFocusManager.FocusState.values()[stateOrdinal]);
        }
    }

    /**
     * Shadow of the application's AudioManager; it records focus requests and abandoned listeners
     * and lets tests set music as active.
     */
    private final ShadowAudioManager audio = shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE));
    private ActivityController<ZActivity> game;

    @Before
    public void startGame() throws Exception {
        engine.clear();
        game = GameLauncher.launch(null);
        assertTrue(GameLauncher.idleUntil(() -> game.get().view != null));
    }

    @After
    public void stopGame() {
        GameLauncher.stop(game);
    }

    /**
     * Polls up to 300 times at 10 ms, about 3 s, until there are at least as many entries as
     * expected, then compares the whole list, so extra or reordered entries still fail.
     */
    private void awaitEngine(String... states) throws InterruptedException {
        for (int i = 0; i < 300 && engine.size() < states.length; i++)
            Thread.sleep(10);
        assertEquals(Arrays.asList(states), engine);
    }

    @Test
    public void requestsAndAbandonsFocus() throws Exception {
        // 7 is the handle that comes back in every report until cleanup.
        AudioFocusManager focus = new AudioFocusManager(7);
        focus.keepRequestFocus();
        awaitEngine("7:REQUESTING_FOCUS", "7:HAS_FOCUS");
        assertEquals(2, focus.getStateOrdinal());

        // Kept so the abandoned listener can be checked to be the one that was registered.
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
        focus.abandonFocus();
        awaitEngine("7:REQUESTING_FOCUS", "7:HAS_FOCUS", "7:NO_FOCUS");
        assertSame(listener, audio.getLastAbandonedAudioFocusListener());
        focus.cleanup();
    }

    @Test
    public void focusLostAndRegained() throws Exception {
        AudioFocusManager focus = new AudioFocusManager(7);
        // Shortens the period between focus requests so that retries happen within the test's
        // waits.
        focus.setRequestingPeriod(20);
        focus.keepRequestFocus();
        awaitEngine("7:REQUESTING_FOCUS", "7:HAS_FOCUS");
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;

        // A transient loss followed by a gain is expected to report NO_FOCUS_TRANSIENT, then
        // HAS_FOCUS.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Other music is playing when focus is lost for good and stops 100 ms later; the expected
        // tail is REQUESTING_FOCUS, then HAS_FOCUS, with no NO_FOCUS between.
        audio.setIsMusicActive(true);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        Thread.sleep(100);
        audio.setIsMusicActive(false);
        awaitEngine("7:REQUESTING_FOCUS", "7:HAS_FOCUS", "7:NO_FOCUS_TRANSIENT", "7:HAS_FOCUS",
                "7:REQUESTING_FOCUS", "7:HAS_FOCUS");
        // cleanup adds one last report, NO_FOCUS with handle 0, after the six before it.
        focus.cleanup();
        awaitEngine("7:REQUESTING_FOCUS", "7:HAS_FOCUS", "7:NO_FOCUS_TRANSIENT", "7:HAS_FOCUS",
                "7:REQUESTING_FOCUS", "7:HAS_FOCUS", "0:NO_FOCUS");
    }

    @Test
    public void permanentLossAfterTransientLossRequestsAgain() throws Exception {
        AudioFocusManager focus = new AudioFocusManager(7);
        focus.setRequestingPeriod(20);
        focus.keepRequestFocus();
        awaitEngine("7:REQUESTING_FOCUS", "7:HAS_FOCUS");
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // A permanent loss straight after a transient one goes to REQUESTING_FOCUS with no
        // NO_FOCUS report.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        awaitEngine("7:REQUESTING_FOCUS", "7:HAS_FOCUS", "7:NO_FOCUS_TRANSIENT", "7:REQUESTING_FOCUS", "7:HAS_FOCUS");
        focus.cleanup();
    }

    @Test
    public void cleanupEndsTheRequests() throws Exception {
        // Snapshot of the live threads, so that the timer the manager starts can be picked out
        // later.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        AudioFocusManager focus = new AudioFocusManager(7);
        focus.setRequestingPeriod(20);
        // With music active from the start, the manager keeps polling on its timer instead of
        // requesting focus; getLastAudioFocusRequest must stay null to the end.
        audio.setIsMusicActive(true);
        focus.keepRequestFocus();
        Thread.sleep(50);
        Set<Thread> timers = new HashSet<>(Thread.getAllStackTraces().keySet());
        // Keeps only new threads named "Timer-", the default names of java.util.Timer threads;
        // exactly one must exist.
        timers.removeIf(thread -> before.contains(thread) || !thread.getName().startsWith("Timer-"));
        assertEquals(1, timers.size());
        focus.cleanup();
        Thread.sleep(50);
        // Music stops only after cleanup: a timer still running would now request focus, so the
        // null request and the dead thread show that cleanup ended both.
        audio.setIsMusicActive(false);
        Thread.sleep(100);
        assertNull(audio.getLastAudioFocusRequest());
        assertFalse(timers.iterator().next().isAlive());
    }
}
