/*
 * Stores unsent event JSON strings as a string set in shared preferences and sends them as one
 * batch. add and the removal after a send rewrite the set under the object's lock, while the
 * network call runs outside it, so adding never waits on a send.
 */
package co.garlador.garlador;

import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.Set;

/**
 * Events not yet taken by the server, kept in the preferences so that they survive an outage or a
 * restart. flush sends them on the API client's thread and drops those the server took.
 */
final class LocalEvents {
    private static final String KEY = "garlador-local-events";

    private final SharedPreferences preferences;
    private final ApiClient apiClient;

    LocalEvents(SharedPreferences preferences, ApiClient apiClient) {
        this.preferences = preferences;
        this.apiClient = apiClient;
    }

    synchronized void add(String eventJson) {
        // Copied because the set from getStringSet must not be changed; identical JSON strings are
        // stored once.
        Set<String> events = new HashSet<>(preferences.getStringSet(KEY, new HashSet<String>()));
        events.add(eventJson);
        preferences.edit().putStringSet(KEY, events).apply();
    }

    void flush() {
        apiClient.postTask(new Runnable() {
            @Override
            public void run() {
                Set<String> events;
                synchronized (LocalEvents.this) {
                    // Snapshot taken under the lock; the send works on it while new events may
                    // still arrive.
                    events = new HashSet<>(preferences.getStringSet(KEY, new HashSet<String>()));
                }
                if (events.isEmpty()) {
                    return;
                }
                JsonArray array = new JsonArray();
                for (String event : events) {
                    array.add(JsonParser.parseString(event));
                }
                if (apiClient.sendEvents(array)) {
                    synchronized (LocalEvents.this) {
                        Set<String> left = new HashSet<>(preferences.getStringSet(KEY, new HashSet<String>()));
                        // Re-reads the set so events added during the send stay; after a failed
                        // send nothing is removed, and all are retried at the next flush.
                        left.removeAll(events);
                        preferences.edit().putStringSet(KEY, left).apply();
                    }
                }
            }
        });
    }
}
