/*
 * Probe posted to the main looper: run sets the flag and wakes the worker waiting on this object.
 */
package com.zaldelix.cats.anrsupervisor;

class ANRSupervisorCallback implements Runnable
{
    private boolean mCalled;

    synchronized boolean isCalled()
    {
        return mCalled;
    }

    @Override
    public synchronized void run()
    {
        mCalled = true;
        notifyAll();
    }
}
