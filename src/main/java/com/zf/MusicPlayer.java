package com.zf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one music track from an asset file descriptor, a given number of times or endlessly.
 * The volume of the current track is kept statically, so it can be read without a player.
 */
public class MusicPlayer implements MediaPlayer.OnCompletionListener {
	private static volatile float volume = 1.0f;
	private final MediaPlayer player = new MediaPlayer();
	private int playsLeft = 1;

	public MusicPlayer(String path, AssetFileDescriptor fd) throws IOException {
		try {
			player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		} finally {
			fd.close();
		}
		player.setOnCompletionListener(this);
		player.prepare();
		volume = 1.0f;
	}

	public static float getVolume() {
		return volume;
	}

	/** Integer.MAX_VALUE loops endlessly. */
	public void setLoopCount(int count) {
		playsLeft = count;
		player.setLooping(count == Integer.MAX_VALUE);
	}

	public void setVolume(float vol) {
		volume = vol;
		player.setVolume(vol, vol);
	}

	public void start() {
		player.start();
	}

	public void pause() {
		if (player.isPlaying())
			player.pause();
	}

	public void stop() {
		player.stop();
	}

	public void release() {
		player.release();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (--playsLeft > 0) {
			player.seekTo(0);
			player.start();
		}
	}
}
