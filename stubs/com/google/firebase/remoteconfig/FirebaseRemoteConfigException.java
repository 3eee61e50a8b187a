// Stand-in for Firebase Remote Config's exception (see FirebaseRemoteConfig here).
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigException extends Exception {
    final boolean throttled;

    FirebaseRemoteConfigException(String message, boolean throttled) {
        super(message);
        this.throttled = throttled;
    }
}
