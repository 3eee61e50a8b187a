package com.zf3.io;

import services.ServiceLocator;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;

public class AndroidFileSystem {
	/**
	 * An asset counts as present only when it opens without an IOException. Without a registered
	 * context the answer is always false.
	 */
	public boolean assetExists(String path) {
		Context activity = ServiceLocator.getInstance().getContext();

		if (activity == null) {
			return false;
		}

		AssetManager assets = activity.getAssets();

		try {
			assets.open(path).close();
			return true;
		}
		catch (IOException e) {
			return false;
		}
	}

	/**
	 * Typed as Object; null when no context is registered.
	 */
	public Object assetManager() {
		Context activity = ServiceLocator.getInstance().getContext();
		return activity == null ? null : activity.getAssets();
	}

	public String cachesDirectory() {
		Context activity = ServiceLocator.getInstance().getContext();
		return activity == null ? null : activity.getCacheDir().getAbsolutePath();
	}

	public boolean fileExists(String path) {
		return new File(path).exists();
	}

	public String filesDirectory() {
		Context activity = ServiceLocator.getInstance().getContext();
		return activity == null ? null : activity.getFilesDir().getAbsolutePath();
	}
}
