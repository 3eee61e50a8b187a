/*
 * Turns Android memory pressure into warnings for native code identified by a long handle. Two
 * paths feed dispatchMemoryWarning: the system trim and low-memory callbacks, which arrive once
 * the constructor has registered the listener with the Context, and polled checkMemoryConsumption
 * calls, which grade native heap size against total device RAM. Warnings are posted to the game
 * thread and delivered through the native onMemoryWarning. invalidate() must be called when the
 * native side goes away; it zeroes the handle and unregisters the callbacks.
 */
package com.zf3.memory;

import services.ServiceLocator;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Debug;

import com.zf3.core.ZLog;
import com.zf3.threads.IThreadManager;

public class LowMemoryListener implements ComponentCallbacks2 {
	/**
	 * Severity codes passed to native code; LEVEL_UNKNOWN is sent for trim levels that
	 * levelForTrimLevel doesn't map.
	 */
	private static final int LEVEL_UNKNOWN = -1;
	private static final int LEVEL_NONE = 0;
	private static final int LEVEL_LOW = 1;
	private static final int LEVEL_MODERATE = 2;
	private static final int LEVEL_HIGH = 3;

	/**
	 * Volatile because invalidate() writes it while system callbacks and the game thread read it;
	 * 0 means the listener is dead.
	 */
	private volatile long handle;
	
	/**
	 * Bounds are strict: a ratio of exactly 0.25 gives LEVEL_NONE, 0.3 gives LEVEL_LOW, 0.45 gives
	 * LEVEL_MODERATE, and 0.5 still gives LEVEL_MODERATE.
	 */
	private int levelForRatio(double ratio) {
		if (ratio > 0.5) {
			return LEVEL_HIGH;
		} else if (ratio > 0.4) {
			return LEVEL_MODERATE;
		} else if (ratio > 0.25) {
			return LEVEL_LOW;
		} else {
			return LEVEL_NONE;
		}
	}
	
	private int levelForTrimLevel(int trimLevel) {
		  switch (trimLevel) {
	        case TRIM_MEMORY_COMPLETE: // Level 80
	                return LEVEL_HIGH;

	        case TRIM_MEMORY_MODERATE: // Level 60
	                return LEVEL_MODERATE;

	        case TRIM_MEMORY_BACKGROUND: // Level 40
	                return LEVEL_LOW;

	        case TRIM_MEMORY_UI_HIDDEN: // Level 20
	                return LEVEL_NONE;

	        case TRIM_MEMORY_RUNNING_CRITICAL: // Level 15
	                return LEVEL_HIGH;

	        case TRIM_MEMORY_RUNNING_LOW: // Level 10
	                return LEVEL_MODERATE;

	        case TRIM_MEMORY_RUNNING_MODERATE: // Level 5
	                return LEVEL_LOW;

	        default:
	        	return LEVEL_UNKNOWN;
		  }
	}
	
	/**
	 * Every failure returns 0, which levelForRatio maps to LEVEL_NONE, so a failed check sends no
	 * warning.
	 */
	private double memoryUsageRatio() {
		Activity activity = ServiceLocator.getInstance().getActivity();
		if (activity == null) {
			ZLog.warning("Memory", "Can't check memory status - game activity is absent.");
			return 0;
		}
		
		ActivityManager activityManager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager == null) {
			ZLog.warning("Memory", "Can't check memory status - `ActivityManager` is null.");
			return 0;
		}
		
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		
		long nativeMemory = Debug.getNativeHeapSize();
		long totalMemory = memoryInfo.totalMem;

		if (totalMemory == 0) {
			ZLog.warning("Memory", "Can't check memory status - total memory size can't be 0.");
			return 0;
		}
		
		// Only the native heap is counted, against the whole device RAM: a 1.5 GB heap on a 3 GB
		// device gives 0.5.
		return  nativeMemory / (double)totalMemory;
	}
	
	public LowMemoryListener(long handle) {
		this.handle = handle;
		
		ServiceLocator sl = ServiceLocator.getInstance();
		Context context = sl.getContext();
		if (context != null) {
			context.registerComponentCallbacks(this);
		} else {
			ZLog.warning("Memory", "Can't pass memory warnings - global context is absent.");
		}
	}
	
	/**
	 * A handle of 0 means invalidate() has run, so nothing is queued. The runnable reads handle
	 * again when it runs on the game thread and drops the warning if invalidate() ran meanwhile.
	 */
	private void dispatchMemoryWarning(final int level) {
		if (handle == 0) {
			ZLog.error("Memory", "Received a memory warning, but listener is already dead.");
			return;
		}
		
		ServiceLocator sl = ServiceLocator.getInstance();
		IThreadManager tm = sl.getService(IThreadManager.class);
		if (tm == null) {
			ZLog.warning("Memory", "Can't pass memory warning - thread manager is absent or dead.");
			return;
		}

		tm.runOnGameThread(new Runnable() {
			@Override
			public void run() {
				long current = handle;
				if (current != 0) {
					onMemoryWarning(current, level);
				}
			}
		});
	}
	
	public void checkMemoryConsumption() {
		double ratio = memoryUsageRatio();
		int level = levelForRatio(ratio);
		if (level != LEVEL_NONE) {
			dispatchMemoryWarning(level);
		}
	}
	
	public void invalidate() {
		handle = 0;
		
		ServiceLocator sl = ServiceLocator.getInstance();
		Context context = sl.getContext();
		if (context != null) {
			context.unregisterComponentCallbacks(this);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void onLowMemory() {
		// A low-memory callback is treated as the most severe trim level, which maps to
		// LEVEL_HIGH.
		onTrimMemory(TRIM_MEMORY_COMPLETE);
	}

	/**
	 * Every trim level is forwarded, even those mapped to LEVEL_NONE or LEVEL_UNKNOWN; only
	 * checkMemoryConsumption filters out LEVEL_NONE.
	 */
	@Override
	public void onTrimMemory(int level) {
		dispatchMemoryWarning(levelForTrimLevel(level));
	}
	
	private native void onMemoryWarning(long handle, int level);
}
