package com.zf;

/**
 * Told by PhoneCallListener when a phone call starts (ringing or off hook) and ends.
 */
public interface CallStateListener {
	void onCallStarted();

	void onCallFinished();
}
