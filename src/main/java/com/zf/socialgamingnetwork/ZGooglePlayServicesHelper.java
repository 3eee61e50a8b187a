package com.zf.socialgamingnetwork;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Holds the Google Play services client of the activity.
 */
public class ZGooglePlayServicesHelper {
	private final GoogleApiClient apiClient;

	public ZGooglePlayServicesHelper(Activity activity) {
		apiClient = new GoogleApiClient.Builder(activity).build();
	}

	public GoogleApiClient getApiClient() {
		return apiClient;
	}
}
