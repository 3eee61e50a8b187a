/*
 * Exposes Firebase Analytics, Remote Config, Installations and Cloud Messaging to native code.
 * Most methods forward straight to the SDK and log. The asynchronous ones only log their outcome,
 * except fetchAndActivateRemoteConfig and the config update listener, which call back into native
 * code with a callback id the caller supplies. The Remote Config state kept here is one listener
 * with its registration and callback id, plus a failure count and last activation time that only
 * the listener updates and reset clears. Values fetched by fetchRemoteConfig stay out of the
 * getters until an activate step runs.
 */
package com.zaldelix.cats;

import services.ServiceLocator;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.installations.InstallationTokenResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.ConfigUpdate;
import com.google.firebase.remoteconfig.ConfigUpdateListener;
import com.google.firebase.remoteconfig.ConfigUpdateListenerRegistration;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;
import java.util.Map;

public class Firebase {

    private static final String TAG = "CATS-Firebase";
    private ConfigUpdateListener configUpdateListener;
    private ConfigUpdateListenerRegistration configUpdateRegistration;
    /**
     * Zero stands for no native receiver: the update listener skips the native call while it is
     * zero, and removeConfigUpdateListener resets it to zero.
     */
    private long configCallbackId = 0;

    // Error tracking
    private int fetchFailureCount = 0;
    private long lastResetTime = 0;
    /**
     * Milliseconds since the epoch, set only when the update listener's activation succeeds;
     * activateRemoteConfig and fetchAndActivateRemoteConfig leave it unchanged.
     */
    private long lastActivateTime = 0;

    // Firebase instances
    private final FirebaseAnalytics analytics;

    private final FirebaseRemoteConfig remoteConfig;

    public Firebase() {
        // Analytics is bound to the current activity as its context, while Remote Config uses the
        // default app's singleton.
        analytics = FirebaseAnalytics.getInstance(ServiceLocator.getInstance().getActivity());
        remoteConfig = FirebaseRemoteConfig.getInstance();
    }

    // ============ ANALYTICS ============

    public void logEvent(String eventName, Bundle parameters) {
        analytics.logEvent(eventName, parameters);
    }

    public void setUserProperty(String key, String value) {
        Log.d(TAG, "setUserProperty: " + key + " = " + value);
        analytics.setUserProperty(key, value);
    }

    /**
     * Set default event parameters for Firebase Analytics
     * These parameters will be automatically added to all events
     */
    public void setDefaultEventParameters(Bundle parameters) {
        // A null Bundle is logged as zero parameters and still passed on to the SDK.
        Log.d(TAG, "setDefaultEventParameters: " + (parameters != null ? parameters.size() : 0) + " parameters");
        analytics.setDefaultEventParameters(parameters);
    }

