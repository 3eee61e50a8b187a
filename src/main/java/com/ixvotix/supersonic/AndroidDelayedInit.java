package com.ixvotix.supersonic;

import p6.b_2;

/**
 * Its native nativeCanInit() result decides whether SupersonicInitializer may start the SDK.
 */
public class AndroidDelayedInit {
	public AndroidDelayedInit() {
		b_2.g().i(this);
	}

	public void cleanup() {
		b_2.g().h(AndroidDelayedInit.class, null);
	}

	public native boolean nativeCanInit();

	public void notifyTryInit() {
		b_2.g().e().o(new TryInitSupersonicSdk());
	}
}
