package com.zf.cloudstorage;

import android.opengl.GLSurfaceView;

import com.zf.socialgamingnetwork.ZGooglePlayServicesHelper;

/**
 * The engine's save storage, over Google Play services, answering through the delegate.
 */
public class CloudSaveManager implements SaveManager {
	protected final ZGooglePlayServicesHelper servicesHelper;
	protected final GLSurfaceView view;
	protected final ZNativeCloudStorageDelegate delegate;

	public CloudSaveManager(ZGooglePlayServicesHelper servicesHelper, GLSurfaceView view, ZNativeCloudStorageDelegate delegate) {
		this.servicesHelper = servicesHelper;
		this.view = view;
		this.delegate = delegate;
	}

	@Override
	public void flush() {
	}
}
