/*
 * Turns an uncaught thread exception into a recovery call by matching the thrown exception's stack
 * frames against registered keys. Callers register a key and handler with register; when this
 * class is installed as a thread's uncaught-exception handler, each frame's class and method names
 * are tested against the keys by substring.
 */
package com.zf;

import com.zf3.core.ZLog;

import java.util.Map;
import java.util.TreeMap;

public class DeadThreadController implements Thread.UncaughtExceptionHandler {
	
	public interface RecoveryHandler {
		void recover();
	}
	
	public Map<String, RecoveryHandler> handlers = new TreeMap<String, RecoveryHandler>();
	
	public void register(String source, RecoveryHandler handler) {
		handlers.put(source, handler);
	}
	
	static final String TAG = "ZDeadThreadController";

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		ZLog.debug(TAG, "Thread " +thread.getName() + " died, exception was: ");
		ex.printStackTrace();
		
		ZLog.debug(TAG, "Trying to handling exception");
		
		// Frames are scanned from the throw site outward, and keys are tried in TreeMap sorted
		// order. The first match runs its single handler. If nothing matches, the exception is
		// only logged.
		final StackTraceElement[] stack  = ex.getStackTrace();
		for(StackTraceElement el : stack ) {
			for(String s : handlers.keySet()) {
				if( el.getClassName().contains(s) || el.getMethodName().contains(s) ) {
					ZLog.debug(TAG, "Handle found! I hope, we will not die!");
					handlers.get(s).recover();
					return;
				}
			}
		}
	}


}
