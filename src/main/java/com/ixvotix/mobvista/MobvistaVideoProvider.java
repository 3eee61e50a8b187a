/*
 * Loads one Mintegral reward video at a time and hands it to native code as a MobvistaVideo.
 * request() marks a request active, checks the SDK status and the thread manager, then builds and
 * loads an MTGRewardVideoHandler on the UI thread. Its listener calls onRequestSucceeded or
 * onRequestFailed, which clear the active flag and post the native notify call to the game thread.
 * Each listener callback compares m_mvVideoHander with the handler it was created for, so results
 * of a cancelled or replaced load are dropped.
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

public class MobvistaVideoProvider
{
    private final static String TAG = "Mobvista";

    /**
     * Handler of the load in progress; null when idle, after cancel(), or once a load result has
     * been handled.
     */
    private MTGRewardVideoHandler m_mvVideoHander;
    private String m_unitId;
    /**
     * Guards against overlapping loads; set in request() and cleared by each completion path and
     * by cancel().
     */
    private boolean m_requestIsActive = false;

    /**
     * Returns null when no ZAdContext service is registered, so callers must check the result
     * before calling request().
     */
    public static MobvistaVideoProvider create(String appID, String appKey) {
        ZAdContext context = ServiceLocator.getInstance().getService(ZAdContext.class);
        if (context != null) {
            return new MobvistaVideoProvider(appID, appKey);
        } else {
            return null;
        }
    }

    protected MobvistaVideoProvider(String appID, String appKey) {
        m_unitId = appID;
    }

    @SuppressWarnings("unused")
    protected native void notifyRequestFailed();

    protected void onRequestFailed() {
        m_requestIsActive = false;

        // Native part (notifyRequestFailed) is executed on the game thread.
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

    @SuppressWarnings("unused")
    protected native void notifyRequestSucceeded(MobvistaVideo video);

    protected void onRequestSucceeded() {
        // A success that arrives while no request is active is logged and ignored, for example one
        // that arrives after cancel().
        if (!m_requestIsActive) {
            ZLog.taggedWarn(TAG, "Received successful response from Mobvista, but wasn't waiting for it.");
            return;
        }

        m_requestIsActive = false;

        // Reads m_mvVideoHander before the listener nulls it. The MobvistaVideo constructor then
        // installs its own listener on this handler, replacing the provider's load listener.
        final MobvistaVideo video = new MobvistaVideo(ServiceLocator.getInstance().getService(ZAdContext.class), m_mvVideoHander, m_unitId);

        // Native part (notifyRequestSucceeded) is executed on the game thread.
        IThreadManager threadManager = ServiceLocator.getInstance().getService(IThreadManager.class);
        if (threadManager == null) {
            ZLog.taggedError(TAG, "Thread manager is not set.");
            // Returns without any native notification in this case; the request is already marked
            // inactive.
            return;
        }

        threadManager.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                try {
                    notifyRequestSucceeded(video);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    // If the native success call throws, the game side is told that the request
                    // failed instead.
                    notifyRequestFailed();
                }
            }
        });
    }

    public void request() {
        ZLog.taggedDebug(TAG, "MobvistaVideoProvider.request() called");
        if (m_requestIsActive) {
            ZLog.taggedWarn(TAG, "Tried to request new video [id=" + m_unitId + "], but it already being requested.");
            return;
        }

        // Set before the checks below, so each early failure goes through onRequestFailed, which
        // clears it again.
        m_requestIsActive = true;

        if (MIntegralSDKFactory.getMIntegralSDK().getStatus() != MIntegralSDK.PLUGIN_LOAD_STATUS.COMPLETED) {
            ZLog.taggedError(TAG, "Mobvista SDK init has not completed.");
            onRequestFailed();
            return;
        }

        IThreadManager threadManager = ServiceLocator.getInstance().getService(IThreadManager.class);
        if (threadManager == null) {
            ZLog.taggedError(TAG, "Thread manager is no set.");
            onRequestFailed();
            return;
        }

        threadManager.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Created on the UI thread; the final local lets the listener tell its own handler
                // apart from a later one.
                final MTGRewardVideoHandler handler = new MTGRewardVideoHandler(ServiceLocator.getInstance().getActivity(), m_unitId);
                m_mvVideoHander = handler;
                m_mvVideoHander.setRewardVideoListener(new RewardVideoListener() {
                    @Override
                    public void onVideoLoadSuccess(String unitId) {
                        // the request may have been cancelled or replaced meanwhile
                        if (m_mvVideoHander != handler) return;
                        ZLog.taggedDebug(TAG, "onVideoLoadSuccess, ready to show: " + m_mvVideoHander.isReady());
                        if (m_mvVideoHander.isReady()) {
                            onRequestSucceeded();
                        }
                        else {
                            onRequestFailed();
                        }

                        // Cleared only after onRequestSucceeded has read the handler, so the video
                        // receives it, and any later callbacks from this handler fail the identity
                        // check.
                        m_mvVideoHander = null;
                    }

                    @Override
                    public void onLoadSuccess(String unitId) {

                    }

                    @Override
                    public void onVideoLoadFail(String error) {
                        ZLog.taggedWarn(TAG, "onVideoLoadFail=" + error);
                        // A failure after cancel(), or of an older request, is dropped.
                        if (m_mvVideoHander != handler) return;
                        onRequestFailed();
                        m_mvVideoHander = null;
                    }

                    @Override
                    public void onAdShow() {

                    }

                    @Override
                    public void onAdClose(boolean rewardValid, String rewardName, float rewardAmount) {

                    }

                    @Override
                    public void onShowFail(String errorMsg) {

                    }

                    @Override
                    public void onVideoAdClicked(String unitId) {

                    }
                });
                // Load results arrive asynchronously through the listener set above.
                m_mvVideoHander.load();
            }
        });
    }

    public void cancel() {
        // Lets request() start again. Any answer that is still pending is then ignored.
        m_requestIsActive = false;
        m_mvVideoHander = null;
    }
}
