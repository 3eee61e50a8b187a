/*
 * Pause, resume and destroy hooks for objects that follow the host's lifecycle.
 */
package com.zf;

public interface LifecycleListener {
	public void zOnPause();
	public void zOnResume();
	public void zOnDestroy();
}
