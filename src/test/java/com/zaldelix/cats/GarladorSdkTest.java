/*
 * Runs the Garlador sharing SDK end to end against a local GarladorServer. Before the game's
 * application starts the SDK, TestApplication clears the SDK's static singletons and
 * FileProvider's cache, starts a server and points the SDK's base URL at it. Tests act as other
 * devices by posting straight to the server. They then check what reaches the engine through the
 * shadowed native methods, the server's recorded events and the SDK's SharedPreferences. Events
 * that arrive before any GarladorSdk bridge exists wait in its static pendingEvents list, which
 * setUp reads by reflection and tearDown empties.
 */
package com.zaldelix.cats;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.content.FileProvider;

import co.garlador.garlador.Garlador;
import co.garlador.garlador.GarladorConfig;
import co.garlador.garlador.ReferralReceiver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zf.GameLauncher;
import com.zf.ZActivity;

import garlador.server.GarladorServer;

import org.junit.After;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import services.ServiceLocator;

/** The sharing SDK as the game runs it: started by the Application, driven by the engine through GarladorSdk. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GarladorSdkTest.TestApplication.class, shadows = GarladorSdkTest.ShadowGarladorSdk.class)
public class GarladorSdkTest {
    /** The engine's side of the bridge: records the native calls. */
    @Implements(GarladorSdk.class)
    public static class ShadowGarladorSdk {
        /**
         * A CopyOnWriteArrayList lets await read the list while calls may be added from other
         * threads.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();

        @Implementation
        protected void handleEvent(long handle, String url, boolean firstSession) {
            // The handle comes first, so tests can see which bridge was called.
            calls.add("event " + handle + " " + url + " " + firstSession);
        }

        @Implementation
        protected void handleRemoteState(long handle, boolean firstSession, boolean laterSession) {
            // A share of this user opened by another device is recorded as "remote 7 false true"
            // when that device reports firstSession false, and as "remote 7 true false" when it
            // reports true.
            calls.add("remote " + handle + " " + firstSession + " " + laterSession);
        }
    }

    /** The game's Application, with a fresh SDK and its own stand-in server for each test. */
    public static class TestApplication extends CatsApplication {
        @Override
        public void onCreate() {
            try {
                // Nulling these statics lets each test's new application start the SDK afresh,
                // without the previous test's instance or pending link.
                for (String field : new String[] {"co.garlador.garlador.Garlador.instance",
                        "co.garlador.garlador.Garlador.pendingUri", "co.garlador.garlador.Components.instance"}) {
                    setStatic(field, null);
                }
                // FileProvider keeps the file roots of the first test's data folder.
                ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
                // Port 0 takes a free port; server.url() reports the one chosen.
                server = GarladorServer.start(0);
            } catch (Exception e) {
                // Any failure here fails the start of the test's application.
                throw new AssertionError(e);
            }
            // the SDK on its link host, which the tests' hosts file puts on this machine
            System.setProperty("garlador.baseUrl", server.url().replace("127.0.0.1", "api.sdk.example"));
            // The superclass's onCreate runs last, so the SDK sees the base URL property already
            // set.
            super.onCreate();
        }
    }

    /**
     * Static, so the application, this class and GarladorRecordingTest all use the current test's
     * server.
     */
    static GarladorServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ZActivity> game;
    private List<?> pendingEvents;

    static void setStatic(String field, Object value) throws Exception {
        // Splits a dotted name at its last dot into class and field; for example,
        // "co.garlador.garlador.Garlador.instance" becomes class Garlador and field instance.
        Field f = Class.forName(field.substring(0, field.lastIndexOf('.'))).getDeclaredField(field.substring(field.lastIndexOf('.') + 1));
        f.setAccessible(true);
        // The target is null because the field is static.
        f.set(null, value);
    }

    /** The start of Application.onCreate done, then the game's activity in front. */
    @Before
    public void setUp() throws Exception {
        Field pending = GarladorSdk.class.getDeclaredField("pendingEvents");
        pending.setAccessible(true);
        pendingEvents = (List<?>) pending.get(null);
        ShadowGarladorSdk.calls.clear();
        // Waits for both the SDK instance and its fallback share image, which are set while the
        // application starts.
        await(() -> Garlador.getInstance() != null && Garlador.getInstance().getDefaultShareConfig().getFallbackImageAsset() != null);
        game = GameLauncher.launch(null);
        await(() -> game.get().view != null);
        // what the start opened (Play Games' account chooser)
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        GameLauncher.stop(game);
        server.stop();
        ServiceLocator.getInstance().release();
        // The queue is static, so it outlives the application and is emptied for the next test.
        pendingEvents.clear();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of idling plus a 20 ms sleep, about 10 s in all, after which the
        // condition must hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A request of another device to the server. */
    private JsonObject post(String install, String path, String body) throws Exception {
        // Posts straight to the server's own URL, not the link host, with another device's key and
        // install id.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("X-Garlador-Key", "other-device-key");
        connection.setRequestProperty("X-Garlador-Install", install);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // HttpURLConnection's getInputStream throws for a status of 400 or above, so a rejected
        // request fails the test here.
        return JsonParser.parseReader(new InputStreamReader(connection.getInputStream())).getAsJsonObject();
    }

    private JsonObject linkClick() {
        // The first link-clicked event that the server recorded, or null if there is none.
        return server.events().stream().filter(e -> e.get("event").getAsString().equals("link-clicked")).findFirst().orElse(null);
    }

    private boolean serverHasLinkClick() {
        return linkClick() != null;
    }

    /**
     * This user opens a share of user "v" (with the game's URL in its data), and user "w" opens a share
     * of this user; the first sync, 2 s after the start, brings both notifications.
     */
    private void shareOpenedBothWays() throws Exception {
        // The sync registers device v and returns its user id; the share id is that id followed by
        // "s1".
        String v = post("v", "v1/sync", "{}").get("userId").getAsString();
        post("v", "v1/shares", "{\"shareId\":\"s1\",\"share\":{\"id\":\"" + v + "s1\",\"url\":\"/level/3\",\"state\":\"sent\","
                + "\"data\":{\"url\":\"cats://level/3\"},\"createdAt\":\"2024-01-01T00:00:00.000Z\",\"updatedAt\":\"2024-01-01T00:00:00.000Z\"}}");
        // The _m parameter carries the share id, and the SDK accepts the link because it is on the
        // configured host.
        assertTrue(Garlador.handleDeepLink(Uri.parse("https://api.sdk.example/level/3?_m=" + v + "s1")));
        await(this::serverHasLinkClick);
        // The first server event is this device's link click, and its userId identifies this user.
        String me = server.events().get(0).get("userId").getAsString();
        // User w reports opening this user's share "s9", outside its first session.
        post("w", "v1/events", "[{\"event\":\"link-clicked\",\"data\":{\"referrer\":\"" + me + "s9\",\"firstSession\":false}}]");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void startsAndPassesShareOpenedEventsToTheEngine() throws Exception {
        GarladorSdk bridge = new GarladorSdk(7);
        shareOpenedBothWays();
        // Both native calls carry handle 7; their order is not checked here.
        await(() -> ShadowGarladorSdk.calls.size() == 2);
        assertTrue(ShadowGarladorSdk.calls.contains("event 7 cats://level/3 true"));
        assertTrue(ShadowGarladorSdk.calls.contains("remote 7 false true"));

        // cleanup takes the bridge out of ServiceLocator.
        bridge.cleanup();
        assertNull(ServiceLocator.getInstance().getService(GarladorSdk.class));
    }

    @Test
    public void eventsBeforeTheBridgeAreQueuedThenDelivered() throws Exception {
        shareOpenedBothWays();
        // With no bridge yet, both notifications wait in the queue.
        await(() -> pendingEvents.size() == 2);
        assertEquals(0, ShadowGarladorSdk.calls.size());

        new GarladorSdk(7);
        // The constructor hands over the queued events at once, in the order they arrived.
        assertEquals(2, ShadowGarladorSdk.calls.size());
        assertEquals("event 7 cats://level/3 true", ShadowGarladorSdk.calls.get(0));
        assertEquals("remote 7 false true", ShadowGarladorSdk.calls.get(1));
    }

    @Test
    public void requestEventsRefreshesTheStoredShares() throws Exception {
        GarladorSdk bridge = new GarladorSdk(7);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        SharedPreferences preferences = app.getSharedPreferences("garlador", 0);
        // The referral link is stored after the first sync, and sharing waits for it.
        await(() -> preferences.contains("garlador-referral-link"));
        bridge.presentShare("https://game.example/level/1");
        // The share is done once the stored share is marked as submitted.
        await(() -> preferences.getStringSet("garlador-shares", Collections.emptySet()).toString().contains("\"isSubmitted\":true"));
        JsonObject stored = JsonParser.parseString(preferences.getStringSet("garlador-shares", null).iterator().next()).getAsJsonObject();
        // Another device opens that share in its first session.
        post("w", "v1/events", "[{\"event\":\"link-clicked\",\"data\":{\"referrer\":\"" + stored.get("id").getAsString() + "\",\"firstSession\":true}}]");

        // requestEvents syncs at once, which brings "remote 7 true false" and the share's opened
        // state.
        bridge.requestEvents();
        await(() -> ShadowGarladorSdk.calls.contains("remote 7 true false"));
        await(() -> preferences.getStringSet("garlador-shares", null).toString().contains("\"state\":\"opened\""));
    }

    @Test
    public void linksBringTheGameToTheFront() throws Exception {
        // An install-referrer broadcast whose referrer is a share link on the SDK host.
        Intent referral = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "https://api.sdk.example/invite?_m=abcdefabcdef0123s1");
        new ReferralReceiver().onReceive(app, referral);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CATSActivity.class.getName(), started.getComponent().getClassName());
        // NEW_TASK allows the start from a receiver's context, and SINGLE_TOP reuses a game
        // already on top.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, started.getFlags());
        await(this::serverHasLinkClick);
        assertEquals("abcdefabcdef0123s1", linkClick().getAsJsonObject("data").get("referrer").getAsString());

        // Another activity that receives a link on the SDK host also brings the game to the front.
        Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.sdk.example/level/2"))).setup();
        assertEquals(CATSActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTappedShareLinkOpensTheGameAsAnOpenedShare() throws Exception {
        Intent tap = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.sdk.example/level/3?_m=abcdefabcdef0123s1"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Browsable links on the SDK host resolve to CATSActivity.
        assertEquals(CATSActivity.class.getName(), app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        // delivered to the game in front as Android does: paused, the new intent, resumed
        game.pause();
        game.newIntent(tap);
        game.resume();
        await(this::serverHasLinkClick);
        assertEquals("abcdefabcdef0123s1", linkClick().getAsJsonObject("data").get("referrer").getAsString());
    }

    @Test
    public void aLinkThatIsNoDeepLinkIsIgnored() throws Exception {
        // A referrer that holds no link is not a deep link, so no game launch follows.
        new ReferralReceiver().onReceive(app, new Intent().putExtra("referrer", "utm_source=google-play&utm_medium=organic"));
        assertFalse(Garlador.handleDeepLink(Uri.parse("https://elsewhere.example/level/2?_m=abcdefabcdef0123s1")));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The first sync still runs and stores the referral link, but no link-clicked event is
        // sent.
        await(() -> app.getSharedPreferences("garlador", 0).contains("garlador-referral-link"));
        assertFalse(serverHasLinkClick());
    }

    @Test
    public void aBadAppKeyLeavesTheSdkOff() throws Exception {
        setStatic("co.garlador.garlador.Garlador.instance", null);
        // An invalid app key makes start return null and leaves no instance, so deep links are
        // refused.
        assertNull(Garlador.start(app, "not a key!", new GarladorConfig()));
        assertNull(Garlador.getInstance());
        assertFalse(Garlador.handleDeepLink(Uri.parse("https://api.sdk.example/level/2")));
    }

    @Test
    public void eventsWaitForTheServerWhileItIsUnreachable() throws Exception {
        // The port is kept so the server can come back on the address the SDK uses.
        int port = URI.create(server.url()).getPort();
        server.stop();
        assertTrue(Garlador.handleDeepLink(Uri.parse("https://api.sdk.example/level/3?_m=abcdefabcdef0123s1")));
        assertEquals(CATSActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The sync fails after the event's sending did, on the same thread.
        await(() -> ShadowLog.getLogsForTag("Garlador").stream().anyMatch(log -> log.msg.contains("v1/sync failed")));
        SharedPreferences preferences = app.getSharedPreferences("garlador", 0);
        // The unsent link click is kept in the local events set.
        assertTrue(preferences.getStringSet("garlador-local-events", null).toString().contains("link-clicked"));

        server = GarladorServer.start(port);
        // Taking the game to the background and back makes the SDK send the stored event; the set
        // empties once the server has it.
        game.pause().stop().start();
        await(this::serverHasLinkClick);
        await(() -> preferences.getStringSet("garlador-local-events", null).isEmpty());
    }

    @Test
    public void debugDataReachesTheServer() throws Exception {
        GarladorSdk bridge = new GarladorSdk(7);
        // In debug mode the SDK records its actions, here the deep-link handling, and
        // submitDebugData sends them to the server.
        bridge.setDebug(true);
        Garlador.handleDeepLink(Uri.parse("https://elsewhere.example/level/2"));
        bridge.submitDebugData();
        bridge.setDebug(false);
        await(() -> server.debugData().size() == 1);
        assertTrue(server.debugData().get(0).toString().contains("\"name\":\"handle-deep-link\""));
    }
}
