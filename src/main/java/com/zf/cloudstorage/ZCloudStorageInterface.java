package com.zf.cloudstorage;

import java.util.Iterator;
import java.util.Map;

/**
 * A save storage of two slots, as the engine calls it; answers come through a ZCloudStorageDelegate.
 */
public interface ZCloudStorageInterface extends SaveManager {
	void setup();
	String getMetaData();
	boolean isAvailable();
	void resetCloudData();
	void refresh(int slot);
	void backup(Map<String, Object> data, int slot);
	/** The slot's entries as last read or written, or null when the slot is empty. */
	Iterator<Map.Entry<String, Object>> restore(int slot);
}
