/*
 * Hosts the game's OpenGL ES 2 surface and builds the Java services held in a ZJNIManager registry
 * keyed by the string constants below. The constructor configures EGL, registers the view with
 * ServiceLocator, and fills the registry and the listener lists. Its public methods mirror the
 * activity's pause, resume, focus, back, menu and result callbacks. Calls into native code go
 * through queueEvent, so they run on the GL thread, and native pause and resume depend on the
 * resumed and hasWindowFocus flags and the phone-call state. destroy and onPause block for a
 * bounded time until the GL thread has handled their queued work.
 */
package com.zf;

import app.config.AppInitializer;
import services.ServiceLocator;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.SensorEvent;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import ext.bridge.BillingBridge;

import com.zf.billing.BillingBase;
import com.zf.cloudstorage.CloudSaveManager;
import com.zf.cloudstorage.SaveManager;
import com.zf.cloudstorage.ZNativeCloudStorageDelegate;
import com.zf.font.ZFontGeneratorFactory;
import com.zf.modules.device.ZSystemInfo;
import com.zf.pushes.ZPushes;
import com.zf.pushes.ZPushesGCM;
import com.zf.pushes.ZPushesLocalScheduler;
import com.zf.socialgamingnetwork.GameNetwork;
import com.zf.socialgamingnetwork.ZFacebook;
import com.zf.socialgamingnetwork.ZGooglePlayServices;

import java.util.ArrayList;

public abstract class BaseGameSurfaceView extends GLSurfaceView implements CallStateListener {
	/**
	 * Entries are stored in jniManager and fetched from it by these exact strings, so a get must
	 * use the same constant as the put.
	 */
	public static final String SOUND_PLAYER = "soundPlayer";
	public static final String VIDEO_PLAYER = "videoPlayer";
	public static final String WEB_PLAYER = "webPlayer";
	public static final String ACTIVITIES = "activities";
	public static final String SAVE_MANAGER = "saveManager";
	public static final String ANALYTICS = "analytics";
	public static final String FONT_GENERATOR_FACTORY = "fontGeneratorFactory";
	public static final String GAME_NETWORK = "gameNetwork";
	public static final String BILLING = "billing";
	public static final String PUSH_MANAGER = "pushManager";
	public static final String PUSH_LOCAL_SCHEDULER = "pushLocalScheduler";
	public static final String REVIEW_REQUEST = "reviewRequest";
	public static final String YOUTUBE_SERVICE = "youtubeService";
	public static final String REWARDS = "rewards";
	public static final String FACEBOOK = "facebook";
	public static final String PUSHES_GCM = "pushesGCM";
	public static final String WIDGET_ACCESSOR = "widgetAccessor";
	public static final String EVENT_DISPATCHER = "eventDispatcher";
	public static final String KEYBOARD_MANAGER = "keyboardManager";
	public static final String MYGAMEZ = "mygamez";
	protected ZJNIManager jniManager;
	protected ZRenderer renderer;
	protected GameNetwork gameNetwork;
	protected BillingBase billingManager;
	protected FragmentActivity activity;
	protected RelativeLayout rootLayout;
	/**
	 * Receive zOnPause, zOnResume and zOnDestroy in insertion order: ZPushes, then Google Play
	 * services, then analytics.
	 */
	protected ArrayList<LifecycleListener> lifecycleListeners = new ArrayList<>();
	/**
	 * Asked in order, Google Play services before Facebook, until one reports the result as
	 * handled.
	 */
	protected ArrayList<ActivityResultListener> activityResultListeners = new ArrayList<>();
	private static boolean libLoaded;
	private PhoneCallListener phoneStateHandler;
	protected ZAnalytics analytics;
	protected ZFontGeneratorFactory fontGeneratorFactory;
	private final ZGooglePlayServices googlePlayServices;
	private final AsyncPreferences preferences;
	/**
	 * Records the last focus change; native resume waits for focus even while the view is resumed.
	 */
	private boolean hasWindowFocus = false;
	/**
	 * Starts true, so an onResume before any onPause queues no native resume; only onPause clears
	 * it.
	 */
	private boolean resumed = true;

