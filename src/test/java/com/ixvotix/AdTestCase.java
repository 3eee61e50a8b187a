package com.ixvotix;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;

import com.ixvotix.core.ZAdContext;
import com.zf3.threads.IThreadManager;
import com.zf3.threads.ThreadManager;

import org.junit.After;
import org.junit.Before;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import services.ServiceLocator;

/**
 * What the start gives the ad classes (activity, thread manager, game view, ad context), and the
 * engine's side: the shadows of the natives write what they get into calls.
 */
public abstract class AdTestCase {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    public static final List<Object> handedOver = Collections.synchronizedList(new ArrayList<>());

    private final ThreadManager threads = new ThreadManager();
    protected Activity activity;
    private NetworkInfo network;

    @Before
    public void startGame() {
        calls.clear();
        handedOver.clear();
        activity = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        ServiceLocator locator = ServiceLocator.getInstance();
        locator.setActivity(activity);
        locator.register(IThreadManager.class, threads);
        // the engine's GL thread: its queue runs at once here
        locator.register(GLSurfaceView.class, new GLSurfaceView(activity) {
            @Override
            public void queueEvent(Runnable runnable) {
                runnable.run();
            }
        });
        locator.register(ZAdContext.class, new ZAdContext(activity));
    }

    @After
    public void endGame() {
        ServiceLocator.getInstance().release();
    }

    /** Runs the main looper's work, then waits until the game thread has run what it was given. */
    protected void drain() throws InterruptedException {
        shadowOf(getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        threads.runOnGameThread(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    protected void goOnline(boolean online) {
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        if (network == null)
            network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(online ? network : null);
    }
}
