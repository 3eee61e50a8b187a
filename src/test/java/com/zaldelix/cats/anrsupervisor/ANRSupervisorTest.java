/*
 * Tests the ANR supervisor the Application starts: a fresh supervisor is built for each test by
 * clearing the singleton and rerunning onCreate, and the shadowed killProcess records the pid it
 * was asked to kill. One test blocks the main thread and expects the process's own pid killed; the
 * other expects supervision to run only while an activity is started, with no kill.
 */
package com.zaldelix.cats.anrsupervisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Process;

import com.zf.GameLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ANRSupervisorTest.ShadowKilledProcess.class)
public class ANRSupervisorTest {
    /** Records the kill and ends the supervising thread there, before its System.exit. */
    @Implements(Process.class)
    public static class ShadowKilledProcess extends ShadowProcess {
        /**
         * -1 means no kill yet; volatile because the supervising thread writes it while other
         * threads read it.
         */
        static volatile int killedPid = -1;

        @Implementation
        protected static void killProcess(int pid) {
            killedPid = pid;
            throw new ThreadDeath();
        }
    }

    private ANRSupervisorRunnable runnable;

    /** A new supervisor each test, which the Application sets up as it does at start. */
    @Before
    public void startTheApplicationWithANewSupervisor() throws Exception {
        // Clearing the singleton by reflection lets getInstance build a new supervisor.
        Field instance = ANRSupervisor.class.getDeclaredField("uniqueInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ShadowKilledProcess.killedPid = -1;
        RuntimeEnvironment.getApplication().onCreate();
        runnable = ANRSupervisor.getInstance().mSupervisorRunnable;
    }

    @Test
    public void aBlockedMainThreadGetsTheProcessKilled() throws Exception {
        ANRSupervisorHelper helper = new ANRSupervisorHelper();
        helper.start();
        // Waits until supervision has started.
        GameLauncher.idleUntil(() -> !runnable.isStopped());

        // The blocking work is queued on the main looper and only runs at the idle below.
        helper.generateANROnMainThreadTEST();
        // Once the process is killed, the main thread's 60 s sleep is cut short.
        Thread mainThread = Thread.currentThread();
        // Polls up to 2000 times 10 ms, 20 s in all, then interrupts the main thread either way,
        // so the test never waits out the full sleep.
        new Thread(() -> {
            for (int i = 0; i < 2000 && ShadowKilledProcess.killedPid == -1; i++)
                LockSupport.parkNanos(10_000_000);
            mainThread.interrupt();
        }).start();
        // Runs the blocking work on this thread; it returns once interrupted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Process.myPid(), ShadowKilledProcess.killedPid);
    }

    @Test
    public void foregroundOnlySupervisionRunsWhileAnActivityIsStarted() throws Exception {
        // A started activity turns supervision on.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start();
        GameLauncher.idleUntil(() -> !runnable.isStopped());
        assertFalse(runnable.isStopped());

        // Stopping the only started activity must stop supervision.
        activity.stop();
        GameLauncher.idleUntil(runnable::isStopped);

        assertTrue(runnable.isStopped());
        assertEquals(-1, ShadowKilledProcess.killedPid);
    }
}
