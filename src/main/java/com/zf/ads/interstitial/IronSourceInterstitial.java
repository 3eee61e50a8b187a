/*
 * Bridges the IronSource rewarded-video SDK to native game code: setup initialises the SDK on the
 * UI thread, show starts playback, and the SDK listener callbacks record availability and whether
 * a reward was granted. When an ad closes or fails to show, the result is posted to the GL thread
 * with queueEvent and passed to the native methods. The flag mCompletedView is shared by the SDK
 * callbacks, a timer thread and the GL thread, and it is cleared after each report.
 */
package com.zf.ads.interstitial;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.zf.LifecycleListener;
import com.zf3.core.ZLog;

import java.util.Timer;
import java.util.TimerTask;

public class IronSourceInterstitial implements RewardedVideoListener, LifecycleListener {
	
	private final String TAG = "IronSourceInterstitial";
	
	/**
	 * Delay in milliseconds that the close handler waits for a late reward callback before
	 * reporting the result.
	 */
	private static final long REWARD_TIMEOUT = 2000L;
	
	private Activity mActivity;
	private GLSurfaceView mView;
	private boolean mVideoAvailable = false;
	
	/**
	 * Volatile because the SDK callbacks write it while the timer and GL threads read and reset
	 * it.
	 */
	private volatile boolean mCompletedView = false;
	
	public IronSourceInterstitial(final Activity context, final GLSurfaceView view) {
		mActivity = context;
		mView = view;
	}
	
	/**
	 * Age is set only when it is positive, and this object is registered as the listener before
	 * init.
	 */
	private void internalSetup(final String userId, int age) {

		if (age > 0) {
			IronSource.setAge(age);
		}
		
		IronSource.setRewardedVideoListener(this);
		IronSource.setUserId(userId);
		IronSource.init(mActivity, "5b537c8d", IronSource.AD_UNIT.REWARDED_VIDEO);
		IntegrationHelper.validateIntegration(mActivity);			
	}
	
	/**
	 * Holds the value from the last availability callback and is false until the first one
	 * arrives.
	 */
	public boolean isAvailable() {
		return mVideoAvailable;
	}

	native void nativeError(int errorCode);
	native void nativeVideoShown(boolean completedView);
	
	@Override
	public void zOnDestroy() {
		
	}
	
	@Override
	public void zOnPause() {
		IronSource.onPause(mActivity);
	}
	
	@Override
	public void zOnResume() {
		IronSource.onResume(mActivity);
	}
	
	@Override
	public void onRewardedVideoAdClosed() {
		ZLog.log(TAG, "IronSource onRewardedVideoAdClosed");

		// If the reward came first, true is reported at once; otherwise the flag is read 2000 ms
		// later and is true only if the reward arrived in that time.
		if (mCompletedView) {
			ZLog.log(TAG, "Reward immediately");
			rewardAndResume();
		} else {
			// onRewardedVideoAdRewarded may still arrive after the close event, so wait a while before resuming
			Timer rewardTimer = new Timer();
			rewardTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					ZLog.log(TAG, "Delayed reward");
					rewardAndResume();
					// the timer runs this one task, so its thread ends here
					rewardTimer.cancel();
				}}, REWARD_TIMEOUT);
		}
	}

	@Override
	public void onRewardedVideoAdEnded() {
		ZLog.log(TAG, "IronSource onRewardedVideoAdEnded");
	}

	@Override
	public void onRewardedVideoAdOpened() {
		ZLog.log(TAG, "IronSource onRewardedVideoAdOpened");
	}

	@Override
	public void onRewardedVideoAdRewarded(Placement placement) {
		ZLog.log(TAG, "IronSource onRewardedVideoAdRewarded");
		mCompletedView = true;
	}

	@Override
	public void onRewardedVideoAdShowFailed(IronSourceError error) {
		ZLog.log(TAG, "IronSource onRewardedVideoAdShowFailed " + error);
		// Clears the flag so that a failed show is never counted as a reward.
		mCompletedView = false;
		showErrorAndResume(error.getErrorCode());
	}

	@Override
	public void onRewardedVideoAdStarted() {
		ZLog.log(TAG, "IronSource onRewardedVideoAdStarted");
	}
	
	@Override
	public void onRewardedVideoAvailabilityChanged(boolean available) {
		ZLog.log(TAG, "IronSource onRewardedVideoAvailabilityChanged " + available);
		mVideoAvailable = available;
	}
	
	void rewardAndResume() {	
		// Run native code on OpenGL thread
		mView.queueEvent(new Runnable() {
			public void run() {
				// The flag is read on the GL thread and then cleared, so the next ad starts from
				// false.
				nativeVideoShown(mCompletedView);
				mCompletedView = false;
			}
		});
	}
	
	public void setup(final String userId, final int age) {
		// A null userId is rejected on the calling thread before any work is posted to the UI
		// thread.
		if (userId == null) {
			throw new IllegalArgumentException("IronSource setup requires userId parameter");
		}
		
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				internalSetup(userId, age);
			}
		});
	}

	public boolean show() {
		// Always returns true; the outcome arrives later through the listener callbacks.
		IronSource.showRewardedVideo();
		return true;
	}
	
	void showErrorAndResume(final int errorCode) {	
		// Run native code on OpenGL thread
		mView.queueEvent(new Runnable() {
			public void run() {
				nativeError(errorCode);
				// Clears the flag after the error is reported, so a reward from the failed ad is
				// not carried into the next one.
				mCompletedView = false;
			}
		});
	}
}