    public void getAnalyticsAppInstanceId() {
        Log.d(TAG, "Getting Analytics App Instance ID...");
        // The id is only written to the log and is neither returned to the caller nor sent to
        // native code; the same holds for the installation id and token below.
        analytics.getAppInstanceId()
            .addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    if (task.isSuccessful() && task.getResult() != null) {
                        String instanceId = task.getResult();
                        Log.d(TAG, "Analytics App Instance ID: " + instanceId);
                    } else {
                        Log.e(TAG, "Failed to get Analytics App Instance ID");
                    }
                }
            });
    }

    /**
     * Reset Analytics data - regenerates App Instance ID (for A/B Testing reset)
     */
    public void resetAnalyticsData() {
        Log.d(TAG, "Resetting Analytics App Instance ID (for A/B Testing reset)...");
        analytics.resetAnalyticsData();
        Log.d(TAG, "Analytics data reset completed");
    }

    // ============ REMOTE CONFIG ============

    public void setConfigSettings(long fetchIntervalSeconds) {
        // The interval is in seconds; for example, with 3600 a second fetch within an hour is
        // answered from the cached fetch instead of the backend.
        FirebaseRemoteConfigSettings settings =
                new FirebaseRemoteConfigSettings.Builder()
                        .setMinimumFetchIntervalInSeconds(fetchIntervalSeconds)
                        .build();
        // The settings task is not awaited, so this returns before the SDK has stored them.
        remoteConfig.setConfigSettingsAsync(settings);
        Log.d(TAG, "Remote Config fetch interval set to: " + fetchIntervalSeconds + " seconds");
    }

    public void setRemoteConfigDefaults(Bundle defaults) {
        // The SDK takes a Map, so each Bundle entry is copied with its value type unchanged; a
        // null Bundle throws at keySet.
        Map<String, Object> defaultsMap = new HashMap<>();
        for (String key : defaults.keySet()) {
            defaultsMap.put(key, defaults.get(key));
        }
        remoteConfig.setDefaultsAsync(defaultsMap);
        Log.d(TAG, "Remote Config defaults set: " + defaultsMap.size() + " parameters");
    }

    public void fetchRemoteConfig() {
        Log.d(TAG, "Fetching Remote Config...");
        // Fetching only downloads values. The getters keep returning the previously active ones
        // until activateRemoteConfig or the update listener activates them.
        remoteConfig.fetch()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        boolean success = task.isSuccessful();
                        Log.d(TAG, "Remote Config fetch: " + (success ? "SUCCESS" : "FAILED"));
                    }
                });
    }

    public void activateRemoteConfig() {
        Log.d(TAG, "Activating Remote Config...");
        remoteConfig.activate()
                .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        // This counts as success only when the task succeeded and its Boolean
                        // result is true. A completed activation that had nothing new to apply is
                        // therefore logged as FAILED.
                        boolean activated = task.isSuccessful() && task.getResult();
                        Log.d(TAG, "Remote Config activate: " + (activated ? "SUCCESS" : "FAILED"));
                    }
                });
    }

    public void fetchAndActivateRemoteConfig(final long callbackId) {
        Log.d(TAG, "Fetching and activating Remote Config...");
        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        // Only task success reaches native code. The Boolean result is ignored, so
                        // native code receives true even when nothing new was activated.
                        boolean success = task.isSuccessful();
                        Log.d(TAG, "Remote Config fetch and activate: " + (success ? "SUCCESS" : "FAILED"));
                        // Called directly from the completion listener, not queued through a
                        // thread manager as the ad-source callbacks are.
                        nativeOnFetchAndActivate(callbackId, success);
                    }
                });
    }

    public String getStringValue(String key, String defaultValue) {
        // Returns the active value for the key, falling back to in-app defaults and then to the
        // SDK's static default for the type. Each getter below works the same way and logs the key
        // and value.
        String value = remoteConfig.getString(key);
        Log.d(TAG, "Remote Config getString(" + key + "): " + value);
        return value;
    }

    public long getLongValue(String key, long defaultValue) {
        long value = remoteConfig.getLong(key);
        Log.d(TAG, "Remote Config getLong(" + key + "): " + value);
        return value;
    }

    public double getDoubleValue(String key, double defaultValue) {
        double value = remoteConfig.getDouble(key);
        Log.d(TAG, "Remote Config getDouble(" + key + "): " + value);
        return value;
    }

    public boolean getBoolValue(String key, boolean defaultValue) {
        boolean value = remoteConfig.getBoolean(key);
        Log.d(TAG, "Remote Config getBool(" + key + "): " + value);
        return value;
    }

    public String[] getAllValuesForKeys(String[] keys) {
        // values[i] holds the string value for keys[i], so the result has the same length and
        // order as keys; an empty keys array yields an empty result.
        String[] values = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            values[i] = remoteConfig.getString(keys[i]);
        }

        Log.d(TAG, "Remote Config getAllValues: " + keys.length + " parameters");
        return values;
    }

    public String[] getAllKeys() {
        // toArray sizes the array exactly, so with nothing active and no defaults the result is an
        // empty array.
        return remoteConfig.getAll().keySet().toArray(new String[0]);
    }

    /**
     * Get the last fetch status
     */
    public int getLastFetchStatus() {
        // SDK status -1, 1 and 2 map to 0, 1 and 2; any other status maps to 3
        return switch (remoteConfig.getInfo().getLastFetchStatus()) {
            case -1 -> 0;
            case 1 -> 1;
            case 2 -> 2;
            default -> 3;
        };
    }

    /**
     * Get the timestamp of the last successful fetch
     */
    public long getLastFetchTime() {
        return remoteConfig.getInfo().getFetchTimeMillis();
    }

    /**
     * Get fetch failure count
     */
    public int getFetchFailureCount() {
        // Counts only errors reported to the realtime update listener; failed fetch or activate
        // calls made through the methods above do not add to it.
        return fetchFailureCount;
    }

    /**
     * Get the timestamp of the last activate
     * @return timestamp in milliseconds since epoch, or 0 if never activated
     */
    public long getLastActivateTime() {
        return lastActivateTime;
    }

    /**
     * Reset Remote Config for this app instance (for A/B Testing reset)
     */
    public void reset() {
        // Clears the SDK's values and the local counters, but a registered update listener and its
        // callback id stay in place.
        remoteConfig.reset();
        fetchFailureCount = 0;
        lastResetTime = 0;
        lastActivateTime = 0;
        Log.d(TAG, "Remote Config reset completed");
    }

    // ============ FIREBASE INSTALLATIONS ============

    /**
     * Get the Firebase Installation ID for this app instance
     */
    public void getInstallationId() {
        Log.d(TAG, "Getting Firebase Installation ID...");
        FirebaseInstallations.getInstance().getId()
            .addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    if (task.isSuccessful() && task.getResult() != null) {
                        String id = task.getResult();
                        Log.d(TAG, "Firebase Installation ID: " + id);
                    } else {
                        Log.e(TAG, "Failed to get Firebase Installation ID");
                    }
                }
            });
    }

    /**
     * Get the Firebase Installation Auth Token for this app instance
     * Used by Remote Config for A/B Testing targeting
     */
    public void getInstallationAuthToken() {
        Log.d(TAG, "Getting Firebase Installation Auth Token (for Remote Config A/B test devices)...");
        // Passing false reuses a cached, unexpired token instead of forcing a refresh.
        FirebaseInstallations.getInstance().getToken(false)
            .addOnCompleteListener(new OnCompleteListener<InstallationTokenResult>() {
                @Override
                public void onComplete(@NonNull Task<InstallationTokenResult> task) {
                    if (task.isSuccessful() && task.getResult() != null) {
                        String token = task.getResult().getToken();
                        Log.d(TAG, "Firebase Installation Auth Token: " + token);
                    } else {
                        Log.e(TAG, "Failed to get Firebase Installation Auth Token");
                    }
                }
            });
    }

    /**
     * Delete the Firebase Installation ID for this app instance
     */
    public void deleteInstallationId() {
        Log.d(TAG, "Deleting Firebase Installation ID...");
        // Deletion and the completion log are asynchronous, so the method returns before the SDK
        // finishes.
        FirebaseInstallations.getInstance().delete()
            .addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        Log.d(TAG, "Firebase Installation ID deleted successfully");
                    } else {
                        Log.e(TAG, "Failed to delete Firebase Installation ID");
                    }
                }
            });
    }

    // ============ FIREBASE CLOUD MESSAGING ============

    public void subscribeToTopic(final String topic) {
        Log.d(TAG, "Subscribing to topic:" + topic);
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
            .addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    // This is logged whenever the task completes, since isSuccessful is not
                    // checked; the same holds for unsubscribeFromTopic.
                    Log.d(TAG, "Subscribed to topic " + topic);
                }
            });
    }

    public void unsubscribeFromTopic(final String topic) {
        Log.d(TAG, "Unsubscribing from topic:" + topic);
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
            .addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    Log.d(TAG, "Unsubscribed from topic " + topic);
                }
            });
    }

    // ============ CONFIG UPDATE LISTENER ============

    public void addOnConfigUpdateListener(final long callbackId) {
        // A listener added before is removed first, so the SDK holds one and updates reach
        // native code once, under the latest id.
        removeConfigUpdateListener();
        // Assigned after the removal above, because that removal resets the id to zero and would
        // otherwise erase this value.
        configCallbackId = callbackId;
        configUpdateListener = new ConfigUpdateListener() {
            @Override
            public void onUpdate(@NonNull ConfigUpdate configUpdate) {
                Log.d(TAG, "Config update received. Updated keys: " + configUpdate.getUpdatedKeys());
                // Each update is activated at once so the getters see the new values, and native
                // code is told only after that activation succeeds.
                remoteConfig.activate()
                        .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                            @Override
                            public void onComplete(@NonNull Task<Boolean> task) {
                                if (task.isSuccessful()) {
                                    lastActivateTime = System.currentTimeMillis();
                                    // The keys come from the captured update, not from the
                                    // activation result.
                                    String[] updatedKeys = configUpdate.getUpdatedKeys().toArray(new String[0]);
                                    // The field is read when activation completes. A listener
                                    // removed meanwhile sends nothing, and one re-added with a new
                                    // id reports under that id.
                                    if (configCallbackId != 0) {
                                        nativeOnConfigUpdate(configCallbackId, updatedKeys);
                                    }
                                }
                            }
                        });
            }

            @Override
            public void onError(@NonNull FirebaseRemoteConfigException error) {
                Log.w(TAG, "Config update error: " + error.getMessage());
                // Only this path increments the counter, and reset clears it.
                fetchFailureCount++;
            }
        };
        // The registration is kept because removal goes through it rather than through the
        // listener.
        configUpdateRegistration = remoteConfig.addOnConfigUpdateListener(configUpdateListener);
        Log.d(TAG, "Config update listener added");
    }

    public void removeConfigUpdateListener() {
        // Keyed on the listener field, so a call with no listener registered does nothing, and
        // repeated calls after the first do nothing.
        if (configUpdateListener != null) {
            configUpdateRegistration.remove();
            configUpdateListener = null;
            configCallbackId = 0;
            Log.d(TAG, "Config update listener removed");
        }
    }
    // ============ NATIVE CALLBACKS ============

    private native void nativeOnConfigUpdate(long callbackId, String[] updatedKeys);

    /**
     * Receives the id given to fetchAndActivateRemoteConfig and whether its task succeeded.
     */
    private native void nativeOnFetchAndActivate(long callbackId, boolean success);
}
