/*
 * Picks one backing storage when built and forwards each interface call to it unchanged. The Saved
 * Games storage is always created. If the preferences say migration is not finished, it becomes
 * the target of a migration proxy whose source is the file storage.
 */
package com.zf.cloudstorage;

import android.opengl.GLSurfaceView;

import com.zf.AsyncPreferences;
import com.zf.socialgamingnetwork.ZGooglePlayServicesHelper;

import java.util.Iterator;
import java.util.Map;

import services.ServiceLocator;

/**
 * The engine's save storage: Play Games Saved Games, reached through the proxy that first moves
 * the saves of the older file storage there, until that move has finished once.
 */
public class CloudSaveManager implements ZCloudStorageInterface {
	/**
	 * Chosen once in the constructor, so a migration that finishes later only takes effect for a
	 * manager built afterwards; until then this one keeps using the proxy.
	 */
	private final ZCloudStorageInterface storage;

	public CloudSaveManager(ZGooglePlayServicesHelper servicesHelper, GLSurfaceView view, ZCloudStorageDelegate delegate) {
		AsyncPreferences prefs = ServiceLocator.getInstance().getService(AsyncPreferences.class);
		ZCloudStorage savedGames = new ZGoogleSavedGamesCloudStorage(servicesHelper, view, delegate);
		if (ZCloudStorageMigrationProxy.isMigrationFinished(prefs))
			storage = savedGames;
		else
			storage = new ZCloudStorageMigrationProxy(new ZFileStorage(view, delegate), savedGames, delegate, prefs, servicesHelper, view);
	}

	/**
	 * Every override below only delegates, so threading, delegate answers and null restores are
	 * whatever the chosen storage does.
	 */
	@Override
	public void setup() {
		storage.setup();
	}

	@Override
	public String getMetaData() {
		return storage.getMetaData();
	}

	@Override
	public boolean isAvailable() {
		return storage.isAvailable();
	}

	@Override
	public void resetCloudData() {
		storage.resetCloudData();
	}

	@Override
	public void refresh(int slot) {
		storage.refresh(slot);
	}

	@Override
	public void backup(Map<String, Object> data, int slot) {
		storage.backup(data, slot);
	}

	@Override
	public Iterator<Map.Entry<String, Object>> restore(int slot) {
		return storage.restore(slot);
	}

	@Override
	public void flush() {
		storage.flush();
	}
}
