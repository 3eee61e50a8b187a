package com.zaldelix.cats.anrsupervisor;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Supervises an "Application Not Responding" situation and shutdowns the app
 * in case when it happens
 */
class ANRSupervisorRunnable implements Runnable
{
    static final String TAG = "anr-supervisor-runnable";

    private Handler mHandler;
    private int mCheckInterval;
    private int mTimeoutCheck;
    private boolean mStopRequested;
    /**
     * True until start submits the loop, so the first start submits it.
     */
    boolean mStopCompleted = true;

    public String mReport;
    public boolean mReportSent;

    public ANRSupervisorRunnable(Looper looper, int timeoutCheck, int checkInterval )
    {
        Log.d(TAG, "Installing ANR Suparvisor on " + looper + " timeout: " + timeoutCheck);

        mHandler = new Handler(looper);
        mTimeoutCheck = timeoutCheck;
        mCheckInterval = checkInterval;
    }

    /**
     * Gives a stop request 1 s for resume to cancel it. If it is still requested, it is taken and
     * the loop marked stopped in one step under this lock, which start holds while it chooses
     * between resume and a new run, and the InterruptedException ends the loop.
     */
    private void checkStopped() throws InterruptedException
    {
        if(!isStopRequested())
        {
            return;
        }

        Thread.sleep(1000);

        synchronized(this)
        {
            if(isStopRequested())
            {
                mStopRequested = false;
                mStopCompleted = true;
                throw new InterruptedException();
            }
        }
    }

    synchronized boolean isStopRequested()
    {
        return mStopRequested;
    }

    synchronized boolean isStopped()
    {
        return mStopCompleted;
    }

    synchronized void resume()
    {
        Log.d(TAG, "Resuming...");

        mStopRequested = false;
    }

    @Override
    public void run()
    {
        mStopCompleted = false;

        while(!Thread.interrupted())
        {
            try
            {
                Thread.sleep(mCheckInterval);

                ANRSupervisorCallback callback = new ANRSupervisorCallback();
                // The callback is posted while this monitor is held, so its notifyAll cannot run
                // until wait releases the monitor, and the wakeup is never lost.
                synchronized(callback)
                {
                    mHandler.post(callback);
                    callback.wait(mTimeoutCheck);

                    // wait can return early, so only the flag shows the main thread answered. A
                    // pending stop suppresses the kill.
                    if(!callback.isCalled() && !isStopRequested())
                    {
                        Log.w(TAG, "Thread " + mHandler.getLooper() + " DID NOT respond within " + mTimeoutCheck + " ms");

                        Log.e(TAG, "Killing process due to ANR");
                        android.os.Process.killProcess(android.os.Process.myPid());

                        Log.e(TAG, "Exiting the app");
                        // Fallback exit in case the process is still alive after killProcess.
                        System.exit(0);
                    }
                }

                checkStopped();
            }
            catch(InterruptedException e)
            {
                Log.d(TAG, "Interruption caught.");
                break;
            }
        }

        mStopCompleted = true;

        Log.d(TAG, "supervision stopped");
    }

    synchronized void stop()
    {
        Log.d(TAG, "Stopping...");
        mStopRequested = true;
    }
}
