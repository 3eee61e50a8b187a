/*
 * Loads one interstitial at a time and hands it to native code. request marks a request as active,
 * then creates and loads an InterstitialAd on the UI thread. That ad's listener ignores events
 * from any handle other than the current m_handle. A load wraps the handle in MytargetAd and
 * delivers it through notifyRequestSucceeded on the game thread. A no-ad answer is reported
 * through notifyRequestFailed on the game thread. cancel clears both the flag and the handle, so a
 * late answer is dropped.
 */
package com.ixvotix.mytarget;

import com.my.target.ads.InterstitialAd;
import com.ixvotix.core.ZAdContext;
import services.ServiceLocator;
import com.zf3.core.ZLog;
import com.zf3.threads.IThreadManager;

public class MytargetAdProvider {

    private static final String TAG = "Mytarget";

    private InterstitialAd m_handle;
    /**
     * True from request until a success, a failure or a cancel; it blocks overlapping requests and
     * any success that nobody is waiting for.
     */
    private boolean m_requestIsActive = false;

    /**
     * Instances come from create, which builds one only when a ZAdContext is registered.
     */
    protected MytargetAdProvider() {
    }

    /**
     * Creates instance of Mytarget provider, or returns null if no ZAdContext is registered.
     */
    public static MytargetAdProvider create() {
        ZAdContext context = ServiceLocator.getInstance().getService(ZAdContext.class);
        if (context != null) {
            return new MytargetAdProvider();
        }
        return null;
    }

    /**
     * Clears the active flag first, so a new request is possible even when the failure cannot be
     * delivered because no thread manager is set.
     */
    protected void onRequestFailed() {
        m_requestIsActive = false;
        IThreadManager threadManager = ServiceLocator.getInstance().getService(IThreadManager.class);
        if (threadManager == null) {
            ZLog.taggedError(TAG, "Thread manager is not set.");
            return;
        }
        threadManager.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                notifyRequestFailed();
            }
        });
    }

    protected void onRequestSucceeded() {
        if (!m_requestIsActive) {
            ZLog.taggedWarn(TAG, "Received successful response from Mytarget, but wasn't waiting for it.");
            return;
        }
        m_requestIsActive = false;
        // Reads m_handle while it still holds the loaded ad; onLoad nulls it only after this
        // method returns.
        final MytargetAd ad = new MytargetAd(ServiceLocator
                .getInstance().getService(ZAdContext.class), m_handle);

        IThreadManager threadManager = ServiceLocator.getInstance().getService(IThreadManager.class);
        if (threadManager == null) {
            ZLog.taggedError(TAG, "Thread manager is not set.");
            return;
        }
        threadManager.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If native code throws while taking the ad, the request is reported as failed
                    // instead.
                    notifyRequestSucceeded(ad);
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyRequestFailed();
                }
            }
        });

    }

    /**
     * Requests new ad.
     */
    public void request(final int slotId) {
        ZLog.taggedDebug(TAG, "MytargetAdProvider.request() called");
        if (m_requestIsActive) {
            ZLog.taggedWarn(TAG, "Tried to request new ad but it's already being requested.");
            return;
        }
        // Set before any work, so a second call that arrives before the UI-thread task runs is
        // rejected.
        m_requestIsActive = true;

        IThreadManager threadManager = ServiceLocator.getInstance().getService(IThreadManager.class);
        if (threadManager == null) {
            ZLog.taggedError(TAG, "Thread manager is no set.");
            // onRequestFailed also finds no thread manager, so here it only clears the flag and
            // logs again.
            onRequestFailed();
            return;
        }

        threadManager.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Every request creates a fresh InterstitialAd; replacing m_handle makes events
                // from any earlier handle fail the identity checks below.
                m_handle = new InterstitialAd(slotId, ServiceLocator.getInstance()
                        .getContext());
                m_handle.setListener(new InterstitialAd.InterstitialAdListener() {
                    @Override
                    public void onLoad(InterstitialAd interstitialAd) {
                        ZLog.taggedDebug(TAG, "InterstitialAdListener.onLoad");
                        // the answer of a cancelled or older request is dropped
                        if (interstitialAd != m_handle) return;
                        onRequestSucceeded();
                        // Cleared after the success path has wrapped the handle, so the provider
                        // no longer refers to an ad that MytargetAd now holds.
                        m_handle = null;
                    }

                    @Override
                    public void onNoAd(String reason, InterstitialAd interstitialAd) {
                        ZLog.taggedWarn(TAG, "InterstitialAdListener.onNoAd: " + reason);
                        if (interstitialAd != m_handle) return;
                        onRequestFailed();
                        m_handle = null;
                    }

                    @Override
                    public void onClick(InterstitialAd interstitialAd) {
                    }

                    @Override
                    public void onDismiss(InterstitialAd interstitialAd) {
                    }

                    @Override
                    public void onVideoCompleted(InterstitialAd interstitialAd) {
                    }

                    @Override
                    public void onDisplay(InterstitialAd interstitialAd) {
                    }
                });

                // The result comes back later through onLoad or onNoAd above.
                m_handle.load();
            }
        });
    }

    /**
     * Calls nothing on the handle; a later onLoad or onNoAd from it no longer matches m_handle and
     * is ignored.
     */
    public void cancel() {
        m_requestIsActive = false;
        m_handle = null;
    }

    /**
     * Both notifications are always called from a Runnable posted to the game thread.
     */
    protected native void notifyRequestSucceeded(MytargetAd ad);

    protected native void notifyRequestFailed();
}
