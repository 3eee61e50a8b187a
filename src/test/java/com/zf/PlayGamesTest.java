/*
 * Launches the game with and without a Google account on the device and checks the game network
 * entry, the GoogleApiClient connection and ScreenRecorder's capture overlay. The game network in
 * the JNI manager is expected to be ZGooglePlayServices, and the client connects only once an
 * account exists. The ScreenRecorder shadow records state changes into a static list, because
 * Robolectric creates the shadow instance itself.
 */
package com.zf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.zf.screenrecorder.ScreenRecorder;
import com.zf.socialgamingnetwork.ZGooglePlayServices;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import services.ServiceLocator;

/** Play Games sign-in as the game network, and ScreenRecorder's capture overlay over its client. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayGamesTest.ShadowScreenRecorder.class)
public class PlayGamesTest {
    /**
     * Synchronized, because the test polls the list while the state report may arrive from another
     * thread.
     */
    static final List<Integer> recorderStates = Collections.synchronizedList(new ArrayList<>());

    @Implements(ScreenRecorder.class)
    public static class ShadowScreenRecorder {
        /**
         * Only records the state, so the real handling of a state change never runs.
         */
        @Implementation
        protected void stateChanged(int state) {
            recorderStates.add(state);
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<ZActivity> game;

    @After
    public void stopGame() {
        GameLauncher.stop(game);
    }

    private ZActivity startGame() throws Exception {
        game = GameLauncher.launch(null);
        assertTrue(GameLauncher.idleUntil(() -> game.get().view != null));
        return game.get();
    }

    private void addGoogleAccount() {
        // An account of type "com.google" is what the sign-in is expected to find and connect
        // with.
        shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
    }

    @Test
    public void signedInPlayerOpensTheCaptureOverlay() throws Exception {
        addGoogleAccount();
        ZActivity activity = startGame();
        assertTrue(activity.view.getJNIManager().get(BaseGameSurfaceView.GAME_NETWORK) instanceof ZGooglePlayServices);
        assertTrue(ServiceLocator.getInstance().getService(GoogleApiClient.class).isConnected());

        // Cleared so only states reported after the widget is shown are counted.
        recorderStates.clear();
        ScreenRecorder recorder = new ScreenRecorder();
        assertTrue(recorder.isWidgetBasedControlAvailable());
        recorder.showWidget();
        ShadowActivity.IntentForResult overlay = null;
        // Polls at most 500 times, 10 ms apart (about 5 s), until both the overlay start and a
        // state have appened; getNextStartedActivityForResult consumes the start, so it is asked
        // only until one is found.
        for (int i = 0; i < 500 && (overlay == null || recorderStates.isEmpty()); i++) {
            Thread.sleep(10);
            if (overlay == null)
                overlay = shadowOf(activity).getNextStartedActivityForResult();
        }
        // If polling ended without an overlay, reading requestCode on null fails the test here.
        assertEquals(10001, overlay.requestCode);
        // Exactly one state, 0, is expected.
        assertEquals(Collections.singletonList(0), recorderStates);
    }

    @Test
    public void signInFailingLeavesTheGameSignedOut() throws Exception {
        ZActivity activity = startGame();
        GoogleApiClient client = ServiceLocator.getInstance().getService(GoogleApiClient.class);
        assertFalse(client.isConnected());
        // Without an account the client stays disconnected, and the game starts the sign-in
        // through an IntentSender with REQUEST_SIGN_IN.
        assertEquals(ZGooglePlayServices.REQUEST_SIGN_IN, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        // A cancelled sign-in leaves the client disconnected. A successful result after an account
        // is added is expected to connect it.
        activity.onActivityResult(ZGooglePlayServices.REQUEST_SIGN_IN, Activity.RESULT_CANCELED, null);
        assertFalse(client.isConnected());

        addGoogleAccount();
        activity.onActivityResult(ZGooglePlayServices.REQUEST_SIGN_IN, Activity.RESULT_OK, null);
        assertTrue(client.isConnected());
    }
}