	public static synchronized void loadNativeLibrary() {
		// Checked under the class lock, so System.loadLibrary runs once and later calls return
		// without loading again.
		if (!libLoaded) {
			System.loadLibrary("CATS");
			libLoaded = true;
		}
	}

	public void dispatchEvent(int eventId) {
		((ZEventDispatcher)jniManager.get(EVENT_DISPATCHER)).addEvent(eventId);
	}

	public void resumeRenderingIfActive() {
		// Skips the native resume while the view is paused, so a call that ends in the background
		// does not resume native code before onResume.
		if (resumed)
			resumeNative();
	}
	public void pauseRenderingIfActive() {
		if (resumed)
			pauseNative();
	}

	public void flushSaves() {
		SaveManager saveManager = (SaveManager)jniManager.get(SAVE_MANAGER);
		if (saveManager != null)
			saveManager.flush();
	}

	public ZJNIManager getJNIManager() {
		return jniManager;
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public BaseGameSurfaceView(FragmentActivity activity, RelativeLayout rootLayout) {
		super(activity);
		this.activity = activity;
		this.rootLayout = rootLayout;
		getHolder().setFormat(PixelFormat.OPAQUE);
		// A failure here is printed, and construction goes on without the preserved context.
		try {
			setPreserveEGLContextOnPause(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Requests an OpenGL ES 2 context with 8-bit red, green, blue and alpha, a 16-bit depth
		// buffer and an 8-bit stencil buffer.
		setEGLContextClientVersion(2);
		setEGLConfigChooser(8, 8, 8, 8, 16, 8);
		// The handler is installed for every thread in the process, not only the GL thread.
		Thread.setDefaultUncaughtExceptionHandler(new DeadThreadController());

		ServiceLocator.getInstance().setActivity(activity);
		ServiceLocator.getInstance().register(GLSurfaceView.class, this);
		ServiceLocator.getInstance().register(RelativeLayout.class, rootLayout);
		AppInitializer.initializeSdks();

		jniManager = new ZJNIManager();
		jniManager.put(EVENT_DISPATCHER, new ZEventDispatcher(activity));
		ZSoundPlayer soundPlayer = new ZSoundPlayer(activity.getAssets());
		phoneStateHandler = new PhoneCallListener(this, soundPlayer);
		// The phone listener is attached only when READ_PHONE_STATE is granted; without the
		// permission it receives no call-state changes.
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager tm = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
			tm.listen(phoneStateHandler, PhoneStateListener.LISTEN_CALL_STATE);
		}
		jniManager.put(SOUND_PLAYER, soundPlayer);
		jniManager.put(VIDEO_PLAYER, new ZVideoPlayer(activity));
		jniManager.put(ACTIVITIES, new ZActivities(activity));
		ZSystemInfo systemInfo = ServiceLocator.getInstance().getService(ZSystemInfo.class);
		preferences = ServiceLocator.getInstance().getService(AsyncPreferences.class);

		lifecycleListeners.add(new ZPushes());
		// This one object serves as game network, lifecycle listener and activity-result listener,
		// and it supplies the helper the cloud save manager is built with.
		googlePlayServices = new ZGooglePlayServices(activity, 1, this);
		gameNetwork = googlePlayServices;
		lifecycleListeners.add(googlePlayServices);
		activityResultListeners.add(googlePlayServices);
		CloudSaveManager saveManager = new CloudSaveManager(googlePlayServices.getServicesHelper(), this, new ZNativeCloudStorageDelegate());
		jniManager.put(SAVE_MANAGER, saveManager);
		ZFacebook facebook = new ZFacebook(activity, this);
		activityResultListeners.add(facebook);
		jniManager.put(FACEBOOK, facebook);

		analytics = new ZAnalytics(activity, systemInfo, preferences);
		jniManager.put(ANALYTICS, analytics);
		lifecycleListeners.add(analytics);
		fontGeneratorFactory = new ZFontGeneratorFactory();
		jniManager.put(FONT_GENERATOR_FACTORY, fontGeneratorFactory);
		if (gameNetwork != null)
			jniManager.put(GAME_NETWORK, gameNetwork);
		if (billingManager != null)
			jniManager.put(BILLING, new BillingBridge(billingManager));
		jniManager.put(REVIEW_REQUEST, new ZReviewRequest(activity, this));
		jniManager.put(PUSH_LOCAL_SCHEDULER, new ZPushesLocalScheduler(activity));
		jniManager.put(PUSHES_GCM, new ZPushesGCM(activity, this));
		jniManager.put(KEYBOARD_MANAGER, new ZKeyboardManager(activity, this, rootLayout));
	}

	public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
		for (ActivityResultListener listener : activityResultListeners) {
			if (listener.onActivityResult(requestCode, resultCode, data))
				break;
		}
	}
	public void handleBackPress() {
		queueEvent(new Runnable() {
			public void run() {
				// Runs on the GL thread; when native code does not consume the back press,
				// finishing the activity is posted to the UI thread.
				if (!renderer.nativeBackPressed())
					ServiceLocator.getInstance().getActivity().runOnUiThread(() -> activity.finish());
			}
		});
	}

	public AsyncPreferences getPreferences() {
		return preferences;
	}

	public void destroy() {
		// A one-element array serves both as a flag the anonymous Runnable can set and as the lock
		// it notifies.
		final boolean[] nativeDestroyFinished = new boolean[1]; 
		queueEvent(new Runnable() {
			@Override
			public void run() {
				synchronized (nativeDestroyFinished) {
					renderer.nativeOnDestroy();
					nativeDestroyFinished[0] = true;
					nativeDestroyFinished.notify();
				}
			}
		});
		// Stops call-state callbacks before the lifecycle listeners are torn down.
		TelephonyManager tm = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(phoneStateHandler, PhoneStateListener.LISTEN_NONE);

		for (LifecycleListener listener : lifecycleListeners)
			listener.zOnDestroy();

		synchronized (nativeDestroyFinished) { // wait for the native destroy on the GL thread, at most 3 seconds
			long deadline = System.currentTimeMillis() + 3000;
			// Rechecking the flag means a notify that fired before wait, or a spurious wakeup,
			// cannot stall the loop; an interruption is swallowed and waiting continues until the
			// deadline.
			while (!nativeDestroyFinished[0]) {
				try {
					long dt = deadline - System.currentTimeMillis();
					if (dt <= 0)
						break;
					nativeDestroyFinished.wait(dt);
				} catch (InterruptedException e) {}
			}
		}
		// Reached even when the native destroy has not finished within the 3 seconds.
		ServiceLocator.getInstance().release();

		
	}
	
	public void setDebugMenuEnabled(boolean enable) {
	}

	public void onMenuPressed() {
		queueEvent(new Runnable() {
			public void run() {
				renderer.nativeMenuPressed();
			}
		});
	}
	
	public void onNewIntent(Intent intent) {
	}
	
	public void onReady() {
	}
	
	public void dispatchSensorEvent(SensorEvent sensorEvent, int rotation) {
		renderer.onSensorChanged(sensorEvent, rotation);
	}
	
	/**
	 * Only analytics and Google Play services get start and stop calls; the other lifecycle
	 * listeners are not told.
	 */
	public void startServices() {
		analytics.onStart();
		googlePlayServices.onStart();
	}
	
	public void stopServices() {
		analytics.onStop();
		googlePlayServices.onStop();
	}

	public void pauseNative() {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				// The touch queue is cleared on the GL thread right after the native pause, in the
				// same event.
				renderer.nativeOnPause();
				renderer.clearTouchQueue();
			}});
	}
	
	@Override
	public WindowInsets onApplyWindowInsets(WindowInsets insets) {
		// Display cutouts are only available from API 28. Safe insets are passed as top, bottom,
		// left, right, and the insets are returned unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			DisplayCutout displayCutout = insets.getDisplayCutout();
			if (displayCutout != null) {
				renderer.nativeSurfaceViewDisplayCutoutApplied(
						displayCutout.getSafeInsetTop(),
						displayCutout.getSafeInsetBottom(),
						displayCutout.getSafeInsetLeft(),
						displayCutout.getSafeInsetRight());
			}
		}
		return insets;
	}

	public void onPause() {
		// A lost focus has already queued the pause through onWindowFocusChanged, so only the
		// focused, not-in-call case queues one here.
		if (resumed && !phoneStateHandler.getInCall() && hasWindowFocus)
			pauseNative();
		// Cleared before the listeners run, so a call that ends from here on cannot resume native
		// code through resumeRenderingIfActive.
		resumed = false;
		for (LifecycleListener listener : lifecycleListeners)
			listener.zOnPause();
		final boolean[] nativePauseFinished = new boolean[1];
		// Because the GL thread runs queued events in order, reaching this empty marker means the
		// pause queued above has run before super.onPause suspends the GL thread.
		queueEvent(new Runnable() {
			public void run() {
				synchronized (nativePauseFinished) {
					nativePauseFinished[0] = true;
					nativePauseFinished.notify();
				}
			}});
		// wait for the GL thread to reach this event, at most 1 second
		synchronized (nativePauseFinished) {
			long deadline = System.currentTimeMillis() + 1000;
			while (!nativePauseFinished[0]) {
				try {
					long dt = deadline - System.currentTimeMillis();
					if (dt <= 0)
						break;
					nativePauseFinished.wait(dt);
				} catch (InterruptedException e) {
				}
			}
		}
		super.onPause();
	}
	
	public void onResume() {
		// Listeners resume before super.onResume restarts the GL thread, and the native resume is
		// queued only after that.
		for (LifecycleListener listener : lifecycleListeners)
			listener.zOnResume();
		super.onResume();
		if (!resumed && !phoneStateHandler.getInCall() && hasWindowFocus)
			resumeNative();
		resumed = true;
	}
	
	public boolean onTouchEvent (MotionEvent event) {
		// The renderer's return value tells Android whether the touch was consumed.
		return renderer.onTouchEvent(event);
	}
	
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		hasWindowFocus = hasFocus;
		// Gaining focus while resumed queues a native resume, and losing it queues a pause. While
		// the view is paused, focus changes only update the flag for onResume.
		if (resumed && hasFocus)
			resumeNative();
		if (resumed && !hasWindowFocus)
			pauseNative();
	}

	/**
	 * A call pauses native code, and its end resumes it, only while the view is resumed and has
	 * focus, as onPause and onResume leave it to the call in that state.
	 */
	@Override
	public void onCallStarted() {
		if (hasWindowFocus)
			pauseRenderingIfActive();
	}

	@Override
	public void onCallFinished() {
		if (hasWindowFocus)
			resumeRenderingIfActive();
	}

	public void restoreState(Bundle savedInstanceState) {
		renderer.nativeRestoreState(savedInstanceState);
	}
	
	public void resumeNative() {
		queueEvent(new Runnable() {
			public void run() {
				renderer.nativeOnResume();
			}
		});
	}
	
	public void saveState(Bundle outState) {
		renderer.nativeSaveState(outState);
	}

	public void setIntentInterpreter(IntentInterpreter intentInterpreter) {
		// The lookup may give null, in which case the interpreter is not passed on.
		ZWidgetAccessor widgetAccessor = (ZWidgetAccessor)jniManager.get(WIDGET_ACCESSOR);
		if (widgetAccessor != null)
			widgetAccessor.setIntentInterpreter(intentInterpreter);
	}
	
	public void setRenderer(Renderer renderer) {
		((ZRenderer)renderer).assetManager = activity.getResources().getAssets();
		super.setRenderer(renderer);
	}

}
