/*
 * Lets native code gate the SDK start: registered in the service locator, it answers nativeCanInit
 * for the initializer and posts TryInitSupersonicSdk to ask for a retry.
 */
package com.ixvotix.supersonic;

import services.ServiceLocator;

public class AndroidDelayedInit {
	public AndroidDelayedInit() {
		ServiceLocator.getInstance().register(AndroidDelayedInit.class, this);
	}

	public void cleanup() {
		ServiceLocator.getInstance().register(AndroidDelayedInit.class, null);
	}

	public native boolean nativeCanInit();

	public void notifyTryInit() {
		ServiceLocator.getInstance().getEventBus().post(new TryInitSupersonicSdk());
	}
}
