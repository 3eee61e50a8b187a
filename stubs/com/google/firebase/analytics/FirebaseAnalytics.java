// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics is not served, and its
// service can't be had here). It keeps the default event parameters, user properties and app
// instance id in the app's process, and logs each event with them under the tag "FA", where the
// real SDK would queue it for upload.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private final Bundle defaultParameters = new Bundle();
    private final Map<String, String> userProperties = new TreeMap<>();
    private String appInstanceId;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    public synchronized void logEvent(String name, Bundle parameters) {
        Bundle event = new Bundle(defaultParameters);
        if (parameters != null)
            event.putAll(parameters);
        Log.i("FA", "Logging event: name=" + name + ", params=" + event + ", user=" + userProperties);
    }

    /** A null value clears the property. */
    public synchronized void setUserProperty(String name, String value) {
        if (value == null)
            userProperties.remove(name);
        else
            userProperties.put(name, value);
    }

    /** Adds to the parameters set on every event; a null value clears one, a null bundle all. */
    public synchronized void setDefaultEventParameters(Bundle parameters) {
        if (parameters == null) {
            defaultParameters.clear();
            return;
        }
        defaultParameters.putAll(parameters);
        for (String key : parameters.keySet())
            if (parameters.get(key) == null)
                defaultParameters.remove(key);
    }

    public synchronized Task<String> getAppInstanceId() {
        if (appInstanceId == null)
            appInstanceId = UUID.randomUUID().toString().replace("-", "");
        return Tasks.forResult(appInstanceId);
    }

    /** Clears the analytics data of this app: a new app instance id and no user properties. */
    public synchronized void resetAnalyticsData() {
        appInstanceId = null;
        userProperties.clear();
    }
}
