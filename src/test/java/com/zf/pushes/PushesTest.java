/*
 * Checks push handling under Robolectric from message to game. receive sends a GCM RECEIVE
 * broadcast and runs the service the receiver starts. The tests then inspect the posted
 * notification, the intent its tap carries into the game, the helpshift preferences and the
 * registration id. ShadowZPushes swaps ZPushes.pushRegIdReceived for a static field that the last
 * test reads. Every test begins with ZPushes paused, so the app counts as being in the background
 * until GameLauncher launches the game.
 */
package com.zf.pushes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.zaldelix.cats.CATSActivity;
import com.zf.BaseGameSurfaceView;
import com.zf.GameLauncher;
import com.zf.ZActivity;
import com.zf3.helpshift.HelpshiftInitializer;
import com.zf3.notifications.events.GcmRegistrationIdReceived;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

import services.ServiceLocator;

/** Pushes come in through the manifest's GCM receiver, and a tap opens the game with them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushesTest.ShadowZPushes.class)
public class PushesTest {
    /**
     * Replaces the static ZPushes.pushRegIdReceived, so the id that would reach the engine is kept
     * in registrationId, which is null until the first call.
     */
    @Implements(ZPushes.class)
    public static class ShadowZPushes {
        static String registrationId;

        @Implementation
        protected static void pushRegIdReceived(String id) {
            registrationId = id;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);
    /** What the Helpshift stand-in keeps: the push token and the unread count of the anonymous user. */
    private final SharedPreferences support = context.getSharedPreferences("helpshift", Context.MODE_PRIVATE);
    /**
     * Set by onRegistered once this instance is on the event bus, and null until then;
     * registrationReachesTheEngineTheBusAndSupport polls for that change.
     */
    private GcmRegistrationIdReceived registered;

    @Before
    public void gameInBackground() {
        // Posting a notification depends on the game not being in front, as the first test's last
        // step shows, so each test starts paused.
        new ZPushes().zOnPause();
    }

    /** Sends a GCM message as Play services does, and runs the service the receiver starts. */
    private void receive(String... data) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName());
        // Arguments are read as key/value pairs, so receive("title", "A", "message", "B") gives
        // two string extras; an odd count throws at data[i + 1].
        for (int i = 0; i < data.length; i += 2)
            message.putExtra(data[i], data[i + 1]);
        // Robolectric's sender is the app itself; it stands for Play services, which holds SEND
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.google.android.c2dm.permission.SEND");
        context.sendBroadcast(message);
        // The broadcast is only queued; idling the main looper runs the manifest receiver, which
        // is expected to start GcmIntentService.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // Runs the service's intent handling on this thread, so its notification is posted before
        // receive returns.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        // Expects the service to have released the wake lock taken for the message.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void pushIsShownAndItsTapOpensTheGameWithThePush() throws Exception {
        // The checks below tie uniqueID 3 to the notification id and requestCode 7 to
        // ZPushes.getPushId().
        receive("title", "Chest ready", "message", "Open it", "requestCode", "7", "uniqueID", "3");
        Notification shown = shadowOf(notifications).getNotification(3);
        assertEquals("Chest ready", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Open it", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notifications.getNotificationChannel("default"));

        // The content PendingIntent's saved intent is what a tap would start.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(CATSActivity.class.getName(), tap.getComponent().getClassName());
        ActivityController<ZActivity> game = GameLauncher.launch(tap);
        // Polls until the launched game has read the push id; assertTrue fails if it never does.
        assertTrue(GameLauncher.idleUntil(() -> ZPushes.getPushId() == 7));
        assertEquals(ZPushes.PushType.Remote.ordinal(), ZPushes.getPushType());
        assertEquals("Chest ready", ZPushes.pushTitle);
        assertEquals("Open it", ZPushes.pushMessage);

        // the game is in front now: nothing more is shown
        notifications.cancelAll();
        receive("title", "Another", "message", "Later");
        assertEquals(0, shadowOf(notifications).size());
        GameLauncher.stop(game);
    }

    @Test
    public void pushWithoutTitleIsTitledWithTheAppName() {
        // No title and no uniqueID: the assertions expect notification id 1 and a title taken from
        // the app-name string.
        receive("message", "Come back", "channel", "app_name");
        Notification shown = shadowOf(notifications).getNotification(1);
        assertEquals("Cats", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // the channel is named by the string resource of its id
        assertEquals("Cats", notifications.getNotificationChannel("app_name").getName().toString());
    }

    @Test
    public void supportPushGoesToHelpshiftWithNoNotification() {
        // Helpshift is set up before the push, so a push with origin "helpshift" is expected to go
        // to it and post nothing.
        HelpshiftInitializer.initialize();
        receive("origin", "helpshift", "alert", "We replied");
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(1, support.getInt("unread.", 0));
    }

    @Subscribe
    public void onRegistered(GcmRegistrationIdReceived event) {
        registered = event;
    }

    @Test
    public void registrationReachesTheEngineTheBusAndSupport() throws Exception {
        ActivityController<ZActivity> game = GameLauncher.launch(null);
        HelpshiftInitializer.initialize();
        ZActivity activity = game.get();
        // The view is created after launch, so the test idles until it exists before using its JNI
        // manager.
        assertTrue(GameLauncher.idleUntil(() -> activity.view != null));
        BaseGameSurfaceView view = activity.view;
        // Registered before gcm.register, so the event cannot fire before this subscriber is
        // there.
        ServiceLocator.getInstance().getEventBus().register(this);
        ZPushesGCM gcm = (ZPushesGCM) view.getJNIManager().get(BaseGameSurfaceView.PUSHES_GCM);
        gcm.register();
        assertTrue(GameLauncher.idleUntil(() -> registered != null));
        // Lets work queued for the view's GL thread finish before ShadowZPushes.registrationId is
        // compared.
        GameLauncher.drainGlThread(view);
        assertNotNull(registered.registrationId);
        assertEquals(registered.registrationId, ShadowZPushes.registrationId);
        // Idling the main looper lets the token reach the helpshift preferences before pushToken
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(registered.registrationId, support.getString("pushToken", null));
        ServiceLocator.getInstance().getEventBus().unregister(this);
        GameLauncher.stop(game);
    }
}
