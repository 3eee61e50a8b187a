package app.config;

import android.content.Context;

import com.ixvotix.core.ZAdContext;
import com.zf.AsyncPreferences;
import com.zf.modules.device.ZSystemInfo;
import com.zf3.threads.IThreadManager;
import com.zf3.threads.ThreadManager;

import services.ServiceLocator;

/**
 * Registers the services the game view reads while it is built: the device info, the key/value
 * store and the thread manager, and the ad context the ad providers read. What is already
 * registered is kept.
 */
public class AppInitializer {
	public static final String PREFERENCES_NAME = "CATS";

	public static void initializeSdks() {
		ServiceLocator locator = ServiceLocator.getInstance();
		Context context = locator.getContext();
		if (locator.getService(ZSystemInfo.class) == null)
			locator.register(ZSystemInfo.class, new ZSystemInfo());
		if (locator.getService(AsyncPreferences.class) == null)
			locator.register(AsyncPreferences.class, new AsyncPreferences(context, PREFERENCES_NAME));
		if (locator.getService(IThreadManager.class) == null)
			locator.register(IThreadManager.class, new ThreadManager());
		if (locator.getService(ZAdContext.class) == null)
			locator.register(ZAdContext.class, new ZAdContext(context));
	}
}
