package com.zf;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import services.ServiceLocator;

/**
 * Starts the manifest's launcher activity as the launcher does, and waits until its game view is
 * up. Tests stop it afterwards (the ANR watchdog the Application starts would kill the JVM while
 * the paused main looper does not answer), and never destroy it (ZActivity.onDestroy exits).
 */
public final class GameLauncher {
    public static ActivityController<ZActivity> launch(Intent extras) throws Exception {
        ZActivity.main = false;
        ServiceLocator.getInstance().release();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (extras != null)
            intent.putExtras(extras);
        Class<? extends ZActivity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(ZActivity.class);
        @SuppressWarnings("unchecked")
        ActivityController<ZActivity> controller = (ActivityController<ZActivity>) Robolectric.buildActivity(type, intent);
        return controller.setup();
    }

    /** Idles the main looper until the loader thread has had the view built, or the time is up. */
    public static boolean idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }

    /** Waits until everything queued on the view's GL thread so far has run. */
    public static void drainGlThread(BaseGameSurfaceView view) throws InterruptedException {
        final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        view.queueEvent(latch::countDown);
        latch.await(5, java.util.concurrent.TimeUnit.SECONDS);
    }

    public static void stop(ActivityController<ZActivity> controller) {
        if (!controller.get().isFinishing())
            controller.pause().stop();
    }
}
