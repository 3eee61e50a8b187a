/*
 * Loads one Mintegral interstitial video at a time for a given unit and reports the outcome to
 * native code on the game thread. request() marks a request active, checks that SDK initialization
 * finished, then creates and loads a handler on the UI thread. The handler's listener calls
 * onRequestSucceeded() or onRequestFailed(). On success the handler is wrapped in a
 * MobvistaInterstitialVideo and passed to notifyRequestSucceeded(). m_requestIsActive and
 * m_mvVideoHander are shared by request(), cancel() and the SDK callbacks, and together they
 * decide whether a late result is delivered or dropped.
 */
package com.ixvotix.mobvista;

import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.interstitialvideo.out.InterstitialVideoListener;
import com.mintegral.msdk.interstitialvideo.out.MTGInterstitialVideoHandler;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.ixvotix.core.ZAdContext;
import services.ServiceLocator;
import com.zf3.core.ZLog;
import com.zf3.threads.IThreadManager;

public class MobvistaInterstitialVideoProvider {
    private static final String TAG = "Mobvista";

    private String m_unitId;
    /**
     * True from the start of request() until a result is handled or cancel() runs. While it is
     * true, further request() calls are ignored.
     */
    private boolean m_requestIsActive = false;

    protected MobvistaInterstitialVideoProvider(String unitID) {
        m_unitId = unitID;
    }

    /**
     * Returns null when no ZAdContext is registered, so callers must check the result before
     * calling request().
     */
    public static MobvistaInterstitialVideoProvider create(String unitID) {
        ZAdContext zadContext = ServiceLocator.getInstance().getService(ZAdContext.class);
        if (zadContext != null) {
            return new MobvistaInterstitialVideoProvider(unitID);
        }
        return null;
    }

    /**
     * The flag is cleared before posting, so a new request() is already accepted when the failure
     * reaches native code.
     */
    protected void onRequestFailed() {
        m_requestIsActive = false;
        IThreadManager threadManager = ServiceLocator.getInstance().getService(IThreadManager.class);
        if (threadManager == null) {
            ZLog.e(TAG, "Thread manager is not set.");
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
        // Drops a success that comes after cancel() cleared the flag, so no video is built for an
        // abandoned request.
        if (!m_requestIsActive) {
            ZLog.w(TAG, "Received successful response from Mobvista, but wasn't waiting for it.");
            return;
        }
        m_requestIsActive = false;
        // Reads m_mvVideoHander, which the load listener nulls only after this method returns. The
        // new video takes over that handler.
        final MobvistaInterstitialVideo loadedVideo = new MobvistaInterstitialVideo(ServiceLocator.getInstance().getService(ZAdContext.class),
                m_mvVideoHander, m_unitId);
        IThreadManager threadManager = ServiceLocator.getInstance().getService(IThreadManager.class);
        if (threadManager == null) {
            ZLog.e(TAG, "Thread manager is not set.");
            return;
        }
        threadManager.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                // If the native success handler throws, the same request is reported as failed
                // instead.
                try {
                    notifyRequestSucceeded(loadedVideo);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    notifyRequestFailed();
                }
            }
        });
    }

    protected native void notifyRequestFailed();

    protected native void notifyRequestSucceeded(MobvistaInterstitialVideo mobvistaInterstitialVideo);

    /**
     * Handler of the load in progress. It is null when idle, after a result, or after cancel().
     * Listeners compare it with their own handler to tell current results from stale ones.
     */
    private MTGInterstitialVideoHandler m_mvVideoHander;

    public void request() {
        ZLog.d(TAG, "MobvistaVideoProvider.request() called");
        if (m_requestIsActive) {
            ZLog.w(TAG, "Tried to request new video [id=" + m_unitId + "], but it already being requested.");
            return;
        }
        // Set before the checks below; each early exit goes through onRequestFailed(), which
        // clears it again.
        m_requestIsActive = true;
        // check init status
        MIntegralSDK mIntegralSDK = MIntegralSDKFactory.getMIntegralSDK();
        if (mIntegralSDK.getStatus() != MIntegralSDK.PLUGIN_LOAD_STATUS.COMPLETED) {
            ZLog.e(TAG, "Mobvista SDK init has not completed.");
            onRequestFailed();
            return;
        }

        IThreadManager threadManager = ServiceLocator.getInstance().getService(IThreadManager.class);

        if (threadManager == null) {
            ZLog.e(TAG, "Thread manager is no set.");
            onRequestFailed();
            return;
        }
        threadManager.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Created on the UI thread with the current Activity. The final local lets the
                // listener recognise its own handler: if handler H1 is cancelled, H1's later
                // success sees a null field and returns.
                final MTGInterstitialVideoHandler handler = new MTGInterstitialVideoHandler(ServiceLocator.getInstance().getActivity(), m_unitId);
                m_mvVideoHander = handler;
                m_mvVideoHander.setRewardVideoListener(new InterstitialVideoListener() {
                    @Override
                    public void onVideoLoadSuccess(String s) {
                        // Another handler means cancel() or a newer request ran while loading;
                        // the result is then dropped without notifying.
                        if (m_mvVideoHander != handler) return;
                        ZLog.d(TAG, "onVideoLoadSuccess, ready to show: " + m_mvVideoHander.isReady());
                        if (m_mvVideoHander.isReady()) {
                            onRequestSucceeded();
                        } else {
                            onRequestFailed();
                        }
                        // Cleared only after onRequestSucceeded() has read it, so a repeated
                        // callback from this handler is ignored.
                        m_mvVideoHander = null;
                    }

                    @Override
                    public void onLoadSuccess(String s) {

                    }

                    @Override
                    public void onVideoLoadFail(String error) {
                        ZLog.w(TAG, "onVideoLoadFail=" + error);
                        // A failure after cancel(), or of an older request, is dropped.
                        if (m_mvVideoHander != handler) return;
                        onRequestFailed();
                        m_mvVideoHander = null;
                    }

                    @Override
                    public void onAdShow() {

                    }

                    @Override
                    public void onAdClose(boolean b) {
                    }

                    @Override
                    public void onShowFail(String s) {

                    }

                    @Override
                    public void onVideoAdClicked(String s) {

                    }

                    @Override
                    public void onVideoComplete(String s) {

                    }

                    @Override
                    public void onEndcardShow(String s) {

                    }
                });

                m_mvVideoHander.load();
            }
        });
    }

    /**
     * A load already in progress keeps running. Its success and its failure are ignored.
     */
    public void cancel() {
        m_requestIsActive = false;
        m_mvVideoHander = null;
    }
}
