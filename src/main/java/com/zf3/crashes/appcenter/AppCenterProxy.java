/*
 * Bridges App Center crash reporting and native code. The constructor records the current proxy,
 * and initAppcenter does nothing unless isEnabled returns true. When enabled, it chains a default
 * uncaught-exception handler that has native code save its logs before the earlier handler runs.
 * It also installs a Crashes listener that waits for notifyLogsReady, attaches the native log text
 * as log.txt, and clears native logs after a report is sent. After starting the SDK it asks for
 * the minidump directory, and the answer triggers native crash-handler setup on the game thread;
 * the shared lock guards instance and minidumpDirectory across these threads.
 */
package com.zf3.crashes.appcenter;

import android.util.Log;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.crashes.CrashesListener;
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.microsoft.appcenter.crashes.model.ErrorReport;
import com.microsoft.appcenter.crashes.utils.ErrorLogHelper;
import com.microsoft.appcenter.utils.ShutdownHelper;
import com.microsoft.appcenter.utils.storage.FileManager;
import com.zf3.core.ZLog;
import com.zf3.threads.IThreadManager;

import services.ServiceLocator;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

public class AppCenterProxy {
    /**
     * Guards instance and minidumpDirectory, which are touched from the constructor, the crash
     * thread, SDK callbacks and minidumpPath.
     */
    private static final Object lock = new Object();
    /**
     * Target of every native call; it is null until a proxy is constructed, so each static path
     * checks it under lock first.
     */
    private static AppCenterProxy instance = null;
    private static String minidumpDirectory = null;
    /**
     * With a count of 1, a single notifyLogsReady call releases every waiting and later
     * getErrorAttachments call. Await has no timeout, so attachments wait until that call has
     * happened.
     */
    private static final CountDownLatch logsReadyLatch = new CountDownLatch(1);
    private static final String TAG = "AppCenter";
    //region initialization

    public AppCenterProxy() {
        ZLog.info(TAG, "init native part");

        synchronized (lock) {
            // A newly constructed proxy replaces any earlier one as the receiver of native calls.
            instance = this;
        }
    }

    private static void forwardUncaughtException(Thread.UncaughtExceptionHandler forwardTo, Thread thread,
                                                 Throwable throwable) {
        //Forward without changes
        synchronized (lock) {
            if (instance != null) {
                // Native logs are saved before forwarding, because the forwarded handler or the
                // shutdown may end the process.
                instance.saveLogs();
            }
        }

        // A missing previous handler leaves nothing to forward to, so the process is shut down
        // instead.
        if (forwardTo != null) {
            forwardTo.uncaughtException(thread, throwable);
        } else {
            ShutdownHelper.shutdown(10);
        }
    }

    public static void initAppcenter() {
        if (!AppCenterProxy.isEnabled()) {
            return;
        }

        // The previous handler is read before the new one is set, so the lambda chains to it
        // instead of to itself.
        final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> forwardUncaughtException(defaultUncaughtExceptionHandler, thread, throwable));

        Crashes.setListener(new CrashesListener() {
            @Override
            public void onSendingFailed(ErrorReport report, Exception e) {
                ZLog.exception(TAG, String.format("onSendingFailed %s", report), e);
            }

            @Override
            public void onBeforeSending(ErrorReport report) {
                ZLog.info(TAG, String.format("onBeforeSending %s", report));
            }

            @Override
            public boolean shouldProcess(ErrorReport report) {
                // Every report is processed, and because shouldAwaitUserConfirmation returns
                // false, it is sent without asking the user.
                return true;
            }

            @Override
            public void onSendingSucceeded(ErrorReport report) {
                ZLog.info(TAG, String.format("onSendingSucceeded %s", report));
                synchronized (lock) {
                    if (instance != null) {
                        // Native logs are cleared only once a report that may carry them has
                        // reached the server.
                        instance.cleanupLogs();
                    }
                }
            }

            @Override
            public boolean shouldAwaitUserConfirmation() {
                return false;
            }

            @Override
            public Iterable<ErrorAttachmentLog> getErrorAttachments(ErrorReport report) {
                try {
                    logsReadyLatch.await();
                } catch (InterruptedException ignore) {
                    ignore.printStackTrace();
                }
                synchronized (lock) {
                    if (instance != null) {
                        final String logsFromNativePart = instance.getLogMessages();
                        if (logsFromNativePart != null && !logsFromNativePart.isEmpty()) {
                            return Arrays.asList(
                                    ErrorAttachmentLog.attachmentWithText(logsFromNativePart, "log.txt")
                            );
                        }
                    }
                }
                ZLog.warning(TAG, String.format("getErrorAttachments %s: %s", report, "no logs attached"));
                // A null result means no attachment, which happens when no proxy exists or the
                // native log text is null or empty.
                return null;
            }
        });

        ZLog.info(TAG, "init appcenter sdk");

        AppCenter.setLogLevel(Log.INFO);
        // getActivity must already be non-null here, because its Application is what starts the
        // SDK.
        AppCenter.start(ServiceLocator.getInstance().getActivity().getApplication(), "",
                Analytics.class, Crashes.class);

        Crashes.setEnabled(true);

        // A local directory exists before the SDK answers, so minidumpPath returns a usable path
        // in the meantime.
        minidumpDirectory = ErrorLogHelper.getNewMinidumpDirectory().getAbsolutePath();
        FileManager.mkdir(minidumpDirectory);
        // The callback runs when the SDK delivers its directory, and it replaces the path stored
        // above.
        Crashes.getMinidumpDirectory().thenAccept(AppCenterProxy::onMinidumpDirectory);
    }

    private static void onMinidumpDirectory(String minidumpDirectoryFromSDK) {
        ZLog.info(TAG, String.format("getMinidumpDirectory %s", minidumpDirectoryFromSDK));
        synchronized (lock) {
            AppCenterProxy.minidumpDirectory = minidumpDirectoryFromSDK;
            // The path is stored even when it is null or missing on disk, but the native handler
            // is installed only if the directory exists and a proxy is present.
            if (minidumpDirectory != null && new File(minidumpDirectory).exists() && instance != null) {
                ServiceLocator.getInstance().getService(IThreadManager.class).runOnGameThread(
                        () -> setupNativeCrashHandler(minidumpDirectoryFromSDK)
                );
            }
        }
    }

    private static void setupNativeCrashHandler(String directory) {
        // This reads instance without the lock and relies on the non-null check made in
        // onMinidumpDirectory.
        instance.setupCrashHandler(directory);
    }

    //endregion

    //region public methods
    //##########################################################################
    //
    //                              PUBLIC METHODS
    //
    //##########################################################################

    public String minidumpPath() {
        synchronized (lock) {
            return minidumpDirectory;
        }
    }

    public void notifyLogsReady() {
        // Calls after the first have no further effect, because the latch stays at zero.
        logsReadyLatch.countDown();
    }

    public static boolean isEnabled() {
        return false;
    }

    public void setUserId(final String userId) {
        AppCenter.setUserId(userId);
        Crashes.getMinidumpDirectory();
    }

    //endregion

    //region JNI
    //##########################################################################
    //
    //                                   JNI
    //
    //##########################################################################

    private native void saveLogs();

    private native void cleanupLogs();

    private native String getLogMessages();

    private native void setupCrashHandler(String minidumpDirectory);

    //endregion
}
