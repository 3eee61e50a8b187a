// Stand-in for Firebase Cloud Messaging's topic calls: the real client subscribes through the Play
// services app, a host program that isn't here. This one checks topic names as the service does
// and keeps the app's subscriptions in its process, answering with Tasks.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class FirebaseMessaging {
    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
    private static FirebaseMessaging instance;

    private final Set<String> topics = new HashSet<>();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null)
            instance = new FirebaseMessaging();
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        return changeTopic(topic, true);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return changeTopic(topic, false);
    }

    private synchronized Task<Void> changeTopic(String topic, boolean subscribe) {
        if (topic == null || !TOPIC_NAME.matcher(topic).matches())
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        if (subscribe)
            topics.add(topic);
        else
            topics.remove(topic);
        return Tasks.forResult(null);
    }
}
