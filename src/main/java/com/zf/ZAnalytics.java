package com.zf;

import androidx.fragment.app.FragmentActivity;

import com.zf.modules.device.ZSystemInfo;

/**
 * The engine's analytics helper, with the device info and preferences it reports from. It follows
 * the activity through onStart/onStop and the LifecycleListener calls.
 */
public class ZAnalytics implements LifecycleListener {
	protected final FragmentActivity activity;
	protected final ZSystemInfo systemInfo;
	protected final AsyncPreferences preferences;

	public ZAnalytics(FragmentActivity activity, ZSystemInfo systemInfo, AsyncPreferences preferences) {
		this.activity = activity;
		this.systemInfo = systemInfo;
		this.preferences = preferences;
	}

	public void onStart() {
	}

	public void onStop() {
	}

	@Override
	public void zOnPause() {
	}

	@Override
	public void zOnResume() {
	}

	@Override
	public void zOnDestroy() {
	}
}
