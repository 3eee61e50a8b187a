package com.zf;

import androidx.fragment.app.FragmentActivity;

import com.zf3.threads.IThreadManager;

import services.ServiceLocator;

/**
 * Hands engine event ids (for example from an IntentInterpreter) to the engine on the GL thread.
 */
public class ZEventDispatcher {
	public ZEventDispatcher(FragmentActivity activity) {
	}

	public void addEvent(final int eventId) {
		ServiceLocator.getInstance().getService(IThreadManager.class).runOnGLThread(new Runnable() {
			public void run() {
				nativeOnEvent(eventId);
			}
		});
	}

	native void nativeOnEvent(int eventId);
}
