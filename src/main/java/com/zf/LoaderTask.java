/*
 * Runs on the thread started by ZActivity.onCreate: it loads the native library, then posts either
 * ViewCreator or FailureDialogRunnable to the UI thread.
 */
package com.zf;

import android.widget.RelativeLayout;

import com.zf3.core.ZLog;

class LoaderTask implements Runnable {
    final ZActivity activity;
    final RelativeLayout layout;

    LoaderTask(ZActivity activity, RelativeLayout layout) {
        this.activity = activity;
        this.layout = layout;
    }

    public void run() {
        try {
            BaseGameSurfaceView.loadNativeLibrary();
            activity.runOnUiThread(new ViewCreator(this));
        } catch (Exception | UnsatisfiedLinkError e) {
            ZLog.error("ZActivity", "Error loading native library: " + e.getMessage(), e);
            activity.runOnUiThread(new FailureDialogRunnable(this));
        }
    }
}
