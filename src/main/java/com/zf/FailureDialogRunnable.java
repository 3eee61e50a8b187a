/*
 * Shows the activity's load-failure dialog; LoaderTask posts it to the UI thread after a failed
 * native load.
 */
package com.zf;

class FailureDialogRunnable implements Runnable {
    final LoaderTask loaderTask;

    FailureDialogRunnable(LoaderTask task) {
        loaderTask = task;
    }

    public void run() {
        loaderTask.activity.showLoadFailureDialog();
    }
}
