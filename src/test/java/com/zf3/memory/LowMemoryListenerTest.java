/*
 * Shadows replace LowMemoryListener's onMemoryWarning with a recorder of "handle:level" strings
 * and Debug.getNativeHeapSize with a settable value. Total memory is fixed at 1000 bytes, so a
 * heap size of 300 means 30 percent. Warnings travel through the registered ThreadManager's game
 * thread, so warnings() queues a latch task and waits for it before reading the list. The second
 * test blocks that thread to check that invalidate suppresses a warning that is already queued.
 */
package com.zf3.memory;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.os.Debug;

import com.zf3.threads.IThreadManager;
import com.zf3.threads.ThreadManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import services.ServiceLocator;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LowMemoryListenerTest.ShadowListener.class, LowMemoryListenerTest.ShadowHeap.class})
public class LowMemoryListenerTest {
    @Implements(LowMemoryListener.class)
    public static class ShadowListener {
        /**
         * A copy-on-write list, because entries are added from the game thread and read from the
         * test thread.
         */
        static final List<String> warnings = new CopyOnWriteArrayList<>();

        @Implementation
        protected void onMemoryWarning(long handle, int level) {
            warnings.add(handle + ":" + level);
        }
    }

    @Implements(Debug.class)
    public static class ShadowHeap {
        /**
         * Not reset between tests; each test sets it before polling.
         */
        static long size;

        @Implementation
        protected static long getNativeHeapSize() {
            return size;
        }
    }

    private final ThreadManager threads = new ThreadManager();
    private Activity activity;

    @Before
    public void setUp() {
        ShadowListener.warnings.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ServiceLocator.getInstance().setActivity(activity);
        ServiceLocator.getInstance().register(IThreadManager.class, threads);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.totalMem = 1000;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memoryInfo);
    }

    /** The warnings the engine got once the game thread has run all that was queued. */
    private List<String> warnings() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Relies on the game thread running tasks in queue order, so once this latch task runs,
        // every earlier warning has been delivered.
        threads.runOnGameThread(done::countDown);
        // The five-second bound makes a stuck game thread fail the test instead of hanging it.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return ShadowListener.warnings;
    }

    @Test
    public void systemCallbacksAndPolledHeapReachTheEngine() throws Exception {
        LowMemoryListener listener = new LowMemoryListener(42);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        activity.onLowMemory();
        ShadowHeap.size = 300;
        listener.checkMemoryConsumption();

        // Expected levels: TRIM_MEMORY_RUNNING_LOW gives 2, onLowMemory gives 3, and a polled heap
        // of 300 out of 1000 gives 1.
        assertEquals(asList("42:2", "42:3", "42:1"), warnings());
    }

    @Test
    public void nothingBelowTheWarningLineNorAfterInvalidate() throws Exception {
        LowMemoryListener listener = new LowMemoryListener(7);
        ShadowHeap.size = 250;
        // A heap of 250 out of 1000 is expected to produce no warning, so the line sits above 25
        // percent and at or below 30 percent.
        listener.checkMemoryConsumption();

        CountDownLatch gate = new CountDownLatch(1);
        // Blocks the game thread so that the trim warning below stays queued until after
        // invalidate has run.
        threads.runOnGameThread(() -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        listener.invalidate();
        gate.countDown();
        // Comes after invalidate, so it checks that new system callbacks are dropped as well as
        // queued ones.
        activity.onLowMemory();

        assertEquals(emptyList(), warnings());
    }
}
