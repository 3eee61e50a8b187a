package com.zf3.threads;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import services.ServiceLocator;

/**
 * The thread manager registered in the ServiceLocator at the start: one game thread with its own
 * looper, the main looper, and the queue of the GLSurfaceView in the locator.
 */
public class ThreadManager implements IThreadManager {
    private final Handler gameHandler;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    public ThreadManager() {
        HandlerThread gameThread = new HandlerThread("GameThread");
        gameThread.start();
        gameHandler = new Handler(gameThread.getLooper());
    }

    @Override
    public void runOnGameThread(Runnable runnable) {
        gameHandler.post(runnable);
    }

    @Override
    public void runOnUIThread(Runnable runnable) {
        uiHandler.post(runnable);
    }

    @Override
    public void runOnGLThread(Runnable runnable) {
        GLSurfaceView view = ServiceLocator.getInstance().getService(GLSurfaceView.class);
        if (view != null)
            view.queueEvent(runnable);
    }
}
