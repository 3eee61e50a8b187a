/*
 * Finishes startup on the UI thread once the native library is loaded. It builds the game view
 * into the layout held by LoaderTask, installs that layout, keeps the screen on, registers
 * services and then replays the lifecycle calls ZActivity queued. The steps run in order, and the
 * queue is replayed only after all of them succeed.
 */
package com.zf;

import services.ServiceLocator;
import services.ServiceModule;

import android.view.Window;
import android.view.WindowManager;

import com.zf3.core.ZLog;
import com.zf3.core.events.GameActivityOnCreateCalled;

class ViewCreator implements Runnable {
    final LoaderTask loaderTask;

    ViewCreator(LoaderTask task) {
        loaderTask = task;
    }

    public void run() {
        // The load ran on another thread, so the activity may already be closing by the time this
        // runs; view creation is then skipped.
        if (loaderTask.activity.isFinishing() || loaderTask.activity.isDestroyed()) {
            ZLog.warn("ZActivity", "Activity finishing/destroyed, skipping view creation");
            return;
        }

        try {
            loaderTask.activity.view = loaderTask.activity.createView(loaderTask.layout);
            loaderTask.activity.setUpIntentInterpreter();
            loaderTask.layout.addView(loaderTask.activity.view);
            loaderTask.activity.handlePushIntent(loaderTask.activity.getIntent());
            loaderTask.activity.setContentView(loaderTask.layout);

            Window window = loaderTask.activity.getWindow();
            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            loaderTask.activity.setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

            ServiceLocator.getInstance().register(new ServiceModule());
            ServiceLocator.getInstance().getEventBus().post(new GameActivityOnCreateCalled());

            synchronized (loaderTask.activity.pendingLifecycleEvents) {
                // The flag is set before the replay, so later lifecycle calls run at once instead
                // of joining a list that is about to be cleared.
                loaderTask.activity.viewInitialized = true;

                for (Runnable task : loaderTask.activity.pendingLifecycleEvents) {
                    task.run();
                }

                // Clearing the list stops replayed calls from running a second time. If any step
                // above throws, the flag stays false and later calls keep being queued.
                loaderTask.activity.pendingLifecycleEvents.clear();
            }
        } catch (Exception e) {
            ZLog.error("ZActivity", "Error creating game view: " + e.getMessage(), e);
        }
    }
}
