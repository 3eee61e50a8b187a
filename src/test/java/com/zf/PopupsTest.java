/*
 * Shows the engine's popups, text input and review prompt through ZActivities and ZReviewRequest,
 * taken from the JNI manager, and answers each with a button or a cancel. It then checks which
 * natives ran and on which thread. The Popups and Review shadows replace those natives with
 * record, which tags calls made on a thread named "GLThread…" with "@GL". answer idles the main
 * looper and then empties the GL thread, so the answer's native has run before any check. The
 * static calls list is cleared in startGame, after launch.
 */
package com.zf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The engine's popups and review prompt, answered through their natives on the GL thread. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PopupsTest.Popups.class, PopupsTest.Review.class})
public class PopupsTest {
    // Synchronized, because the GL thread appends while the test thread reads.
    static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    static void record(String call) {
        // A native run on the GL thread for a positive answer is stored as "ok true@GL", and the
        // same call on the test thread as "ok true".
        calls.add(call + (Thread.currentThread().getName().startsWith("GLThread") ? "@GL" : ""));
    }

    /** The engine: accepts every keystroke but digits. */
    @Implements(ZActivities.class)
    public static class Popups {
        @Implementation protected boolean nativeShouldChangeText(String dest, String source, int start, int count) {
            record("check " + dest + "+" + source);
            // Returning false rejects the keystroke: appending "7" to "Tom" is rejected and the
            // text stays "Tom", while "!" is kept.
            return !source.matches(".*\\d.*");
        }
        @Implementation protected void systemOKCancelPopupFinished(boolean result) { record("ok " + result); }
        @Implementation protected void systemPopupCanceled() { record("canceled"); }
        @Implementation protected void systemTextPopupFinished(String text) { record("text " + text); }
        @Implementation protected void systemTextPopupCancelled() { record("text cancelled"); }
    }

    @Implements(ZReviewRequest.class)
    public static class Review {
        @Implementation protected void pressedYes() { record("yes"); }
        @Implementation protected void pressedDontAsk() { record("dont ask"); }
        @Implementation protected void pressedRemindMeLater() { record("later"); }
    }

    private ActivityController<ZActivity> game;
    private ZActivity activity;

    @Before
    public void startGame() throws Exception {
        game = GameLauncher.launch(null);
        activity = game.get();
        assertTrue(GameLauncher.idleUntil(() -> activity.view != null));
        calls.clear();
    }

    @After
    public void stopGame() {
        GameLauncher.stop(game);
    }

    private Object engine(String key) {
        return activity.view.getJNIManager().get(key);
    }

    /** Clicks a button of the dialog last shown, or cancels it (which == 0), and waits for the engine's answer. */
    private AlertDialog answer(int which) throws InterruptedException {
        // which 0 cancels the dialog, and any other value is passed to getButton, for example
        // BUTTON_POSITIVE.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        if (which == 0)
            dialog.cancel();
        else
            dialog.getButton(which).performClick();
        // The click is handled on the main looper, which is expected to queue the native onto the
        // GL thread, so both are emptied in that order.
        shadowOf(Looper.getMainLooper()).idle();
        GameLauncher.drainGlThread(activity.view);
        assertFalse(dialog.isShowing());
        return dialog;
    }

    @Test
    public void popupsAnswerTheEngine() throws Exception {
        ZActivities activities = (ZActivities) engine("activities");
        activities.showOKCancelPopup("Quit", "Leave the game?", "Yes", "No");
        answer(AlertDialog.BUTTON_POSITIVE);
        activities.showOKCancelPopup("Quit", "Leave the game?", "Yes", "No");
        answer(0);
        activities.showPopup("Offline", "No connection");
        // The plain popup's message is read back from the dialog that answer returns.
        assertEquals("No connection", shadowOf(answer(AlertDialog.BUTTON_NEUTRAL)).getMessage());

        // The assertion dialog gets the title "Assertion Failed!" and is left unanswered.
        activities.showAssert("index < size");
        AlertDialog assertion = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Assertion Failed!", shadowOf(assertion).getTitle());
        activities.showPopup("Offline", "No connection");
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        // Idled first, so any show posted to the main thread has run before the hide.
        shadowOf(Looper.getMainLooper()).idle();
        // hideAllPopups closes the popup but leaves the assertion dialog showing.
        activities.hideAllPopups();
        assertFalse(popup.isShowing());
        assertTrue(assertion.isShowing());
        GameLauncher.drainGlThread(activity.view);
        // Only the OK/Cancel answers and the plain popup's answer are recorded; neither the hidden
        // popup nor the open assertion dialog adds a "canceled" entry.
        assertEquals(Arrays.asList("ok true@GL", "ok false@GL", "ok true@GL"), calls);
    }

    @Test
    public void textInputAsksTheEngineForEachKeystroke() throws Exception {
        ZActivities activities = (ZActivities) engine("activities");
        activities.showTextInputPopup("Name", "your name", "", ZActivities.POPUP_NORMAL, "OK", "Cancel");
        EditText input = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Each append is checked by nativeShouldChangeText with the current text and the new part:
        // "" with "Tom", "Tom" with "7", then "Tom" with "!".
        input.append("Tom");
        input.append("7");
        input.append("!");
        assertEquals("Tom!", input.getText().toString());
        // The positive button reports the final text "Tom!" on the GL thread.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("check +Tom@GL", "check Tom+7@GL", "check Tom+!@GL", "text Tom!@GL"), calls);

        calls.clear();
        // With no OK text, the negative button is expected to report "text cancelled".
        activities.showTextInputPopup("Name", null, "Who are you?", ZActivities.POPUP_NORMAL, null, "Cancel");
        answer(AlertDialog.BUTTON_NEGATIVE);
        // With no button texts, cancelling is expected to reach systemPopupCanceled, not the
        // text-popup cancel.
        activities.showTextInputPopup("Name", null, null, ZActivities.POPUP_NORMAL, null, null);
        answer(0);
        assertEquals(Arrays.asList("text cancelled@GL", "canceled@GL"), calls);
    }

    @Test
    public void reviewPromptReportsTheChoice() throws Exception {
        ZReviewRequest review = (ZReviewRequest) engine("reviewRequest");
        // Positive, neutral, negative and cancel, each on a fresh prompt.
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE, 0}) {
            review.showReviewRequest("Like the game?", "Rate it", "Later", "Review", "Never");
            answer(which);
        }
        // Four answers produce five recorded entries, in this order, all on the GL thread.
        assertEquals(Arrays.asList("yes@GL", "dont ask@GL", "later@GL", "dont ask@GL", "later@GL"), calls);
    }
}
