/*
 * Wraps an already loaded Mintegral interstitial-video handler as an AndroidInterstitial that the
 * game can show. The constructor installs an inner listener on the handler. That listener turns
 * SDK events (show, close, show failure, click) into the base class's interstitial callbacks.
 * show() checks connectivity and validity on the caller's thread, then hands the actual SDK show
 * call to the UI thread through IThreadManager. The notify methods are declared native, so their
 * bodies live outside Java.
 */
package com.ixvotix.mobvista;

import android.opengl.GLSurfaceView;

import com.mintegral.msdk.interstitialvideo.out.InterstitialVideoListener;
import com.mintegral.msdk.interstitialvideo.out.MTGInterstitialVideoHandler;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.core.interstitial.AndroidInterstitial;
import services.ServiceLocator;
import com.zf3.core.ZLog;
import com.zf3.threads.IThreadManager;

public class MobvistaInterstitialVideo extends AndroidInterstitial {
    protected final ZAdContext m_zadContext;
    protected String m_unitID;

    protected static final String TAG = "Mobvista";
    protected MobvistaVideoListenerImpl m_mobvistaVideoListener;
    protected MTGInterstitialVideoHandler m_mobvistaHandler;

    /**
     * Cleared only by invalidate(). Once false, isValid(), and so show(), reject this video even
     * if the handler is still ready.
     */
    protected boolean m_isValid = true;

    public MobvistaInterstitialVideo(ZAdContext zadContext, MTGInterstitialVideoHandler mobvistaHandler, String unitID) {
        super(ServiceLocator.getInstance().getService(GLSurfaceView.class));
        m_mobvistaHandler = mobvistaHandler;
        m_mobvistaVideoListener = new MobvistaVideoListenerImpl();
        m_mobvistaHandler.setRewardVideoListener(m_mobvistaVideoListener);
        m_unitID = unitID;
        m_zadContext = zadContext;
    }

    public void invalidate() {
        m_isValid = false;
    }

    /**
     * True only when the video is not invalidated, the handler exists and the SDK reports it
     * ready. For example, an invalidated video returns false without asking the handler.
     */
    public boolean isValid() {
        if (!m_isValid || m_mobvistaHandler == null)
            return false;
        return m_mobvistaHandler.isReady();
    }

    /**
     * Returns true once the show is queued on the UI thread, not when the ad appears. An exception
     * inside the SDK call is reported later through onInterstitialShowError().
     */
    protected boolean show() {
        ZLog.d(TAG, "Mobvista::show() called");
        if (!m_zadContext.hasInternetConnection()) {
            ZLog.w(TAG, "Tried to show video [id=" + m_unitID + "], but there is no internet connection.");
            return false;
        }
        if (!isValid()) {
            ZLog.w(TAG, "Tried to show video [id=" + m_unitID + "], but it is no longer valid.");
            return false;
        }
        ZLog.taggedDebug(TAG, "Showing video [id=" + m_unitID + "]...");

        IThreadManager threadManager = ServiceLocator.getInstance().getService(IThreadManager.class);
        if (threadManager == null) {
            ZLog.e(TAG, "Thread manager is unspecified.");
            return false;
        }
        threadManager.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    m_mobvistaHandler.show();
                    // Reached only if the SDK show call did not throw. onAdShow below also calls
                    // onInterstitialWillShow, so that callback can arrive twice for one show.
                    onInterstitialWillShow();
                } catch (Exception ex) {
                    onInterstitialShowError();
                    ex.printStackTrace();
                }
            }
        });
        return true;
    }

    @Override
    protected native void notifyInterstitialError();

    @Override
    protected native void notifyInterstitialWasClosed(boolean expectReward);

    @Override
    protected native void notifyInterstitialWasPressed();

    @Override
    protected native void notifyInterstitialWillBeShown();

    private class MobvistaVideoListenerImpl implements InterstitialVideoListener {

        @Override
        public void onLoadSuccess(String s) {
        }

        @Override
        public void onVideoLoadSuccess(String s) {
        }

        @Override
        public void onVideoLoadFail(String s) {
        }

        @Override
        public void onAdShow() {
            ZLog.d(TAG, "onAdShow");
            onInterstitialWillShow();
        }


        @Override
        public void onAdClose(boolean isCompleteView) {
            ZLog.d(TAG, "onAdCose");
            // The SDK's isCompleteView flag is passed unchanged as the close callback's argument.
            onInterstitialClosed(isCompleteView);
        }

        @Override
        public void onShowFail(String s) {
            ZLog.d(TAG, "onShowFail");
            onInterstitialShowError();
        }

        @Override
        public void onVideoAdClicked(String s) {
            ZLog.d(TAG, "onVideoAdClicked");
            onInterstitialPressed();
        }

        @Override
        public void onVideoComplete(String s) {
            ZLog.d(TAG, "onVideoComplete");
        }

        @Override
        public void onEndcardShow(String s) {
            ZLog.d(TAG, "onEndcardShow");
        }
    }
}
