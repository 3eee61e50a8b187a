/*
 * Base rewards and interstitial handler whose public methods only log or report a readiness flag.
 * readyToShow is never set here, so canShowInterstitial returns false unless a subclass changes
 * it. Declares native callbacks for subclasses to report interstitial and event outcomes, and its
 * lifecycle hooks do nothing.
 */
package com.zf.rewards;

import android.app.Application;

import androidx.fragment.app.FragmentActivity;

import com.zf.BaseGameSurfaceView;
import com.zf.LifecycleListener;
import com.zf3.core.ZLog;

public class Rewards implements LifecycleListener {
	static final String TAG = "REWARDS";
	
	protected boolean readyToShow = false;
	protected FragmentActivity activity;
	protected BaseGameSurfaceView view;
	
	/**
	 * Static and shared by all instances; stays null until onApplicationCreate runs.
	 */
	protected static Application app;
	
	public static void onApplicationCreate(Application application) {
		app = application;
	}
	
	public Rewards(FragmentActivity activity_, BaseGameSurfaceView view_) {
		activity = activity_;
		view = view_;
	}

	public boolean canShowInterstitial() {
		return readyToShow;
	}

	public void showInterstitial() {}
	
	/**
	 * Only logs, at error level, whatever the value of show_interstitial.
	 */
	public void event(String eventName, boolean show_interstitial) {
		ZLog.e(TAG, "EVENT " + eventName);
	}
	
	public void eventWithValue(String key, int val, boolean show_interstitial) {
		ZLog.e(TAG, "EVENT " + key + " VALUE " + val);
	}
	
	protected native void nativeRewardsOnHideInterstitial();
	protected native void nativeRewardsOnShowInterstitial();
	protected native void nativeRewardsEventFailed(String eventID);
	protected native void nativeRewardsEventFinished(String eventID, boolean showInterstitial);
	protected native void nativeRewardsOnContent(String key, int value);
	protected native void nativeRewardsStartChallenge(String key, int minValue, int maxValue, int challenge);
	
	@Override
	public void zOnDestroy() {}

	@Override
	public void zOnPause() {}

	@Override
	public void zOnResume() {}

}
