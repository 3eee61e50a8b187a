package com.zf3.notifications.events;

/** Posted on the ServiceLocator's event bus when GCM registration hands out an id. */
public class GcmRegistrationIdReceived {
    public final String registrationId;

    public GcmRegistrationIdReceived(String registrationId) {
        this.registrationId = registrationId;
    }
}
