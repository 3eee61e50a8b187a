package com.zf.cloudstorage;

/**
 * The save storage the engine finds under "saveManager"; flush writes out what is pending.
 */
public interface SaveManager {
	void flush();
}
