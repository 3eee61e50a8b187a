/*
 * Robolectric tests that launch ZActivity through GameLauncher and check what the running game has
 * wired up. They check that a CatsView sits first inside a RelativeLayout under the content view,
 * which services ServiceLocator holds, which objects the JNI manager keeps under fixed keys, and
 * the lifecycle events an EventRecorder sees. Other tests cover a second launch that finishes at
 * once, a native library load that throws, a load held open by a future while the activity is
 * paused and stopped, and the "Do not keep activities" warning. Every launched controller is
 * collected in started so the @After method can stop each one.
 */
package com.zf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.opengl.GLSurfaceView;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.zaldelix.cats.CatsApplication;
import com.zaldelix.cats.CatsRenderer;
import com.zaldelix.cats.CatsView;
import com.zf.modules.device.ZSystemInfo;
import com.zf3.threads.IThreadManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import services.ServiceLocator;

/** The launcher activity starts the game, and the start's branches. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Every controller a test launched, including the one from launchAgain, in launch order;
     * stopAll hands each to GameLauncher.stop.
     */
    private final List<ActivityController<ZActivity>> started = new ArrayList<>();
    /**
     * Set only by the tests that check lifecycle events and null in the rest, which is why stopAll
     * checks it before closing.
     */
    private EventRecorder recorder;

    /**
     * Keeps the controller for teardown and returns the activity of the one just added, so a
     * second call returns the second launch's activity.
     */
    private ZActivity launch() throws Exception {
        started.add(GameLauncher.launch(null));
        return started.get(started.size() - 1).get();
    }

    @After
    public void stopAll() {
        // Runs after every test, including one whose assertions failed, so a game left running by
        // one test does not leak into the next.
        started.forEach(GameLauncher::stop);
        if (recorder != null)
            recorder.close();
    }

    @Test
    public void launcherActivityStartsTheGame() throws Exception {
        // The recorder is made before the launch so that it sees the Create event.
        recorder = new EventRecorder();
        ZActivity activity = launch();
        // The view appears only after the launch has returned, so the test idles until it is set;
        // the assertion fails if idleUntil reports that it never was.
        assertTrue(GameLauncher.idleUntil(() -> activity.view != null));

        BaseGameSurfaceView view = activity.view;
        assertTrue(view instanceof CatsView);
        // The content view's first child must be the game's RelativeLayout, and the game view must
        // be that layout's first child.
        ViewGroup content = activity.findViewById(android.R.id.content);
        RelativeLayout gameLayout = (RelativeLayout) content.getChildAt(0);
        assertSame(view, gameLayout.getChildAt(0));
        // The locator is a process-wide singleton; each check asks that it hands out the very
        // instances the activity and view use.
        ServiceLocator locator = ServiceLocator.getInstance();
        assertTrue(locator.getApplication() instanceof CatsApplication);
        assertSame(activity, locator.getActivity());
        assertSame(view, locator.getService(GLSurfaceView.class));
        assertSame(gameLayout, locator.getService(RelativeLayout.class));
        assertNotNull(locator.getService(ZSystemInfo.class));
        assertNotNull(locator.getService(IThreadManager.class));
        // The view and the locator must share one AsyncPreferences instance, not two copies.
        assertSame(locator.getService(AsyncPreferences.class), view.getPreferences());

        ZJNIManager jni = view.getJNIManager();
        // The key is passed as the assertion message, so a failure names the entry the JNI manager
        // lacks.
        for (String key : Arrays.asList("soundPlayer", "videoPlayer", "activities", "saveManager", "facebook",
                "analytics", "fontGeneratorFactory", "gameNetwork", "reviewRequest", "pushLocalScheduler",
                "keyboardManager", "eventDispatcher"))
            assertNotNull(key, jni.get(key));
        // The renderer is also kept under "renderer" and must point back to the same JNI manager.
        CatsRenderer renderer = (CatsRenderer) jni.get("renderer");
        assertSame(jni, renderer.jniManager);
        assertNotNull(renderer.assetManager);

        // start and resume came before the view existed: queued, then replayed after the create event
        assertEquals(Arrays.asList("Create", "Start", "Resume"), recorder.events);
        // The window must keep the screen on and use the short-edges cutout mode.
        WindowManager.LayoutParams window = activity.getWindow().getAttributes();
        // A bit test: the flag counts as set if its bit is on among any other window flags.
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, window.layoutInDisplayCutoutMode);
    }

    @Test
    public void secondInstanceFinishesAtOnce() throws Exception {
        ZActivity first = launch();
        // A second launch while the first is alive must finish right away and leave the first
        // activity running, with its view still appearing.
        started.add(GameLauncher.launchAgain(null));
        assertTrue(started.get(1).get().isFinishing());
        assertFalse(first.isFinishing());
        assertTrue(GameLauncher.idleUntil(() -> first.view != null));
    }

    /**
     * Replaces the static loadNativeLibrary so that it throws the UnsatisfiedLinkError raised when
     * the .so file is absent.
     */
    @Implements(BaseGameSurfaceView.class)
    public static class ShadowMissingLibrary {
        @Implementation
        protected static void loadNativeLibrary() {
            throw new UnsatisfiedLinkError("dlopen failed: library \"libCATS.so\" not found");
        }
    }

    @Test
    @Config(shadows = ShadowMissingLibrary.class)
    public void failedLoadShowsTheDialogWhoseOkFinishes() throws Exception {
        ZActivity activity = launch();
        // The dialog comes after the failed load rather than during the launch, so the test idles
        // until one exists.
        assertTrue(GameLauncher.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Failed to load game. Please reinstall the application.", shadowOf(dialog).getMessage());
        // Not cancelable, so the positive button is the only way out of the dialog.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(GameLauncher.idleUntil(activity::isFinishing));
        // The view is never set because the library never loaded.
        assertEquals(null, activity.view);
    }

    /** The native library loads until the test lets it finish. */
    @Implements(BaseGameSurfaceView.class)
    public static class ShadowSlowLibrary {
        /**
         * Static, so both the test and the shadow's static method reach the same future;
         * completeOnTimeout completes it with null after 5 seconds if no test does.
         */
        static final CompletableFuture<Void> loaded = new CompletableFuture<>();

        @Implementation
        protected static void loadNativeLibrary() {
            // join blocks the loading thread until the test completes the future or the 5-second
            // timeout does.
            loaded.completeOnTimeout(null, 5, TimeUnit.SECONDS).join();
        }
    }

    @Test
    @Config(shadows = ShadowSlowLibrary.class)
    public void leavingWhileTheLibraryLoadsStopsTheGameOnceItIsUp() throws Exception {
        recorder = new EventRecorder();
        ZActivity activity = launch();
        // Pause and stop reach the activity while the load is still blocked, before any view
        // exists.
        started.get(0).pause().stop();
        // Releases the blocked load only after the activity has been stopped.
        ShadowSlowLibrary.loaded.complete(null);
        assertTrue(GameLauncher.idleUntil(() -> activity.view != null));
        // The events that came before the view existed are replayed in their order, so the game
        // ends up stopped rather than left resumed.
        assertEquals(Arrays.asList("Create", "Start", "Resume", "Pause", "Stop"), recorder.events);
    }

    @Test
    public void doNotKeepActivitiesIsWarnedAbout() throws Exception {
        // Turns on the developer option through the global setting always_finish_activities = 1
        // before the launch.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "always_finish_activities", 1);
        launch();
        // Read straight after the launch with no idling: the warning must already be showing by
        // the time launch returns.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Warning", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Do not keep activities"));
    }
}
