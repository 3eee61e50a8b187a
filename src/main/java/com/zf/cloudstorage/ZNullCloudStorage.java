/*
 * Every write fails, so the inherited backup logs a failed-backup warning on its executor. Restore
 * returns null because no map is ever read, and refresh does nothing.
 */
package com.zf.cloudstorage;

import java.util.Map;

/**
 * A storage that keeps nothing and is never available.
 */
public class ZNullCloudStorage extends ZCloudStorage {
	public ZNullCloudStorage() {
		super(null, new ZNullCloudStorageDelegate());
	}

	@Override
	protected boolean writeToSlot(int slot, Map<String, Object> data) {
		return false;
	}

	@Override
	protected Map<String, Object> readFromSlot(int slot) {
		return null;
	}

	@Override
	public void refresh(int slot) {
	}

	@Override
	public boolean isAvailable() {
		return false;
	}
}
