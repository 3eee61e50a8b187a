/*
 * Tests the AsyncPreferences store the game view hands to the engine: writes and removals land in
 * memory at once and reach the app's preferences file after commitAsync. The shadowed SaveTracker
 * records each save the store reports, a key for a logged key write and "*" for a whole save, so
 * the tests can see which writes are reported.
 */
package com.zf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.config.AppInitializer;
import ext.bridge.SaveTracker;
import services.ServiceLocator;

@RunWith(RobolectricTestRunner.class)
public class AsyncPreferencesTest {
    @Implements(SaveTracker.class)
    public static class ShadowSaveTracker {
        /**
         * A CopyOnWriteArrayList can be appended to and read from different threads.
         */
        static final List<String> saves = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void onSave() {
            saves.add("*");
        }

        @Implementation
        protected static void onKeySaved(String key) {
            saves.add(key);
        }
    }

    @Test
    @Config(shadows = ShadowSaveTracker.class)
    public void theGameViewsStoreWritesThroughToThePreferencesFile() throws Exception {
        // The engine reaches the store through the game view.
        ActivityController<ZActivity> controller = GameLauncher.launch(null);
        // Stopping in finally lets the watchdog the Application starts stop even if the lookup
        // fails.
        BaseGameSurfaceView view;
        try {
            assertTrue(GameLauncher.idleUntil(() -> ServiceLocator.getInstance().getService(GLSurfaceView.class) != null));
            view = (BaseGameSurfaceView) ServiceLocator.getInstance().getService(GLSurfaceView.class);
        } finally {
            GameLauncher.stop(controller);
        }
        AsyncPreferences prefs = view.getPreferences();
        // The view's store is the static instance itself.
        assertSame(AsyncPreferences.instance, prefs);

        // Only "level" and one "*" are expected in the save record, so the plain put calls report
        // nothing.
        prefs.putIntLogged("level", 12, false);
        prefs.putString("name", "Tom", false);
        prefs.putBoolean("sound", true, false);
        // Five billion is past the int range, so the long path is exercised.
        prefs.putLong("coins", 5000000000L, false);
        prefs.putFloat("volume", 0.5f, false);
        prefs.putInt("old.a", 1, false);
        prefs.putInt("old.b", 2, false);
        // Drops both old.a and old.b.
        prefs.removeByPrefixLogged("old.", false);
        prefs.commitAsync();
        prefs.waitForPendingWrites();

        // Reads come from memory and are right at once.
        assertEquals(12, prefs.getInt("level"));
        assertEquals(5000000000L, prefs.getLong("coins"));
        assertFalse(prefs.contains("old.a"));
        assertEquals(List.of("level", "*"), ShadowSaveTracker.saves);

        // The file itself, opened under the name AppInitializer gives it.
        SharedPreferences file = view.getContext().getSharedPreferences(AppInitializer.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // waitForPendingWrites' counts are approximate, so it may return as the last write starts.
        assertTrue(GameLauncher.idleUntil(() -> file.getInt("level", 0) == 12));
        assertEquals("Tom", file.getString("name", null));
        assertTrue(file.getBoolean("sound", false));
        assertEquals(5000000000L, file.getLong("coins", 0));
        // 0.5 is exact in binary, so a zero delta holds.
        assertEquals(0.5f, file.getFloat("volume", 0), 0);
        assertFalse(file.contains("old.b"));

        prefs.remove("name", true);
        prefs.putInt("level", 13, false); // pending on the shared editor when the clear comes
        // The clear must also drop the pending level write, so nothing is left in memory or in the
        // file.
        prefs.clear(true);
        prefs.waitForPendingWrites();
        assertNull(prefs.getString("level"));
        assertTrue(GameLauncher.idleUntil(() -> file.getAll().isEmpty()));
    }

    /** With no shadow, the engine's stand-in takes what a logged write tells it. */
    @Test
    public void loggedWritesRunOnTheGameWithoutTheEngine() throws Exception {
        ActivityController<ZActivity> controller = GameLauncher.launch(null);
        assertTrue(GameLauncher.idleUntil(() -> controller.get().view != null));
        AsyncPreferences prefs = controller.get().view.getPreferences();
        // With no shadow the logged calls run on, and the prefix "lev" removes "level".
        prefs.putIntLogged("level", 3, true);
        prefs.removeByPrefixLogged("lev", true);
        GameLauncher.stop(controller);
        assertFalse(prefs.contains("level"));
    }
}
