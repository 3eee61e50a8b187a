/*
 * Loads an effect and a music track through the game's ZSoundPlayer, plays both, and checks the
 * SoundPool and MediaPlayer results. A ringing call is expected to pause both, the call's end to
 * resume them, and stopAllSounds to end the music. The Effects shadow records each load with its
 * byte length and each play, and returns the fixed ids 5 and 9. startGame captures the music
 * player through ShadowMediaPlayer's create listener and gives every data source a 60-second
 * duration.
 */
package com.zf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.telephony.TelephonyManager;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Effects and music from the assets, paused while a phone call lasts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundTest.Effects.class)
public class SoundTest {
    /** The effects' pool: the bytes each load gets, the plays and the pauses. */
    @Implements(SoundPool.class)
    public static class Effects extends ShadowSoundPool {
        /**
         * Synchronized, since loads and plays may be recorded off the test thread.
         */
        static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        @Implementation protected int _load(FileDescriptor fd, long offset, long length, int priority) {
            calls.add("load " + length);
            // The fixed sound id 5 is what the later play is expected to receive, as "play 5".
            return 5;
        }
        @Implementation protected int _play(int soundId, float left, float right, int priority, int loop, float rate, int playerId) {
            calls.add("play " + soundId + " volume " + left + " loop " + loop);
            return 9;
        }
        @Implementation protected void autoPause() { calls.add("pause"); }
        @Implementation protected void autoResume() { calls.add("resume"); }
    }

    private ActivityController<ZActivity> game;
    private MediaPlayer musicPlayer;
    private ShadowMediaPlayer music;

    @Before
    public void startGame() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // ShadowMediaPlayer needs media info for each data source it is given; here every source
        // lasts 60000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Keeps the most recently created player and its shadow, which the test takes to be the
        // music player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            musicPlayer = player;
            music = shadow;
        });
        game = GameLauncher.launch(null);
        assertTrue(GameLauncher.idleUntil(() -> game.get().view != null));
        Effects.calls.clear();
    }

    @After
    public void stopGame() {
        GameLauncher.stop(game);
    }

    @Test
    public void musicAndEffectPlayAndPauseDuringACall() throws Exception {
        ZSoundPlayer sounds = (ZSoundPlayer) game.get().view.getJNIManager().get("soundPlayer");
        sounds.load(1, 2, "sounds/click.wav");
        sounds.load(2, 1, "music/theme.ogg");
        sounds.play(2, 0, 0.5f);
        sounds.play(1, 0, 0.8f);
        // Waits for the load and the play, since they may complete after these calls return.
        assertTrue(GameLauncher.idleUntil(() -> Effects.calls.size() == 2));
        // The loaded length is expected to equal the asset file's size on disk, read relative to
        // the working directory.
        long clickBytes = new File("src/main/assets/sounds/click.wav").length();
        assertEquals(Arrays.asList("load " + clickBytes, "play 5 volume 0.8 loop 0"), Effects.calls);
        assertEquals(ShadowMediaPlayer.State.STARTED, music.getState());
        assertTrue(musicPlayer.isLooping());
        assertEquals(0.5f, sounds.getMusicVolume(), 0f);

        TelephonyManager phone = (TelephonyManager) game.get().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // The music is already paused right after the state change, with no idling.
        assertEquals(ShadowMediaPlayer.State.PAUSED, music.getState());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(ShadowMediaPlayer.State.STARTED, music.getState());
        // subList(2, 4) skips the load and play entries, leaving the pool's pause and resume.
        assertEquals(Arrays.asList("pause", "resume"), Effects.calls.subList(2, 4));

        sounds.stopAllSounds();
        // END means the music player was released.
        assertEquals(ShadowMediaPlayer.State.END, music.getState());
    }
}
