package com.zf.pushes;

import androidx.fragment.app.FragmentActivity;

/**
 * The engine's scheduler of local notifications for the given activity.
 */
public class ZPushesLocalScheduler {
	public ZPushesLocalScheduler(FragmentActivity activity) {
	}
}
