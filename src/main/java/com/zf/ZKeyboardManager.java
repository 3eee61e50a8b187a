package com.zf;

import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

/**
 * The engine's keyboard helper, over the game view and the layout that holds it.
 */
public class ZKeyboardManager {
	protected final FragmentActivity activity;
	protected final BaseGameSurfaceView view;
	protected final RelativeLayout rootLayout;

	public ZKeyboardManager(FragmentActivity activity, BaseGameSurfaceView view, RelativeLayout rootLayout) {
		this.activity = activity;
		this.view = view;
		this.rootLayout = rootLayout;
	}
}
