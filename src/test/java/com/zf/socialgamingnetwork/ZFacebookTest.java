/*
 * Exercises ZFacebook as the engine would call it, with ShadowZFacebook replacing each native
 * callback by a string appended to natives. startGame logs out, signs in a FacebookAccount for 10
 * Ann with friends 20 Bob and 30 Cy, launches the game and takes ZFacebook from the view's JNI
 * manager. logIn drives the FacebookActivity that the login starts and hands its result back to
 * the game activity. expect then waits for the recorded callbacks, compares them in order and
 * clears the list, so each check sees only calls made since the previous one.
 */
package com.zf.socialgamingnetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookAccount;
import com.facebook.FacebookActivity;
import com.facebook.login.LoginManager;
import com.zf.BaseGameSurfaceView;
import com.zf.GameLauncher;
import com.zf.ZActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** Facebook login, logout, user info, user data and friends, as the engine reaches ZFacebook. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZFacebookTest.ShadowZFacebook.class)
public class ZFacebookTest {
    /**
     * Synchronized because callbacks are appended on whichever thread runs them while the test
     * thread reads and clears the list; expect compares its entries in order.
     */
    static final List<String> natives = Collections.synchronizedList(new ArrayList<>());

    @Implements(ZFacebook.class)
    public static class ShadowZFacebook {
        @Implementation
        protected void onLoggedIn(String token) {
            natives.add("onLoggedIn " + token);
        }

        @Implementation
        protected void onFailedToLogin() {
            natives.add("onFailedToLogin");
        }

        @Implementation
        protected void onLoggedOut() {
            natives.add("onLoggedOut");
        }

        @Implementation
        protected void userInfoLoaded(String id, String name) {
            natives.add("userInfoLoaded " + id + " " + name);
        }

        @Implementation
        protected void userDataLoaded(String id, String name) {
            natives.add("userDataLoaded " + id + " " + name);
        }

        @Implementation
        protected void userDataLoadError() {
            natives.add("userDataLoadError");
        }

        @Implementation
        protected void friendsListLoaded(Iterator<ZFacebookFriend> friends) {
            // Builds one entry for the whole list: friends 20 Bob and 30 Cy give
            // "friendsListLoaded 20 Bob 30 Cy", and an empty iterator gives just
            // "friendsListLoaded".
            StringBuilder list = new StringBuilder("friendsListLoaded");
            while (friends.hasNext()) {
                ZFacebookFriend friend = friends.next();
                list.append(" ").append(friend.getId()).append(" ").append(friend.getName());
            }
            natives.add(list.toString());
        }
    }

    private ActivityController<ZActivity> game;
    private ZFacebook facebook;

    @Before
    public void startGame() throws Exception {
        // Clears any token left by an earlier test, so each test starts logged out.
        LoginManager.getInstance().logOut();
        FacebookAccount.signIn(new FacebookAccount("10", "Ann").addFriend("20", "Bob").addFriend("30", "Cy"));
        game = GameLauncher.launch(null);
        assertTrue(GameLauncher.idleUntil(() -> game.get().view != null));
        facebook = (ZFacebook) game.get().view.getJNIManager().get(BaseGameSurfaceView.FACEBOOK);
        // Drops callbacks from startup, so expect sees only the test's own.
        natives.clear();
    }

    @After
    public void stopGame() {
        GameLauncher.stop(game);
    }

    /** The login screen the game started last, if any (Play Games' sign-in starts others). */
    private ShadowActivity.IntentForResult loginScreen() {
        ShadowActivity.IntentForResult started, login = null;
        // Drains every queued start-for-result and keeps the last FacebookActivity one; it returns
        // null when none was started, which cancelledLoginFails relies on.
        while ((started = shadowOf(game.get()).getNextStartedActivityForResult()) != null)
            if (started.intent.getComponent().getClassName().equals(FacebookActivity.class.getName()))
                login = started;
        return login;
    }

    /** Logs in through the login screen, answering it with the given button. */
    private void logIn(int button) throws Exception {
        // The true flag lets the login screen open; the tests pass false to check the token-only
        // path.
        facebook.login(new ArrayList<>(Arrays.asList("public_profile", "user_friends")), true);
        // If no login screen was started, login is null and the next line throws.
        ShadowActivity.IntentForResult login = loginScreen();
        FacebookActivity screen = Robolectric.buildActivity(FacebookActivity.class, login.intent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The positive button accepts the login and the negative one cancels it, as the tests use
        // them.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // The screen's result code and intent are delivered to the game activity as the result of
        // the login request.
        shadowOf(game.get()).receiveResult(login.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Waits until the engine has had the given native calls, and checks them. */
    private void expect(String... calls) throws Exception {
        // The outcome of the wait is ignored: too few or too many calls show up as a mismatch in
        // the comparison below.
        GameLauncher.idleUntil(() -> natives.size() >= calls.length);
        // Also drains the GL thread, so callbacks queued there are recorded before the comparison.
        GameLauncher.drainGlThread(game.get().view);
        assertEquals(Arrays.asList(calls), new ArrayList<>(natives));
        natives.clear();
    }

    @Test
    public void loggedInPlayerGetsProfileFriendsAndUserData() throws Exception {
        logIn(DialogInterface.BUTTON_POSITIVE);
        // The recorded token must be the one the SDK now holds as current.
        expect("onLoggedIn " + AccessToken.getCurrentAccessToken().getToken());
        facebook.requestUserInfo();
        expect("userInfoLoaded 10 Ann");
        facebook.requestUserFriendsInfo();
        expect("friendsListLoaded 20 Bob 30 Cy");
        facebook.requestUserData("30");
        expect("userDataLoaded 30 Cy");
        // A later login reuses the token without the login screen.
        facebook.login(new ArrayList<>(), false);
        expect("onLoggedIn " + AccessToken.getCurrentAccessToken().getToken());
    }

    @Test
    public void cancelledLoginFails() throws Exception {
        logIn(DialogInterface.BUTTON_NEGATIVE);
        expect("onFailedToLogin");
        // Without a token and without the login screen allowed, the login fails at once.
        facebook.login(new ArrayList<>(), false);
        expect("onFailedToLogin");
        // No FacebookActivity was started for the second login.
        assertEquals(null, loginScreen());
    }

    @Test
    public void failedGraphRequestReportsALoadError() throws Exception {
        logIn(DialogInterface.BUTTON_POSITIVE);
        expect("onLoggedIn " + AccessToken.getCurrentAccessToken().getToken());
        // "99" is neither the account nor a friend, so the data request fails.
        facebook.requestUserData("99");
        expect("userDataLoadError");
        // The account signed out on the device: the game's token no longer answers.
        FacebookAccount.signIn(null);
        facebook.requestUserInfo();
        expect("userDataLoadError");
    }

    @Test
    public void logoutForgetsTheToken() throws Exception {
        logIn(DialogInterface.BUTTON_POSITIVE);
        expect("onLoggedIn " + AccessToken.getCurrentAccessToken().getToken());
        facebook.logout();
        expect("onLoggedOut");
        // After logout, the same request for a known friend fails too.
        facebook.requestUserData("20");
        expect("userDataLoadError");
    }
}
