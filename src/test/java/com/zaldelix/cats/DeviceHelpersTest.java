/*
 * Checks two device helpers under Robolectric. SleepControl switches the keep-screen-on flag of
 * the launched game's view. ApplicationFunctionalityHelper reports the ABIs that ShadowBuild was
 * given.
 */
package com.zaldelix.cats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zf.GameLauncher;
import com.zf.ZActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

/** The screen kept on as the engine asks, and the device's ABIs. */
@RunWith(RobolectricTestRunner.class)
public class DeviceHelpersTest {
    @Test
    public void keepsTheGameScreenOnAsTheEngineAsks() throws Exception {
        ActivityController<ZActivity> game = GameLauncher.launch(null);
        try {
            // SleepControl acts on the game activity's view, so the test first pumps the launcher
            // until that view exists; assertTrue fails if it never appears.
            assertTrue(GameLauncher.idleUntil(() -> game.get().view != null));
            SleepControl sleep = new SleepControl();
            // Switching off first shows that the later true comes from the call, not from a
            // default.
            sleep.keepScreenOn(false);
            assertFalse(game.get().view.getKeepScreenOn());
            sleep.keepScreenOn(true);
            assertTrue(game.get().view.getKeepScreenOn());
        } finally {
            GameLauncher.stop(game);
        }
    }

    @Test
    public void listsTheDeviceArchitectures() {
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a", "armeabi-v7a"});
        // The result is bracketed and comma-separated, in the order ShadowBuild received the ABIs.
        assertEquals("[arm64-v8a, armeabi-v7a]", ApplicationFunctionalityHelper.getDeviceArchitectire());
    }
}
