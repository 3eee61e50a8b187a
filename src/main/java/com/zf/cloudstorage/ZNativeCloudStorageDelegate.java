package com.zf.cloudstorage;

import java.util.Iterator;
import java.util.Map;

/**
 * Passes the answers of the save storage on to the engine.
 */
public class ZNativeCloudStorageDelegate implements ZCloudStorageDelegate {
	@Override
	public native void onRefreshed(int index, boolean success);

	@Override
	public native void cloudDataChanged();

	@Override
	public native Map<String, Object> resolveConflict(Iterator<Map.Entry<String, Object>> local, Iterator<Map.Entry<String, Object>> cloud);
}
