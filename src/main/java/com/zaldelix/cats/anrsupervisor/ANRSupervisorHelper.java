/*
 * Forwards start, stop and the test ANR call to the shared ANRSupervisor, which is created on
 * first use.
 */
package com.zaldelix.cats.anrsupervisor;

public class ANRSupervisorHelper
{
    void start()
    {
        ANRSupervisor.getInstance().start();
    }

    void stop()
    {
        ANRSupervisor.getInstance().stop();
    }

    void generateANROnMainThreadTEST()
    {
        ANRSupervisor.getInstance().generateANROnMainThreadTEST();
    }
}
