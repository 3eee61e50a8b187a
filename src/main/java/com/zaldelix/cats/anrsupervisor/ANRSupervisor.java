/*
 * Keeps one process-wide supervisor that runs an ANRSupervisorRunnable on a single background
 * thread to watch the main looper. It probes every 300 ms and allows 4500 ms for each probe. start
 * submits the runnable when its loop has fully stopped, and otherwise cancels a pending stop
 * through resume. stop only requests the stop. superviseForegroundOnly drives both calls from the
 * count of started activities.
 */
package com.zaldelix.cats.anrsupervisor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ANRSupervisor
{
    /**
     * Milliseconds the worker waits for the main looper to run one posted probe before it kills
     * the process.
     */
    static final int TIMEOUT_CHECK_DURATION = 4500;
    /**
     * Milliseconds the worker sleeps before each probe, so one cycle lasts 300 ms plus the probe's
     * wait.
     */
    static final int CHECK_INTERVAL = 300;
    static final String TAG = "anr-supervisor";

    private static ANRSupervisor uniqueInstance;
    public final ANRSupervisorRunnable mSupervisorRunnable;
    private boolean initialised = false;
    private boolean mLifecycleAttached = false;
    /**
     * Activities started and not yet stopped; going from 0 to 1 starts supervision and reaching 0
     * stops it.
     */
    private int mStartedActivities = 0;

    private ExecutorService mExecutor;

    private ANRSupervisor()
    {
        mExecutor = Executors.newSingleThreadExecutor();
        mSupervisorRunnable = new ANRSupervisorRunnable(Looper.getMainLooper(), TIMEOUT_CHECK_DURATION, CHECK_INTERVAL );
        Log.d(TAG, "ANR Supervisor created :).");
    }

    // Lazy Initialization (If required then only)
    public static synchronized ANRSupervisor getInstance()
    {
        if (uniqueInstance == null)
        {
            uniqueInstance = new ANRSupervisor();
        }
        return uniqueInstance;
    }

    /**
     * Blocks the main thread for 60 s, far past the 4500 ms probe timeout, so a running supervisor
     * finds its probe unanswered and ends the process.
     */
    synchronized public void generateANROnMainThreadTEST()
    {
        new Handler(Looper.getMainLooper()).post
        (
            new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Sleeping for 60 seconds");
                    try {
                        // This is a synchronization test to exclusively test ANR
                        Thread.sleep(60000);
                        Log.d(TAG, "Finished sleeping");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        );
        Log.d(TAG, "End of generateANROnMainThreadTEST");
    }

    synchronized public void start()
    {
        // Holding the runnable's lock makes the stopped-or-running check and the action that
        // follows atomic against checkStopped, which ends the loop under the same lock. For
        // example, stop followed by start within the 1 s grace period finds the loop not stopped,
        // and resume clears the request so the same loop keeps going.
        synchronized (mSupervisorRunnable)
        {
            Log.d(TAG, "Starting Supervisor");

            if(mSupervisorRunnable.isStopped())
            {
                Log.d(TAG, "Supervisor runnable is stopped, let's execute");

                // The loop has fully exited, so a fresh run is submitted. It counts as running
                // from here, so a start before the executor begins it resumes it instead.
                mSupervisorRunnable.mStopCompleted = false;
                mExecutor.execute(mSupervisorRunnable);
            }
            else
            {
                Log.d(TAG, "Supervisor runnable is not stopped, let's resume");

                mSupervisorRunnable.resume();
            }

        }
    }

    synchronized public void stop()
    {
        mSupervisorRunnable.stop();
    }

    /**
     * Registers the callbacks at most once, since a second registration would count each activity
     * twice.
     */
    synchronized public void superviseForegroundOnly(final Application application)
    {
        if(mLifecycleAttached)
        {
            return;
        }

        mLifecycleAttached = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
        {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState)
            {

            }

            @Override
            public void onActivityStarted(Activity activity)
            {
                mStartedActivities += 1;

                if(mStartedActivities == 1)
                {
                    start();
                }
            }

            @Override
            public void onActivityResumed(Activity activity)
            {

            }

            @Override
            public void onActivityPaused(Activity activity)
            {

            }

            @Override
            public void onActivityStopped(Activity activity)
            {
                mStartedActivities -= 1;

                // Clamped at 0 so an extra stop event cannot leave the count negative and delay
                // the next start.
                if(mStartedActivities <= 0)
                {
                    mStartedActivities = 0;
                    stop();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState)
            {

            }

            @Override
            public void onActivityDestroyed(Activity activity)
            {

            }
        });
    }
}
