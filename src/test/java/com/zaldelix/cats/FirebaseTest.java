/*
 * Drives the Firebase bridge against a local HTTP server that Remote Config is pointed at through
 * a system property. A Robolectric shadow of the bridge's two native callbacks records what
 * reaches the engine. Each test gets a fresh server, status and template, cleared recorded calls
 * and a reset Remote Config instance, then pumps the main looper until a callback is recorded. The
 * last test checks analytics, installation and topic calls through the log lines they write.
 */
package com.zaldelix.cats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sun.net.httpserver.HttpServer;
import com.zf.GameLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import services.ServiceLocator;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FirebaseTest.ShadowFirebase.class)
public class FirebaseTest {
    /** What reaches the engine's two callbacks. */
    @Implements(Firebase.class)
    public static class ShadowFirebase {
        /**
         * Static, so the shadow instance and the test read one list; setUp clears it before each
         * test.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected void nativeOnFetchAndActivate(long callbackId, boolean success) {
            // The callback id shows which engine request was answered.
            calls.add("fetched " + callbackId + " " + success);
        }

        @Implementation
        protected void nativeOnConfigUpdate(long callbackId, String[] updatedKeys) {
            // Sorted so the recorded text does not depend on the order the keys come in; the sort
            // also reorders the caller's array.
            Arrays.sort(updatedKeys);
            calls.add("updated " + callbackId + " " + Arrays.toString(updatedKeys));
        }
    }

    private HttpServer server;
    /**
     * Volatile because the server's handler reads it on the HttpServer's thread while the test
     * writes it on its own.
     */
    private volatile int status = 200;
    /**
     * Served for every path, so any fetch yields the two entries speed and ratio.
     */
    private volatile String template = "{\"templateVersion\": \"1\", \"entries\": {\"speed\": \"7\", \"ratio\": \"0.5\"}}";
    private Firebase firebase;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the URL property below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = template.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Every Remote Config request now reaches this server, which answers with the current
        // status and template.
        System.setProperty("firebase.remoteconfig.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        ShadowFirebase.calls.clear();
        FirebaseRemoteConfig.getInstance().reset();
        // A started plain Activity is registered with ServiceLocator before the bridge is built.
        ServiceLocator.getInstance().setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        firebase = new Firebase();
    }

    @After
    public void tearDown() {
        // Removing the listener stops a registration in one test from receiving updates in the
        // next.
        firebase.removeConfigUpdateListener();
        System.clearProperty("firebase.remoteconfig.url");
        server.stop(0);
    }

    /**
     * Message text of each log entry under the bridge's tag, in log order.
     */
    private static List<String> logged() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CATS-Firebase"))
            messages.add(item.msg);
        return messages;
    }

    @Test
    public void fetchAndActivateAnswersTheEngineAndServesTheNewValuesOverTheDefaults() throws Exception {
        Bundle defaults = new Bundle();
        defaults.putString("speed", "3");
        defaults.putBoolean("tutorial", true);
        firebase.setRemoteConfigDefaults(defaults);
        // Before any fetch the defaults are served: the string "3" is read as the long 3.
        assertEquals(3, firebase.getLongValue("speed", 0));
        // 3 is the status before any fetch; the tests below expect 0 after a success and 1 after a
        // failure.
        assertEquals(3, firebase.getLastFetchStatus());

        firebase.fetchAndActivateRemoteConfig(11);
        // The answer arrives asynchronously; idling stops once the shadow has recorded a call.
        GameLauncher.idleUntil(() -> !ShadowFirebase.calls.isEmpty());

        assertEquals(List.of("fetched 11 true"), ShadowFirebase.calls);
        assertEquals(7, firebase.getLongValue("speed", 0));
        assertEquals(0.5, firebase.getDoubleValue("ratio", 0), 0);
        // tutorial exists only in the defaults, so the fetched values are layered over the
        // defaults and getAllKeys returns the union of both.
        assertTrue(firebase.getBoolValue("tutorial", false));
        assertEquals(Set.of("speed", "ratio", "tutorial"), Set.of(firebase.getAllKeys()));
        assertEquals(0, firebase.getLastFetchStatus());
        assertTrue(firebase.getLastFetchTime() > 0);
    }

    @Test
    public void aFailedFetchAnswersFalseAndKeepsTheDefaults() throws Exception {
        // Every response now carries status 500, so the fetch fails.
        status = 500;
        Bundle defaults = new Bundle();
        defaults.putString("speed", "3");
        firebase.setRemoteConfigDefaults(defaults);

        firebase.fetchAndActivateRemoteConfig(12);
        GameLauncher.idleUntil(() -> !ShadowFirebase.calls.isEmpty());

        assertEquals(List.of("fetched 12 false"), ShadowFirebase.calls);
        assertEquals(1, firebase.getLastFetchStatus());
        // speed keeps its default, read back as the string "3".
        assertEquals("3", firebase.getStringValue("speed", ""));
    }

    @Test
    public void anUpdateReachesOnlyTheListenerStillAddedAndIsActivated() throws Exception {
        // Listener 1 is removed before any update; of 3 and 2, the expected calls show only 2, the
        // last one added, being answered.
        firebase.addOnConfigUpdateListener(1);
        firebase.removeConfigUpdateListener();
        firebase.addOnConfigUpdateListener(3);
        firebase.addOnConfigUpdateListener(2);
        GameLauncher.idleUntil(() -> !ShadowFirebase.calls.isEmpty());
        // A further idle lets the activation that follows the update run before the values are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        // The update names the template's two keys, sorted by the shadow.
        assertEquals(List.of("updated 2 [ratio, speed]"), ShadowFirebase.calls);
        assertEquals(7, firebase.getLongValue("speed", 0));
        assertTrue(firebase.getLastActivateTime() > 0);
    }

    @Test
    public void analyticsInstallationsAndTopicsAnswerThroughTheirTasks() throws Exception {
        Bundle parameters = new Bundle();
        parameters.putString("build", "42");
        firebase.setDefaultEventParameters(parameters);
        firebase.setUserProperty("league", "gold");
        firebase.logEvent("battle_won", new Bundle());
        // The FA log line for the event must carry both the default parameter and the user
        // property.
        assertTrue(ShadowLog.getLogsForTag("FA").get(0).msg.matches(".*battle_won.*build=42.*league=gold.*"));

        firebase.getAnalyticsAppInstanceId();
        firebase.resetAnalyticsData();
        firebase.getAnalyticsAppInstanceId();
        firebase.getInstallationId();
        firebase.getInstallationAuthToken();
        firebase.deleteInstallationId();
        firebase.getInstallationId();
        firebase.subscribeToTopic("news");
        shadowOf(Looper.getMainLooper()).idle();

        List<String> ids = new ArrayList<>();
        for (String message : logged())
            if (message.matches("(Analytics App Instance ID|Firebase Installation ID|Firebase Installation Auth Token): .+"))
                ids.add(message.replaceAll(".*: ", ""));
        // Five ids are expected: two analytics instance ids around the reset, two installation ids
        // around the delete, and one auth token.
        assertEquals(5, ids.size());
        assertTrue(logged().containsAll(List.of("Firebase Installation ID deleted successfully", "Subscribed to topic news")));
    }
}
