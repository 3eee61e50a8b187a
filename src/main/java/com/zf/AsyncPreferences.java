/*
 * Keeps a key-value store backed by Android SharedPreferences and answers every read from a
 * HashMap that the constructor fills and that each put, remove and clear keeps in step. Each
 * mutator changes the map on the caller's thread, then hands the executor a Runnable that repeats
 * the change on the shared editor and commits only when asked. The *Logged variants do the same
 * and then notify SaveTracker: per key for single-key writes, and with onSave for clear and prefix
 * removal.
 */
package com.zf;

import android.content.Context;
import android.content.SharedPreferences;

import ext.bridge.SaveTracker;

import com.zf.utils.ExecutorFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Reads are served from an in-memory copy of the stored values; every write updates that copy at
 * once and queues the matching editor call on the executor. One editor is shared by all writes, so
 * a write without commit stays pending until any later commit, or until a clear drops it.
 */
public class AsyncPreferences {
	final private ThreadPoolExecutor executor = ExecutorFactory.createExecutor(1,59);
	private final SharedPreferences prefs;
	/**
	 * Volatile because clear swaps in a new editor from an executor task while commitNow may read
	 * the field on the caller's thread.
	 */
	private volatile SharedPreferences.Editor editor;
	/**
	 * Only the caller-side methods touch this map; the queued tasks work on the editor alone.
	 */
	private Map<String, Object> cache;
	/**
	 * Points at the most recently constructed instance; each constructor call overwrites it.
	 */
	public static AsyncPreferences instance;
	public AsyncPreferences(Context c, String name) {
		prefs = c.getSharedPreferences(name, Context.MODE_PRIVATE);
		cache = new HashMap<>();
		// Copies the values already stored so reads work before any write; a null result leaves
		// the map empty.
		Map<String, ?> existingData = prefs.getAll();
		if (existingData != null)
			for (Map.Entry<String, ?> entry : existingData.entrySet())
				cache.put(entry.getKey(), entry.getValue());
		editor = prefs.edit();
		instance = this;
	}
	private void logSave() {
		SaveTracker.onSave();
	}
	private void logKey(String key) {
		SaveTracker.onKeySaved(key);
	}
	public void putFloatLogged(String key, final float value, final boolean commit) {
		putFloat(key, value, commit);
		logKey(key);
	}
	/**
	 * The map is updated before the task is queued, so a getFloat right after this call returns
	 * the new value even if the task has not run yet.
	 */
	public void putFloat(final String key, final float value, final boolean commit) {
		cache.put(key, value);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				editor.putFloat(key, value);
				if (commit)
					editor.commit();
			}
		});
	}
	public void putLongLogged(String key, final long value, final boolean commit) {
		putLong(key, value, commit);
		logKey(key);
	}
	public void putLong(final String key, final long value, final boolean commit) {
		cache.put(key, value);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				editor.putLong(key, value);
				if (commit)
					editor.commit();
			}
		});
	}
	public void putIntLogged(String key, final int value, final boolean commit) {
		putInt(key, value, commit);
		logKey(key);
	}
	public void putInt(final String key, final int value, final boolean commit) {
		cache.put(key, value);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				editor.putInt(key, value);
				if (commit)
					editor.commit();
			}});
	}
	public void putStringLogged(String key, final String value, final boolean commit) {
		putString(key, value, commit);
		logKey(key);
	}
	public void putString(final String key, final String value, final boolean commit) {
		cache.put(key, value);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				editor.putString(key, value);
				if (commit)
					editor.commit();
			}
		});
	}
	public void clearLogged(final boolean commit) {
		clear(commit);
		logSave();
	}
	/**
	 * SharedPreferences applies clear() before any puts on the same editor at commit, so the clear
	 * goes on a new editor: writes still pending from before it are dropped, and values put after
	 * it, before the next commit, survive it.
	 */
	public void clear(final boolean commit) {
		cache.clear();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				editor = prefs.edit();
				editor.clear();
				if (commit)
					editor.commit();
			}
		});
	}
	public void removeLogged(String key, final boolean commit) {
		remove(key, commit);
		logKey(key);
	}
	public void remove(final String key, final boolean commit) {
		cache.remove(key);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				editor.remove(key);
				if (commit)
					editor.commit();
			}
		});
	}
	public void removeByPrefixLogged(String keyPrefix, final boolean commit) {
		removeByPrefix(keyPrefix, commit);
		logSave();
	}
	public void removeByPrefix(String keyPrefix, final boolean commit) {
		final ArrayList<String> keys = new ArrayList<>();
		// Keys are gathered first and removed in a second loop, since removing from the HashMap
		// while iterating its entry set would throw ConcurrentModificationException. The same list
		// is then handed to the task, so the map and the editor drop the same keys.
		for (Map.Entry<String, Object> entry : cache.entrySet()) {
			String key = entry.getKey();
			if (key.startsWith(keyPrefix))
				keys.add(key);
		}
		for (String key : keys)
			cache.remove(key);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				for (String key : keys)
					editor.remove(key);
				if (commit)
					editor.commit();
			}
		});
	}
	public void waitForPendingWrites() {
		try {
			// Polls every 500 ms until the executor reports as many completed tasks as it has been
			// given; an interruption is printed and ends the wait early.
			while (executor.getTaskCount() != executor.getCompletedTaskCount())
				Thread.sleep(500);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public Map<String, Object> getAll() {
		// Returns the live map itself, so changes a caller makes to it alter later reads but queue
		// nothing for the editor.
		return cache;
	}
	public boolean getBoolean(String key) {
		return getBooleanOr(key, false);
	}
    public boolean getBooleanOr(String key, boolean defValue) {
		Object o = cache.get(key);
		// Only a stored Boolean counts; any other type gives the default.
		if (o != null && (o instanceof Boolean)) 
			return ((Boolean)o).booleanValue();
		else
			return defValue;
	}
	public float getFloat(String key) {
		return getFloatOr(key, 0);
	}
	public float getFloatOr(String key, final float defValue) {
		Object o = cache.get(key);
		// Any Number is accepted, so an int stored as 3 reads back as 3.0f.
		if (o != null && (o instanceof Number)) 
			return ((Number)o).floatValue();
		else
			return defValue;
	}
	public long getLong(String key) {
		return getLongOr(key, 0);
	}
	public long getLongOr(String key, final long defValue) {
		Object o = cache.get(key);
		// Only a Long matches: after putInt("k", 5), getLong("k") returns the default 0.
		if (o != null && (o instanceof Long)) 
			return ((Long)o).longValue();
		else
			return defValue;
	}
	public int getInt(String key) {
		return getIntOr(key, 0);
	}
	public int getIntOr(String key, final int defValue) {
		Object o = cache.get(key);
		// Converts any Number with intValue, so a float 2.7f reads back as 2.
		if (o != null && (o instanceof Number)) 
			return ((Number)o).intValue();
		else
			return defValue;
	}
	public String getString(String key) {
		return getStringOr(key, null);
	}
	public String getStringOr(String key, final String defValue) {
		Object o = cache.get(key);
		// Any non-null value is turned into text, so a stored Boolean true reads as "true"; a
		// missing key gives defValue.
		if (o != null) 
			return o.toString();
		else
			return defValue;
	}
	public boolean contains(String key) {
		return cache.containsKey(key);
	}
	public void commitAsync() {
		// Queues the commit on the executor after the writes already handed to it, unlike
		// commitNow, which commits at once on the calling thread.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				commitNow();
			}});
	}
    public void commitNow() {
		editor.commit();
	}
	public void putBooleanLogged(String key, final boolean value, final boolean commit) {
		putBoolean(key, value, commit);
		logKey(key);
	}
	public void putBoolean(final String key, final boolean value, final boolean commit) {
		cache.put(key, value);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				editor.putBoolean(key, value);
				if (commit)
					editor.commit();
			}
		});
	}
}
