/*
 * Replaces the four AndroidHelpshiftDelegate callbacks with a Robolectric shadow that records
 * them, in order, as strings in a static list, then drives AndroidHelpshift and compares that list
 * with the expected event sequence. One test follows unread counts across logout and login. The
 * other opens the FAQ screen, taps through a contact form, closes the screen and then counts a
 * later push.
 */
package com.zf3.helpshift;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.helpshift.HelpshiftActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import services.ServiceLocator;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HelpshiftTest.ShadowDelegate.class)
public class HelpshiftTest {
    @Implements(AndroidHelpshiftDelegate.class)
    public static class ShadowDelegate {
        /**
         * Static, because Robolectric creates the shadow instances itself and the test can reach
         * their records only through the class; because it is static it outlives each test and is
         * cleared in setUp.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected void onConversationStarted() {
            calls.add("conversationStarted");
        }

        @Implementation
        protected void onUnreadMessageCount(int count) {
            calls.add("unread " + count);
        }

        @Implementation
        protected void onSessionStarted() {
            calls.add("sessionStarted");
        }

        @Implementation
        protected void onSessionEnded() {
            calls.add("sessionEnded");
        }
    }

    private final AndroidHelpshift helpshift = new AndroidHelpshift();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ServiceLocator.getInstance().setActivity(activity);
        ShadowDelegate.calls.clear();
        // A delegate is constructed before each test, after the list has been cleared, so any
        // callback it triggers is recorded from a clean start.
        new AndroidHelpshiftDelegate();
    }

    private static Bundle push(String alert) {
        Bundle push = new Bundle();
        push.putString("origin", "helpshift");
        push.putString("alert", alert);
        return push;
    }

    /**
     * Returns the child at the given index in the first child of the content frame; this throws a
     * ClassCastException if that first child is not a ViewGroup.
     */
    private static View view(Activity screen, int index) {
        ViewGroup content = screen.findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    @Test
    public void logoutTurnsToTheAnonymousConversation() {
        HelpshiftInitializer.initialize();
        assertTrue(helpshift.setUserId("player-1", "Ann", "", ""));
        HelpshiftHelpers.handleMessage(push("We are on it"));
        // An empty id is expected to return false, yet the next count request is still answered,
        // with 0, for the anonymous conversation.
        assertFalse(helpshift.setUserId("", "", "", ""));
        helpshift.requestUnreadMessagesCount(true);
        helpshift.setUserId("player-1", "", "", "");
        helpshift.requestUnreadMessagesCount(true);

        // Trace: the push arrives while player-1 is logged in; the anonymous user then sees 0
        // unread, and logging player-1 back in reports that push as 1 unread.
        assertEquals(asList("unread 0", "unread 1"), ShadowDelegate.calls);
    }

    @Test
    public void screensReachTheUserAndEventsTheEngine() {
        HelpshiftInitializer.initialize();
        helpshift.showFaqPage(false, false, new HashMap<>(), new String[] {"vip"}, "faq-7");
        ActivityController<HelpshiftActivity> screen =
                Robolectric.buildActivity(HelpshiftActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // Index 1 is the Contact Us button before the click and an EditText after it, so the click
        // is expected to swap the layout.
        view(screen.get(), 1).performClick(); // Contact Us
        ((EditText) view(screen.get(), 1)).setText("The game froze");
        view(screen.get(), 2).performClick(); // Send
        screen.get().finish();
        // The session is expected to end only once the screen goes through pause, stop and
        // destroy.
        screen.pause().stop().destroy();
        HelpshiftHelpers.handleMessage(push("Fixed in the next update"));
        helpshift.requestUnreadMessagesCount(false);

        assertEquals(asList("sessionStarted", "conversationStarted", "sessionEnded", "unread 1"), ShadowDelegate.calls);
    }
}
