/*
 * Defines the base for interstitial ad sources: subclasses implement cache, isReady, show and
 * cleanup, and report lifecycle events through the protected on* methods. Each of those wraps its
 * private native counterpart in a lambda and hands it to sendCallback. sendCallback queues it on
 * the game thread through the IThreadManager service, so native code receives these events on that
 * thread and not on the caller's.
 */
package com.ixvotix.core.adsource;

import services.ServiceLocator;

import com.zf3.core.ZLog;
import com.zf3.threads.IThreadManager;

public abstract class AndroidAbstractInterstitialAdSource {

    private static final String TAG = "AndroidAdSource";

    public abstract void cache();

    public abstract boolean isReady();

    public abstract void show();
    
    public abstract void cleanup();
    
    // Callbacks
    protected void onLoaded(final Object source) {
        // The lambda captures source now, and the native call happens later, when the game thread
        // runs the queued task.
        sendCallback(() -> onLoadedNative(source));
    }

    /**
     * Queues the callback on the game thread. If no IThreadManager service is registered, the event is
     * dropped after a warning and never run inline.
     */
    private void sendCallback(Runnable callback) {
        IThreadManager threadManager = ServiceLocator.getInstance().getService(IThreadManager.class);
        if (threadManager == null) {
            ZLog.warning(TAG, "Thread manager is absent! Can't send callbacks.");
            return;
        }

        threadManager.runOnGameThread(callback);
    }

    protected void onLoadFailed(final String msg) {
        sendCallback(() -> onLoadFailedNative(msg));
    }

    protected void onError(final String msg, final Object source) {
        sendCallback(() -> onErrorNative(msg, source));
    }

    protected void onWasClosed(final boolean resume, final Object source) {
        sendCallback(() -> onWasClosedNative(resume, source));
    }

    protected void onWasPressed(final Object source) {
        sendCallback(() -> onWasPressedNative(source));
    }

    protected void onWillBeShown(final Object source) {
        sendCallback(() -> onWillBeShownNative(source));
    }

    protected void onRewarded(final Object context, final Object launchingAd) {
        sendCallback(() -> onRewardedNative(context, launchingAd));
    }

    /**
     * These are private, so the protected wrappers above are the only route to native code.
     */
    private native void onLoadedNative(Object source);
    private native void onLoadFailedNative(String error);
    private native void onErrorNative(String msg, Object source);
    private native void onWasClosedNative(boolean resume, Object source);
    private native void onWasPressedNative(Object source);
    private native void onWillBeShownNative(Object source);
    private native void onRewardedNative(Object context, Object launchingAd);
}
