/*
 * Answers file and asset queries by reading the app Context from ServiceLocator on every call, so
 * nothing is cached; without a Context the Context-based methods return false or null instead of
 * throwing.
 */
package com.zf3.io;

import services.ServiceLocator;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;

public class AndroidFileSystem {
	public boolean assetExists(String path) {
		Context context = ServiceLocator.getInstance().getContext();

		if (context == null) {
			return false;
		}

		AssetManager assets = context.getAssets();

		// An asset exists if it can be opened; the stream is closed at once, and any IOException,
		// such as a missing path, counts as absent.
		try {
			assets.open(path).close();
			return true;
		}
		catch (IOException e) {
			return false;
		}
	}

	public Object assetManager() {
		Context context = ServiceLocator.getInstance().getContext();
		return context == null ? null : context.getAssets();
	}

	public String cachesDirectory() {
		Context context = ServiceLocator.getInstance().getContext();
		return context == null ? null : context.getCacheDir().getAbsolutePath();
	}

	public boolean fileExists(String path) {
		return new File(path).exists();
	}

	public String filesDirectory() {
		Context context = ServiceLocator.getInstance().getContext();
		return context == null ? null : context.getFilesDir().getAbsolutePath();
	}
}
