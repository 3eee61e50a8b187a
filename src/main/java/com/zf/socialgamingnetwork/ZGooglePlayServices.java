package com.zf.socialgamingnetwork;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.zf.ActivityResultListener;
import com.zf.BaseGameSurfaceView;
import com.zf.LifecycleListener;
import com.zf3.core.ZLog;

import services.ServiceLocator;

/**
 * Google Play Games as the game network: the client connects while the activity is started. A
 * sign-in that needs the player is shown once; its answer comes back as an activity result.
 */
public class ZGooglePlayServices implements GameNetwork, LifecycleListener, ActivityResultListener, GoogleApiClient.OnConnectionFailedListener {
	private static final String TAG = "ZGooglePlayServices";
	public static final int REQUEST_SIGN_IN = 9001;

	protected final FragmentActivity activity;
	private final ZGooglePlayServicesHelper servicesHelper;
	private boolean signingIn;

	public ZGooglePlayServices(FragmentActivity activity, int clientsToUse, BaseGameSurfaceView view) {
		this.activity = activity;
		servicesHelper = new ZGooglePlayServicesHelper(activity);
		servicesHelper.getApiClient().registerConnectionFailedListener(this);
		ServiceLocator.getInstance().register(GoogleApiClient.class, servicesHelper.getApiClient());
	}

	public ZGooglePlayServicesHelper getServicesHelper() {
		return servicesHelper;
	}

	public void onStart() {
		// While the sign-in screen is up, its result decides.
		if (!signingIn)
			servicesHelper.getApiClient().connect();
	}

	public void onStop() {
		servicesHelper.getApiClient().disconnect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		ZLog.info(TAG, "Not signed in: " + result);
		if (signingIn || !result.hasResolution())
			return;
		try {
			signingIn = true;
			result.startResolutionForResult(activity, REQUEST_SIGN_IN);
		} catch (IntentSender.SendIntentException e) {
			signingIn = false;
			ZLog.error(TAG, "Sign-in screen failed", e);
		}
	}

	/** Signed in, the client connects; cancelled, the game goes on signed out until its next start. */
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_SIGN_IN)
			return false;
		signingIn = false;
		if (resultCode == Activity.RESULT_OK)
			servicesHelper.getApiClient().connect();
		return true;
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
