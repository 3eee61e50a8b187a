package com.zf.cloudstorage;

import java.util.Iterator;
import java.util.Map;

/**
 * A delegate that drops every answer; it resolves no conflict.
 */
public class ZNullCloudStorageDelegate implements ZCloudStorageDelegate {
	@Override
	public void onRefreshed(int index, boolean success) {
	}

	@Override
	public void cloudDataChanged() {
	}

	@Override
	public Map<String, Object> resolveConflict(Iterator<Map.Entry<String, Object>> local, Iterator<Map.Entry<String, Object>> cloud) {
		return null;
	}
}
