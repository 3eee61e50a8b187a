package com.zf3.threads;

/**
 * Runs work on the program's three threads: the game thread, the Android UI thread and the GL
 * thread of the game view.
 */
public interface IThreadManager {
    void runOnGameThread(Runnable runnable);

    void runOnUIThread(Runnable runnable);

    void runOnGLThread(Runnable runnable);
}
