/*
 * Drives a launched ZActivity through focus, pause and resume, touch, keys, state saving, insets,
 * phone calls, intents, results and destruction, and checks what reaches the renderer natives, the
 * view's listeners and an EventRecorder. The shadowed natives append to the static
 * ShadowZRenderer.calls list, and engineCalls empties the GL thread and the main looper before
 * taking and clearing that list. Each assertion therefore sees only the calls made since the
 * previous one. startGame launches a fresh game for every test and resets the shadow's static
 * state, because that state outlives each test; stopGame tears the game down.
 */
package com.zf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowInsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import services.ServiceLocator;

/** Lifecycle and input reach the engine's renderer on the GL thread, the bus and the listeners. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowZRenderer.class, ShadowZRenderer.OfCatsRenderer.class})
public class LifecycleTest {
    private ActivityController<ZActivity> controller;
    private ZActivity activity;
    private BaseGameSurfaceView view;
    // Order in which the listeners added to the view were called, checked once the activity is
    // destroyed.
    private final List<String> listened = new ArrayList<>();

    @Before
    public void startGame() throws Exception {
        // Granted before launch, since the call-state steps further down expect the game to react
        // to the phone state.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        controller = GameLauncher.launch(null);
        activity = controller.get();
        // idleUntil's result is asserted, so a launch that never creates its view fails here
        // rather than leaving view null.
        assertTrue(GameLauncher.idleUntil(() -> activity.view != null));
        view = activity.view;
        // Startup calls are dropped so the first assertion sees only the test's own calls.
        // backTaken starts true, so a back press is taken by the engine and the activity keeps
        // running; only the back-finishing test sets it false.
        ShadowZRenderer.calls.clear();
        ShadowZRenderer.backTaken = true;
    }

    @After
    public void stopGame() {
        GameLauncher.stop(controller);
    }

    // Runs the GL thread's queue first so queued natives have run, then idles the main looper for
    // posted work, then copies and clears; after controller.pause() it returns ["pause@GL"].
    private List<String> engineCalls() throws InterruptedException {
        GameLauncher.drainGlThread(view);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> calls = new ArrayList<>(ShadowZRenderer.calls);
        ShadowZRenderer.calls.clear();
        return calls;
    }

    // A press is a down and an up event; each press is expected to add exactly one engine call.
    private void press(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void lifecycleAndInputReachTheEngine() throws Exception {
        EventRecorder recorder = new EventRecorder();
        view.lifecycleListeners.add(new LifecycleListener() {
            public void zOnPause() { listened.add("pause"); }
            public void zOnResume() { listened.add("resume"); }
            public void zOnDestroy() { listened.add("destroy"); }
        });
        // Inserted at index 0, ahead of any listener already in the list.
        view.activityResultListeners.add(0, (requestCode, resultCode, data) -> listened.add("result " + requestCode));

        // Gaining window focus is expected to give exactly one resume on the GL thread.
        activity.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        assertEquals(Arrays.asList("resume@GL"), engineCalls());
        controller.pause();
        assertEquals(Arrays.asList("pause@GL"), engineCalls());
        controller.resume();
        assertEquals(Arrays.asList("resume@GL"), engineCalls());

        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
        view.queueEvent(() -> view.renderer.onDrawFrame(null)); // the engine's next frame
        press(KeyEvent.KEYCODE_BACK);
        press(KeyEvent.KEYCODE_MENU);
        // The touch arrives as action 0 at 10.0,20.0, ahead of back and menu, all on the GL
        // thread.
        assertEquals(Arrays.asList("touch 0 10.0,20.0@GL", "back@GL", "menu@GL"), engineCalls());
        // The engine took the back press because backTaken is true, so the activity is not
        // finishing.
        assertFalse(activity.isFinishing());

        // The shadow's nativeSaveState puts level 3 into this bundle, and restoring from the same
        // bundle records "restore 3", which proves the value made the round trip; neither call is
        // tagged "@GL".
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        controller.restoreInstanceState(state);
        // Insets.of takes left, top, right, bottom, that is 1, 2, 3, 4, and the native receives
        // top, bottom, left, right, giving "cutout 2,4,1,3".
        view.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(1, 2, 3, 4), null, null, null, null)).build());
        assertEquals(Arrays.asList("save", "restore 3", "cutout 2,4,1,3"), engineCalls());

        // a call pauses the engine and its end resumes it
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing and then idle are expected to pause and resume the engine on the GL thread.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(Arrays.asList("pause@GL", "resume@GL"), engineCalls());

        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        activity.onActivityResult(7, Activity.RESULT_OK, null);
        activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.CAMERA}, new int[] {0});
        controller.pause().stop();
        controller.start().resume();
        // The recorder sees every activity callback in order, while the engine sees only the pause
        // and the resume of that cycle.
        assertEquals(Arrays.asList("Pause", "Resume", "NewIntent", "Result 7", "Permissions", "Pause", "Stop",
                "Start", "Resume"), recorder.events);
        assertEquals(Arrays.asList("pause@GL", "resume@GL"), engineCalls());
        controller.pause().stop();

        // leaving: the engine is destroyed on the GL thread, then the process exits (ExitGuard throws)
        assertThrows(SecurityException.class, controller::destroy);
        // The pause comes from the pause and stop just before destroy, and the destroy follows it
        // on the GL thread.
        assertEquals(Arrays.asList("pause@GL", "destroy@GL"), engineCalls());
        // Once destroyed, the GLSurfaceView is no longer registered in the ServiceLocator and
        // ZActivity.main is false.
        assertNull(ServiceLocator.getInstance().getService(GLSurfaceView.class));
        assertFalse(ZActivity.main);
        // Focus and phone-call pauses reach the engine but not these listeners, and the permission
        // result is not passed to the result listener.
        assertEquals(Arrays.asList("pause", "resume", "result 7", "pause", "resume", "pause", "destroy"), listened);
        assertEquals("Destroy", recorder.events.get(recorder.events.size() - 1));
        recorder.close();
    }

    @Test
    public void backFinishesWhenTheEngineDoesNotTakeIt() throws Exception {
        // nativeBackPressed now returns false, so the engine declines the press and the activity
        // is expected to finish.
        ShadowZRenderer.backTaken = false;
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(Arrays.asList("back@GL"), engineCalls());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void uncaughtExceptionGoesToTheRecoveryHandlerItsStackNames() {
        // The cast relies on the launch having installed a DeadThreadController as the default
        // handler.
        DeadThreadController controller = (DeadThreadController) Thread.getDefaultUncaughtExceptionHandler();
        List<String> recovered = new ArrayList<>();
        // The key is a prefix of this test method's name, which is on the current stack when
        // uncaughtException runs; the test expects that match to pick this recovery action.
        controller.register("uncaughtExceptionGoesTo", () -> recovered.add("recovered"));
        controller.uncaughtException(Thread.currentThread(), new IllegalStateException());
        assertEquals(Arrays.asList("recovered"), recovered);
    }
}
