/*
 * Represents one interstitial that SupersonicInterstitialProvider has obtained and passes to
 * native code. show checks for internet, validity and a thread manager, then asks the shared
 * SupersonicInterstitialWrapper to show the ad on the UI thread. The inner listener turns wrapper
 * show events into the inherited interstitial hooks.
 */
package com.ixvotix.supersonic.interstitial;

import android.opengl.GLSurfaceView;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.core.interstitial.AndroidInterstitial;
import com.ixvotix.supersonic.SupersonicInterstitialWrapper;
import com.ixvotix.supersonic.SupersonicShowListener;
import com.zf3.core.ZLog;
import com.zf3.threads.IThreadManager;

import services.ServiceLocator;

public class SupersonicInterstitial  extends AndroidInterstitial {
    private static final String TAG = "SupersonicInterstitial";

    private final ZAdContext m_zadContext;
    /**
     * invalidate clears this for good; isValid also needs the wrapper to report ready.
     */
    private boolean m_isValid = true;

    private final SupersonicInternalListener m_listener = new SupersonicInternalListener();

    SupersonicInterstitial(ZAdContext zadContext) {
        // The superclass is built with the GLSurfaceView registered in ServiceLocator.
        super(ServiceLocator.getInstance().getService(GLSurfaceView.class));
        m_zadContext = zadContext;
    }

    public void invalidate() {
        m_isValid = false;
    }

    public boolean isValid() {
        return m_isValid && SupersonicInterstitialWrapper.getInstance().isReady();
    }

    @Override
    protected native void notifyInterstitialError();

    @Override
    protected native void notifyInterstitialWasClosed(boolean canBeIncented);

    @Override
    protected native void notifyInterstitialWasPressed();

    @Override
    protected native void notifyInterstitialWillBeShown();

    /**
     * A true result means the show was queued on the UI thread, not that the ad appeared; each
     * false return logs its reason.
     */
    protected boolean show() {
        if (!m_zadContext.hasInternetConnection())
        {
            ZLog.warn(TAG,"Tried to show interstitial, but there is no internet connection.");
            return false;
        }

        if (!isValid()) {
            ZLog.warn(TAG,"Tried to show interstitial, but it is no longer valid.");
            return false;
        }

        IThreadManager threadManager = ServiceLocator.getInstance().getService(IThreadManager.class);
        if (threadManager == null) {
            ZLog.error(TAG,"Thread manager is not set.");
            return false;
        }

        ZLog.debug(TAG,"Showing interstitial...");

        threadManager.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SupersonicInterstitialWrapper.getInstance().showInterstitial(m_listener);

                    // Runs as soon as showInterstitial returns, before any started event, which
                    // the listener ignores. An exception from either call is reported as a show
                    // error.
                    onInterstitialWillShow();
                } catch (Exception e) {
                    onInterstitialShowError();
                    e.printStackTrace();
                }
            }
        });
        return true;
    }

    /**
     * Started is ignored. An error maps to a show error, a click to pressed, and an end to closed
     * with canBeIncented true.
     */
    private class SupersonicInternalListener implements SupersonicShowListener {
        @Override
        public void onInterstitialError(IronSourceError error) {
            onInterstitialShowError();
        }

        @Override
        public void onInterstitialStarted() { }

        @Override
        public void onInterstitialEnded() {
            onInterstitialClosed(true);
        }

        @Override
        public void onInterstitialClicked() {
            onInterstitialPressed();
        }
    }
}
