/*
 * Loads one Mintegral reward video at a time for a unit and delivers the result to native code on
 * the game thread. request() flags a request as active, requires finished SDK initialization, then
 * builds and loads a handler on the UI thread. The handler's listener routes the load outcome into
 * onRequestSucceeded() or onRequestFailed(). Success wraps the handler in a MobvistaRewardedVideo
 * for notifyRequestSucceeded(). The active flag and the current handler field are shared by
 * request(), cancel() and the SDK callbacks, and they decide whether a late outcome is reported.
 */
package com.ixvotix.mobvista;

import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.mintegral.msdk.out.MTGRewardVideoHandler;
import com.mintegral.msdk.out.RewardVideoListener;
import com.ixvotix.core.ZAdContext;
import services.ServiceLocator;
import com.zf3.core.ZLog;
import com.zf3.threads.IThreadManager;

public class MobvistaRewardedVideoProvider {
    private static final String TAG = "Mobvista";

    private String m_unitId;
    /**
     * Set on entry to request() and cleared by either outcome or by cancel(). A second request()
     * while it is set only logs a warning.
     */
    private boolean m_requestIsActive = false;

    protected MobvistaRewardedVideoProvider(String unitID, String userID) {
        m_unitId = unitID;
    }

    /**
     * Gives null if no ZAdContext service is registered; the caller has to handle that before
     * requesting.
     */
    public static MobvistaRewardedVideoProvider create(String unitID, String userID) {
        ZAdContext zadContext = ServiceLocator.getInstance().getService(ZAdContext.class);
        if (zadContext != null) {
            return new MobvistaRewardedVideoProvider(unitID, userID);
        }
        return null;
    }

    /**
     * Clearing the flag first means native code may start another request() as soon as it hears of
     * the failure.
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
        // A success arriving after cancel() finds the flag cleared and is discarded, with no video
        // built.
        if (!m_requestIsActive) {
            ZLog.w(TAG, "Received successful response from Mobvista, but wasn't waiting for it.");
            return;
        }
        m_requestIsActive = false;
        // Must run before the listener nulls m_mvVideoHander, since the video takes that handler
        // as its own.
        final MobvistaRewardedVideo loadedVideo = new MobvistaRewardedVideo(ServiceLocator.getInstance().getService(ZAdContext.class),
                m_mvVideoHander, m_unitId);
        IThreadManager threadManager = ServiceLocator.getInstance().getService(IThreadManager.class);
        if (threadManager == null) {
            ZLog.e(TAG, "Thread manager is not set.");
            return;
        }
        threadManager.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                // An exception from the native success handler turns this result into a reported
                // failure.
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

    protected native void notifyRequestSucceeded(MobvistaRewardedVideo mobvistaRewardedVideo);

    /**
     * Handler of the current load, or null when idle, finished or cancelled. Each listener checks
     * it against its own handler to discard stale outcomes.
     */
    private MTGRewardVideoHandler m_mvVideoHander;

    public void request() {
        ZLog.d(TAG, "MobvistaVideoProvider.request() called");
        if (m_requestIsActive) {
            ZLog.w(TAG, "Tried to request new video [id=" + m_unitId + "], but it already being requested.");
            return;
        }
        // Raised before the checks; every early return passes through onRequestFailed(), which
        // lowers it.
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
                // Built on the UI thread with the current Activity. The captured local identifies
                // this load later: after cancel() the field is null, so this handler's success or
                // failure returns early.
                final MTGRewardVideoHandler handler = new MTGRewardVideoHandler(ServiceLocator.getInstance().getActivity(), m_unitId);
                m_mvVideoHander = handler;
                m_mvVideoHander.setRewardVideoListener(new RewardVideoListener() {
                    @Override
                    public void onVideoLoadSuccess(String s) {
                        // the request may have been cancelled or replaced meanwhile
                        if (m_mvVideoHander != handler) return;
                        ZLog.d(TAG, "onVideoLoadSuccess, ready to show: " + m_mvVideoHander.isReady());
                        if (m_mvVideoHander.isReady()) {
                            onRequestSucceeded();
                        } else {
                            onRequestFailed();
                        }
                        // Nulled after onRequestSucceeded() has used it, so a repeated callback
                        // from the same handler is dropped.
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
                    public void onAdClose(boolean b, String s, float v) {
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
     * A load in progress keeps running. Its success and its failure are ignored.
     */
    public void cancel() {
        m_requestIsActive = false;
        m_mvVideoHander = null;
    }
}
