/*
 * Launches the game with a local-push intent and checks that ZPushes' static fields take its type,
 * request code, title and message. A later push replaces them, and the event that the installed
 * intent interpreter derives from it reaches ZEventDispatcher's native on the GL thread. A plain
 * launch intent then resets the push state. The dispatcher's shadow records event ids, tagging
 * calls on the GL thread with "@GL".
 */
package com.zf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zf.pushes.ZPushes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A push the game is opened with fills ZPushes, and the intent interpreter's event reaches the engine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushLaunchTest.ShadowEventDispatcher.class)
public class PushLaunchTest {
    @Implements(ZEventDispatcher.class)
    public static class ShadowEventDispatcher {
        /**
         * Static and synchronized, since the GL thread appends while the test reads.
         */
        static final List<String> events = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected void nativeOnEvent(int eventId) {
            events.add(eventId + (Thread.currentThread().getName().startsWith("GLThread") ? "@GL" : ""));
        }
    }

    private static Intent push(int requestCode, String title) {
        // Builds the extras the game is expected to read for a push: the flag, the type's ordinal,
        // the request code, the title and a fixed message.
        return new Intent().putExtra("isPush", true).putExtra("pushType", ZPushes.PushType.Local.ordinal())
                .putExtra("requestCode", requestCode).putExtra("title", title).putExtra("message", "Come back");
    }

    @Test
    public void pushIntentsFillThePushStateAndReachTheEngine() throws Exception {
        ActivityController<ZActivity> controller = GameLauncher.launch(push(42, "Daily gift"));
        ZActivity activity = controller.get();
        assertTrue(GameLauncher.idleUntil(() -> activity.view != null));
        // The request code 42 becomes the push id.
        assertEquals(ZPushes.PushType.Local.ordinal(), ZPushes.getPushType());
        assertEquals(42, ZPushes.getPushId());
        assertEquals("Daily gift", ZPushes.pushTitle);
        assertEquals("Come back", ZPushes.pushMessage);

        // The interpreter maps an intent to its "event" extra, or to 0 when it has none; the next
        // push carries 5 and is expected to give "5@GL".
        activity.setIntentInterpreter(intent -> intent.getIntExtra("event", 0));
        controller.newIntent(push(43, "Chest ready").putExtra("event", 5));
        assertEquals(43, ZPushes.getPushId());
        assertEquals("Chest ready", ZPushes.pushTitle);
        // The event is delivered on the GL thread, so that queue is emptied before the list is
        // read.
        GameLauncher.drainGlThread(activity.view);
        assertEquals(Arrays.asList("5@GL"), ShadowEventDispatcher.events);

        // an intent that is no push clears the state
        controller.newIntent(GameLauncher.launchIntent());
        assertEquals(ZPushes.PushType.None.ordinal(), ZPushes.getPushType());
        assertEquals(-1, ZPushes.getPushId());
        assertEquals("", ZPushes.pushTitle);
        // Stopped here, since this class has no @After method.
        GameLauncher.stop(controller);
    }
}
