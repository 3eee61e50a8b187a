package com.ixvotix.core;

import services.ServiceLocator;

/**
 * The engine's ad settings. The engine creates it, which registers it in the ServiceLocator, and
 * answers nativeIsConsentGiven(); notifyConsentChanged() tells the ad SDKs to read it again.
 */
public class AndroidAdSettings {
    public AndroidAdSettings() {
        ServiceLocator.getInstance().register(AndroidAdSettings.class, this);
    }

    public void cleanup() {
        ServiceLocator.getInstance().register(AndroidAdSettings.class, null);
    }

    public native boolean nativeIsConsentGiven();

    public void notifyConsentChanged() {
        ServiceLocator.getInstance().getEventBus().post(new GdprConsentStatusChanged());
    }
}
