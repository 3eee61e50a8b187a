// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config is not served). It does
// the client's work in the app's process: defaults, fetched and activated values, the last fetch's
// status and time, the minimum fetch interval, reset, and real-time update listeners. Its backend
// is the URL in the system property "firebase.remoteconfig.url", whose GET answers the template as
// {"templateVersion": "3", "entries": {"key": "value"}}; with none set a fetch fails, as offline.
// While a listener is added, a thread polls that URL and reports a newer template's changed keys.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    private static final long REALTIME_POLL_MS = 500;
    private static final Pattern TRUE = Pattern.compile("1|true|t|yes|y|on", Pattern.CASE_INSENSITIVE);
    private static final Pattern FALSE = Pattern.compile("0|false|f|no|n|off|", Pattern.CASE_INSENSITIVE);
    private static FirebaseRemoteConfig instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<ConfigUpdateListener> listeners = new ArrayList<>();
    private boolean listening;
    private long minimumFetchIntervalSeconds = FirebaseRemoteConfigSettings.DEFAULT_MINIMUM_FETCH_INTERVAL;
    private Map<String, String> defaults = new HashMap<>();
    private Map<String, String> fetched;
    private Map<String, String> activated = new HashMap<>();
    private long templateVersion;
    // The SDK's statuses: -1 success, 0 no fetch yet, 1 failure, 2 throttled.
    private int lastFetchStatus = 0;
    private long fetchTimeMillis = -1;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null)
            instance = new FirebaseRemoteConfig();
        return instance;
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        minimumFetchIntervalSeconds = settings.minimumFetchIntervalSeconds;
        return Tasks.forResult(null);
    }

    /** Replaces the defaults. */
    public Task<Void> setDefaultsAsync(Map<String, Object> values) {
        Map<String, String> strings = new HashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet())
            strings.put(entry.getKey(), String.valueOf(entry.getValue()));
        synchronized (this) {
            defaults = strings;
        }
        return Tasks.forResult(null);
    }

    /** Within the minimum interval of the last successful fetch, the cached values stand. */
    public Task<Void> fetch() {
        return Tasks.call(executor, () -> {
            synchronized (this) {
                if (fetchTimeMillis >= 0 && System.currentTimeMillis() - fetchTimeMillis < minimumFetchIntervalSeconds * 1000)
                    return null;
            }
            try {
                store(download());
            } catch (FirebaseRemoteConfigException e) {
                synchronized (this) {
                    lastFetchStatus = e.throttled ? 2 : 1;
                }
                throw e;
            }
            return null;
        });
    }

    /** True when fetched values not yet active became the active ones. */
    public synchronized Task<Boolean> activate() {
        if (fetched == null || fetched == activated)
            return Tasks.forResult(false);
        activated = fetched;
        return Tasks.forResult(true);
    }

    public Task<Boolean> fetchAndActivate() {
        return fetch().onSuccessTask(executor, unused -> activate());
    }

    public String getString(String key) {
        return value(key, value -> value, "");
    }

    public long getLong(String key) {
        return value(key, Long::parseLong, 0L);
    }

    public double getDouble(String key) {
        return value(key, Double::parseDouble, 0.0);
    }

    public boolean getBoolean(String key) {
        return value(key, value -> {
            if (TRUE.matcher(value).matches())
                return true;
            if (FALSE.matcher(value).matches())
                return false;
            throw new IllegalArgumentException(value);
        }, false);
    }

    /** The active value of the key, else its default, else the static default of its type. */
    private synchronized <T> T value(String key, Function<String, T> parse, T staticDefault) {
        for (String value : new String[] {activated.get(key), defaults.get(key)}) {
            try {
                if (value != null)
                    return parse.apply(value);
            } catch (IllegalArgumentException notOfThisType) {
                // the next source is tried
            }
        }
        return staticDefault;
    }

    public synchronized Map<String, String> getAll() {
        Map<String, String> all = new HashMap<>(defaults);
        all.putAll(activated);
        return all;
    }

    public synchronized FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(lastFetchStatus, fetchTimeMillis);
    }

    /** Drops the defaults, fetched and active values, fetch metadata and settings. */
    public synchronized Task<Void> reset() {
        minimumFetchIntervalSeconds = FirebaseRemoteConfigSettings.DEFAULT_MINIMUM_FETCH_INTERVAL;
        defaults = new HashMap<>();
        fetched = null;
        activated = new HashMap<>();
        templateVersion = 0;
        lastFetchStatus = 0;
        fetchTimeMillis = -1;
        return Tasks.forResult(null);
    }

    public synchronized ConfigUpdateListenerRegistration addOnConfigUpdateListener(ConfigUpdateListener listener) {
        listeners.add(listener);
        if (!listening) {
            listening = true;
            new Thread(this::listen, "remote-config-realtime").start();
        }
        return () -> {
            synchronized (this) {
                listeners.remove(listener);
            }
        };
    }

    /** Polls the backend while listeners are added. A newer template is fetched, not activated. */
    private void listen() {
        try {
            while (true) {
                Thread.sleep(REALTIME_POLL_MS);
                JSONObject template = download();
                Set<String> changed = new HashSet<>();
                List<ConfigUpdateListener> current;
                synchronized (this) {
                    if (listeners.isEmpty()) {
                        listening = false;
                        return;
                    }
                    if (template.optLong("templateVersion") > templateVersion)
                        changed = store(template);
                    current = new ArrayList<>(listeners);
                }
                if (!changed.isEmpty())
                    for (ConfigUpdateListener listener : current)
                        listener.onUpdate(new ConfigUpdate(changed));
            }
        } catch (FirebaseRemoteConfigException e) {
            List<ConfigUpdateListener> current;
            synchronized (this) {
                listening = false;
                current = new ArrayList<>(listeners);
            }
            for (ConfigUpdateListener listener : current)
                listener.onError(e);
        } catch (InterruptedException e) {
            synchronized (this) {
                listening = false;
            }
        }
    }

    private static JSONObject download() throws FirebaseRemoteConfigException {
        String url = System.getProperty("firebase.remoteconfig.url");
        if (url == null)
            throw new FirebaseRemoteConfigException("No Remote Config backend is set", false);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK)
                    throw new FirebaseRemoteConfigException("Fetch failed with HTTP " + code, code == 429);
                return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            throw new FirebaseRemoteConfigException("Fetch failed: " + e, false);
        }
    }

    /** Keeps a template as the fetched values; answers the keys it changes against the active ones. */
    private synchronized Set<String> store(JSONObject template) {
        Map<String, String> values = new HashMap<>();
        JSONObject entries = template.optJSONObject("entries");
        if (entries != null)
            for (Iterator<String> keys = entries.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, entries.optString(key));
            }
        fetched = values;
        templateVersion = template.optLong("templateVersion");
        lastFetchStatus = -1;
        fetchTimeMillis = System.currentTimeMillis();

        Set<String> changed = new HashSet<>(values.keySet());
        changed.addAll(activated.keySet());
        changed.removeIf(key -> Objects.equals(values.get(key), activated.get(key)));
        return changed;
    }
}
