/*
 * Wraps one loaded Mintegral reward-video handler as an interstitial that checks connectivity and
 * readiness, then plays the video on the UI thread. The constructor installs an inner listener on
 * the handler, so SDK callbacks for showing, closing, failure and clicks flow into the inherited
 * onInterstitial* methods. The four native notify* overrides are implemented in native code
 * reached through JNI. show() relies on ZAdContext and on an IThreadManager fetched from
 * ServiceLocator, and invalidate() retires the instance so that show() refuses from then on.
 */
package com.ixvotix.mobvista;

import android.opengl.GLSurfaceView;

import com.mintegral.msdk.out.MTGRewardVideoHandler;
import com.mintegral.msdk.out.RewardVideoListener;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.core.interstitial.AndroidInterstitial;
import services.ServiceLocator;
import com.zf3.core.ZLog;
import com.zf3.threads.IThreadManager;

public class MobvistaVideo extends AndroidInterstitial
{
    protected final static String TAG = "Mobvista";

    /**
     * Cleared only by invalidate(); once false, isValid() and therefore show() stay false for
     * good.
     */
    protected boolean m_isValid = true;
    protected String m_unitID;
    protected MTGRewardVideoHandler m_mobvistaHandler;
    protected MobvistaVideoListenerImpl m_mobvistaVideoListener;
    protected final ZAdContext m_zadContext;

    public MobvistaVideo(ZAdContext context, MTGRewardVideoHandler handler, String unitId)
    {
        super(ServiceLocator.getInstance().getService(GLSurfaceView.class));
        m_mobvistaHandler = handler;
        m_mobvistaVideoListener = new MobvistaVideoListenerImpl();
        // Replaces whatever listener the handler had before, so from here on this object receives
        // the handler's playback callbacks.
        m_mobvistaHandler.setRewardVideoListener(m_mobvistaVideoListener);

        m_unitID = unitId;
        m_zadContext = context;
    }

    public void invalidate()
    {
        m_isValid = false;
    }

    public boolean isValid() {
        // All three must hold: not invalidated, a handler present, and the SDK reporting an ad
        // ready; the null test comes first, so isReady() is never called on null.
        return (m_isValid && (m_mobvistaHandler != null) && (m_mobvistaHandler.isReady()));
    }

    protected boolean show() {
        ZLog.taggedDebug(TAG, "Mobvista::show() called");
        if (!m_zadContext.hasInternetConnection()) {
            ZLog.taggedWarn(TAG, "Tried to show video [id=" + m_unitID + "], but there is no internet connection.");
            return false;
        }

        if (!isValid()) {
            ZLog.taggedWarn(TAG, "Tried to show video [id=" + m_unitID + "], but it is no longer valid.");
            return false;
        }

        ZLog.taggedDebug(TAG, "Showing video [id=" + m_unitID + "]...");
        IThreadManager threadManager = ServiceLocator.getInstance().getService(IThreadManager.class);
        if (threadManager == null) {
            ZLog.taggedError(TAG, "Thread manager is unspecified.");
            return false;
        }

        // handler.show runs later on the UI thread, so the true returned below only means the
        // attempt was posted. An exception thrown there is reported through
        // onInterstitialShowError instead of reaching the caller.
        threadManager.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    m_mobvistaHandler.show(m_unitID);
                    onInterstitialWillShow();
                } catch (Exception e) {
                    onInterstitialShowError();
                    e.printStackTrace();
                }
            }
        });

        return true;
    }

    private class MobvistaVideoListenerImpl implements RewardVideoListener
    {

        @Override
        public void onVideoLoadSuccess(String unitId) {

        }

        @Override
        public void onLoadSuccess(String unitId) {

        }

        @Override
        public void onVideoLoadFail(String s) {

        }

        @Override
        public void onAdShow() {
            ZLog.taggedDebug(TAG, "onAdShow");
            onInterstitialWillShow();
        }

        @Override
        public void onAdClose(boolean rewardValid, String rewardName, float rewardAmount) {
            ZLog.taggedDebug(TAG, "onAdCose");
            // rewardValid is forwarded as the close flag; the reward name and amount are not used.
            onInterstitialClosed(rewardValid);
        }

        @Override
        public void onShowFail(String s) {
            ZLog.taggedDebug(TAG, "onShowFail");
            onInterstitialShowError();
        }

        @Override
        public void onVideoAdClicked(String unitId) {
            ZLog.taggedDebug(TAG, "onVideoAdClicked");
            onInterstitialPressed();
        }
    }

    @Override
    protected native void notifyInterstitialWillBeShown();
    @Override
    protected native void notifyInterstitialWasClosed(boolean expectReward);
    @Override
    protected native void notifyInterstitialError();
    @Override
    protected native void notifyInterstitialWasPressed();

}
