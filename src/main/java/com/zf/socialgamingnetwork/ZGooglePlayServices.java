package com.zf.socialgamingnetwork;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.zf.ActivityResultListener;
import com.zf.BaseGameSurfaceView;
import com.zf.LifecycleListener;

/**
 * Google Play Games as the game network: the client connects while the activity is started.
 */
public class ZGooglePlayServices implements GameNetwork, LifecycleListener, ActivityResultListener {
	protected final FragmentActivity activity;
	protected final BaseGameSurfaceView view;
	private final ZGooglePlayServicesHelper servicesHelper;

	public ZGooglePlayServices(FragmentActivity activity, int clientsToUse, BaseGameSurfaceView view) {
		this.activity = activity;
		this.view = view;
		servicesHelper = new ZGooglePlayServicesHelper(activity, clientsToUse);
	}

	public ZGooglePlayServicesHelper getServicesHelper() {
		return servicesHelper;
	}

	public void onStart() {
		servicesHelper.getApiClient().connect();
	}

	public void onStop() {
		servicesHelper.getApiClient().disconnect();
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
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
