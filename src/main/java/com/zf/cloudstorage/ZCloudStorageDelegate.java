package com.zf.cloudstorage;

import java.util.Iterator;
import java.util.Map;

/**
 * Receives the answers of a save storage, on the GL thread.
 */
public interface ZCloudStorageDelegate {
	void onRefreshed(int index, boolean success);
	void cloudDataChanged();
	/** The data to keep when local and cloud data differ, or null when it cannot tell. */
	Map<String, Object> resolveConflict(Iterator<Map.Entry<String, Object>> local, Iterator<Map.Entry<String, Object>> cloud);
}
