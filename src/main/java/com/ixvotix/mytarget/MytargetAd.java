/*
 * Wraps an already loaded interstitial so the game can show it. show checks the connection and
 * validity, then calls the SDK on the UI thread. It returns true once that call is queued. An
 * inner listener passes the SDK's display, click and dismiss events to the base-class hooks. It
 * also remembers whether the video finished, so the dismiss can report a reward. The notify
 * methods are implemented in native code.
 */
package com.ixvotix.mytarget;

import android.opengl.GLSurfaceView;

import com.my.target.ads.InterstitialAd;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.core.interstitial.AndroidInterstitial;
import services.ServiceLocator;
import com.zf3.core.ZLog;
import com.zf3.threads.IThreadManager;

public class MytargetAd extends AndroidInterstitial {
    protected static final String TAG = "Mytarget";

    protected InterstitialAd m_handle;
    protected InterstitialAd.InterstitialAdListener m_listener;
    protected final ZAdContext m_zadContext;

    /**
     * Starts true and only invalidate clears it; nothing sets it back, so an invalidated ad is
     * refused by show from then on.
     */
    protected boolean m_isValid = true;

    /**
     * Installs this object's own listener on the handle, so from here on the SDK events for this
     * ad go to MytargetAdListenerImpl. The base class gets the GLSurfaceView registered in the
     * ServiceLocator.
     */
    public MytargetAd(ZAdContext context, InterstitialAd handle) {
        super(ServiceLocator.getInstance().getService(GLSurfaceView.class));

        m_handle = handle;
        m_listener = new MytargetAdListenerImpl();
        m_handle.setListener(m_listener);
        m_zadContext = context;
    }

    public void invalidate() {
        m_isValid = false;
    }

    public boolean isValid() {
        return m_isValid && m_listener != null;
    }

    /**
     * A true result means only that the show was scheduled; an exception thrown by the SDK later
     * is reported through onInterstitialShowError instead.
     */
    protected boolean show() {
        ZLog.taggedDebug(TAG, "Mytarget::show() called");

        if (!m_zadContext.hasInternetConnection()) {
            ZLog.taggedWarn(TAG, "Requested to show ad, but there is no internet connection.");
            return false;
        }
        if (!isValid()) {
            ZLog.taggedWarn(TAG, "Requested to show ad, but it is no longer valid.");
            return false;
        }

        ZLog.taggedDebug(TAG, "Showing requested ad.");

        // Looked up on each call rather than stored, so show depends on a thread manager being
        // registered at the time it runs.
        IThreadManager threadManager = ServiceLocator.getInstance().getService(IThreadManager.class);
        if (threadManager == null) {
            ZLog.taggedError(TAG, "Thread manager is unspecified.");
            return false;
        }

        threadManager.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // The catch must sit inside the Runnable because the exception is thrown on the UI
                // thread, after show has already returned true.
                try {
                    m_handle.show();
                } catch (Exception e) {
                    onInterstitialShowError();
                    e.printStackTrace();
                }
            }
        });

        return true;
    }

    @Override
    protected native void notifyInterstitialWillBeShown();

    @Override
    protected native void notifyInterstitialWasPressed();

    @Override
    protected native void notifyInterstitialWasClosed(boolean rewarded);

    @Override
    protected native void notifyInterstitialError();

    private class MytargetAdListenerImpl implements InterstitialAd.InterstitialAdListener {

        /**
         * Set when the video completes and never reset, so a dismiss that comes after a finished
         * video reports rewarded as true.
         */
        boolean shouldBeRewarded = false;

        /**
         * Loading is tracked by MytargetAdProvider's own listener, so load results are ignored
         * here.
         */
        @Override
        public void onLoad(InterstitialAd interstitialAd) {
        }

        @Override
        public void onNoAd(String s, InterstitialAd interstitialAd) {
        }

        @Override
        public void onClick(InterstitialAd interstitialAd) {
            ZLog.taggedDebug(TAG, "onClick");
            onInterstitialPressed();
        }

        @Override
        public void onDismiss(InterstitialAd interstitialAd) {
            ZLog.taggedDebug(TAG, "onDismiss");
            onInterstitialClosed(shouldBeRewarded);
        }

        @Override
        public void onDisplay(InterstitialAd interstitialAd) {
            ZLog.taggedDebug(TAG, "onDisplay");
            onInterstitialWillShow();
        }

        @Override
        public void onVideoCompleted(InterstitialAd interstitialAd) {
            ZLog.taggedDebug(TAG, "onVideoCompleted");
            shouldBeRewarded = true;
        }
    }
}
