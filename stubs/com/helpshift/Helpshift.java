// Stand-in for the Helpshift SDK X (com.helpshift), which no registry serves. Its support screens are this
// app's HelpshiftActivity; each user's conversation stays on the device (with no Helpshift server there are no
// FAQ articles, and support's messages come only by push); events go to the events listener.
package com.helpshift;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class Helpshift {
    private static final String TAG = "Helpshift";
    private static Application application;
    private static HelpshiftEventsListener listener;
    private static String userId = "";

    private Helpshift() {
    }

    public static void install(Application app, String platformId, String domain, Map<String, Object> config)
            throws UnsupportedOSVersionException {
        application = app;
    }

    /** Calls before install() are ignored, as the SDK does. */
    private static boolean installed() {
        if (application == null) {
            Log.e(TAG, "Helpshift is not installed; call ignored.");
        }
        return application != null;
    }

    public static void setHelpshiftEventsListener(HelpshiftEventsListener eventsListener) {
        listener = eventsListener;
    }

    static void event(String name, Map<String, Object> data) {
        if (listener != null) {
            listener.onEventOccurred(name, data);
        }
    }

    /** The conversation of the user named by "userId"; false without one. */
    public static boolean login(Map<String, String> user) {
        String id = user.get("userId");
        if (!installed() || id == null || id.isEmpty()) {
            return false;
        }
        userId = id;
        return true;
    }

    /** Back to the anonymous user's conversation. */
    public static void logout() {
        if (installed()) {
            userId = "";
        }
    }

    public static void setLanguage(String languageCode) {
    }

    public static void registerPushToken(String token) {
        if (installed()) {
            store().edit().putString("pushToken", token).apply();
        }
    }

    /** A push from support: its "alert" joins the current conversation, unread. */
    public static void handlePush(Map<String, String> data) {
        if (installed()) {
            addMessage("Support: " + data.get("alert"), 1);
        }
    }

    public static void requestUnreadMessageCount(boolean fromServer) {
        if (!installed()) {
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("count", store().getInt("unread." + userId, 0));
        data.put("fromCache", !fromServer);
        event("receivedUnreadMessageCount", data);
    }

    public static void showConversation(Activity activity, Map<String, Object> config) {
        show(activity, "conversation", null, config);
    }

    public static void showFAQs(Activity activity, Map<String, Object> config) {
        show(activity, "faqs", null, config);
    }

    public static void showFAQSection(Activity activity, String sectionId, Map<String, Object> config) {
        show(activity, "section", sectionId, config);
    }

    public static void showSingleFAQ(Activity activity, String faqId, Map<String, Object> config) {
        show(activity, "faq", faqId, config);
    }

    private static void show(Activity activity, String screen, String id, Map<String, Object> config) {
        if (installed()) {
            activity.startActivity(new Intent(activity, HelpshiftActivity.class).putExtra("screen", screen)
                    .putExtra("id", id).putExtra("contactUs", String.valueOf(config.get("enableContactUs"))));
        }
    }

    private static SharedPreferences store() {
        return application.getSharedPreferences("helpshift", Context.MODE_PRIVATE);
    }

    private static void addMessage(String line, int unread) {
        SharedPreferences store = store();
        store.edit().putString("messages." + userId, store.getString("messages." + userId, "") + line + "\n")
                .putInt("unread." + userId, store.getInt("unread." + userId, 0) + unread).apply();
    }

    /** The current user's conversation, from now on read. */
    static String readMessages() {
        store().edit().putInt("unread." + userId, 0).apply();
        return store().getString("messages." + userId, "");
    }

    /** The user's message; the first one of a conversation starts it. */
    static void send(String text) {
        boolean starts = readMessages().isEmpty();
        addMessage("You: " + text, 0);
        if (starts) {
            event("conversationStart", Collections.singletonMap("message", text));
        }
    }
}
