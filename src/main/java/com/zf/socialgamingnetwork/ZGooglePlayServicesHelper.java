package com.zf.socialgamingnetwork;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Holds the Google Play services client of the activity. clientsToUse is a mask of CLIENT_*.
 */
public class ZGooglePlayServicesHelper {
	public static final int CLIENT_GAMES = 1;

	protected final Activity activity;
	protected final int clientsToUse;
	private final GoogleApiClient apiClient;

	public ZGooglePlayServicesHelper(Activity activity, int clientsToUse) {
		this.activity = activity;
		this.clientsToUse = clientsToUse;
		apiClient = new GoogleApiClient.Builder(activity).build();
	}

	public GoogleApiClient getApiClient() {
		return apiClient;
	}
}
