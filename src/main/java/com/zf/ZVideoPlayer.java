package com.zf;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

/**
 * Plays a movie from res/raw full screen in ZVideoActivity. Request code 0 makes
 * ZActivity.onActivityResult tell the engine when playback has finished.
 */
public class ZVideoPlayer {
	private final FragmentActivity activity;

	public ZVideoPlayer(FragmentActivity activity) {
		this.activity = activity;
	}

	public void play(String moviePath, boolean mute, boolean saveAspect) {
		final Intent intent = new Intent(activity, ZVideoActivity.class)
				.putExtra("moviePath", moviePath)
				.putExtra("mute", mute)
				.putExtra("saveAspect", saveAspect);
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.startActivityForResult(intent, 0);
			}
		});
	}
}
