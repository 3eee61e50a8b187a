/*
 * Receives Helpshift SDK events and hands them to native callbacks. The constructor registers the
 * delegate as the SDK's events listener, and cleanup clears that listener by setting null. Because
 * the listener slot holds one object, constructing a second delegate replaces the first, and
 * cleanup on either instance removes whichever one is registered.
 */
package com.zf3.helpshift;

import androidx.annotation.NonNull;

import com.helpshift.Helpshift;
import com.helpshift.HelpshiftAuthenticationFailureReason;
import com.helpshift.HelpshiftEventsListener;
import com.zf3.core.ZLog;

import java.util.Map;

public class AndroidHelpshiftDelegate implements HelpshiftEventsListener {

    private static final String TAG = "Helpshift";

    public AndroidHelpshiftDelegate() {
        Helpshift.setHelpshiftEventsListener(this);
    }

    public void cleanup() {
        Helpshift.setHelpshiftEventsListener(null);
    }

    @Override
    public void onEventOccurred(@NonNull String event, Map<String, Object> data) {
        ZLog.debug(TAG, "Event: " + event);
        // Events not listed here are only logged at debug level.
        switch (event) {
            case "conversationStart":
                onConversationStarted();
                break;
            case "conversationEnd":
                onConversationEnded();
                break;
            case "receivedUnreadMessageCount":
                Object value = data.get("count");
                if (value != null) {
                    // The count must be an Integer; any other type throws ClassCastException, and
                    // a missing count is skipped with no callback.
                    onUnreadMessageCount((Integer) value);
                }
                break;
            case "helpshiftSessionStarted":
                onSessionStarted();
                break;
            case "helpshiftSessionEnded":
                onSessionEnded();
                break;
        }
    }

    @Override
    public void onUserAuthenticationFailure(HelpshiftAuthenticationFailureReason failure) {
        ZLog.error(TAG, "Authentication failed: " + failure);
        // Failures are logged with their reason, but native code is told only that authentication
        // failed.
        onAuthenticationFailed();
    }

    private native void onConversationStarted();

    private native void onConversationEnded();

    private native void onUnreadMessageCount(int count);

    private native void onSessionStarted();

    private native void onSessionEnded();

    private native void onAuthenticationFailed();
}
