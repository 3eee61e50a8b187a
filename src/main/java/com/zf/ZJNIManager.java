package com.zf;

import java.util.HashMap;
import java.util.Map;

/**
 * The string-keyed map through which the engine finds the Java helpers (keys in
 * BaseGameSurfaceView). Filled on the UI thread, read from the GL thread.
 */
public class ZJNIManager {
	private final Map<String, Object> objects = new HashMap<>();

	public synchronized void put(String key, Object object) {
		objects.put(key, object);
	}

	/** Null when nothing is stored under the key. */
	public synchronized Object get(String key) {
		return objects.get(key);
	}
}
