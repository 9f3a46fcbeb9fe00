// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: a device-made token and the set of subscribed topics, kept in this process.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final Pattern TOPIC = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");

    private final String token = UUID.randomUUID().toString();
    private final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<>());

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** Succeeds with this process's token, a random id made once on the device. */
    public Task<String> getToken() {
        return Task.forResult(token);
    }

    /** Fails for a name outside [a-zA-Z0-9-_.~%]{1,900}; otherwise the topic joins the set. */
    public Task<Void> subscribeToTopic(String topic) {
        if (topic == null || !TOPIC.matcher(topic).matches()) {
            return Task.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        }
        topics.add(topic);
        return Task.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        if (topic == null || !TOPIC.matcher(topic).matches()) {
            return Task.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        }
        topics.remove(topic);
        return Task.forResult(null);
    }

    /** The live set of subscribed topics, in subscription order; tests read it and may clear it. */
    public Set<String> getSubscribedTopics() {
        return topics;
    }
}
