package com.zf;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import services.ServiceLocator;

/**
 * Starts the manifest's launcher activity as the launcher does. Tests stop what they started, so
 * that the ANR watchdog the Application starts stops too; a destroy exits the process (see
 * ExitGuard).
 */
public final class GameLauncher {
    public static Intent launchIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** A fresh process (no main activity yet, nothing registered) started with the extras given. */
    public static ActivityController<ZActivity> launch(Intent extras) throws Exception {
        ZActivity.main = false;
        ServiceLocator.getInstance().release();
        return launchAgain(extras);
    }

    /** Starts the launcher activity once more, in the same process. */
    @SuppressWarnings("unchecked")
    public static ActivityController<ZActivity> launchAgain(Intent extras) throws Exception {
        Intent intent = launchIntent();
        if (extras != null)
            intent.putExtras(extras);
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        return (ActivityController<ZActivity>) Robolectric.buildActivity(type.asSubclass(ZActivity.class), intent).setup();
    }

    /** Idles the main looper until done (the loader thread posts the view's creation there). */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }

    /** Waits until what is queued on the view's GL thread so far has run. */
    public static void drainGlThread(BaseGameSurfaceView view) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        view.queueEvent(latch::countDown);
        latch.await(5, TimeUnit.SECONDS);
    }

    public static void stop(ActivityController<ZActivity> controller) {
        if (!controller.get().isDestroyed())
            controller.pause().stop();
    }
}
