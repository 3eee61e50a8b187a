/*
 * Requests a video ad from the shared SupersonicVideoWrapper and reports the outcome to native
 * code on the game thread. request sets an active flag and then posts the wrapper request to the
 * UI thread. The wrapper's success or failure callback is accepted only while the flag is set; it
 * clears the flag and unregisters before notifying native code. cancel turns an active request
 * into a failure notification with code 510.
 */
package com.ixvotix.supersonic.interstitial;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.supersonic.SupersonicRequestListener;
import com.ixvotix.supersonic.SupersonicVideoWrapper;
import com.zf3.core.ZLog;
import com.zf3.threads.IThreadManager;

import services.ServiceLocator;

public class SupersonicVideoProvider implements SupersonicRequestListener {
    protected static final String TAG = "SupersonicVideoPrv";

    protected final ZAdContext m_zadContext;
    protected boolean m_requestIsActive = false;


    /**
     * Returns null when no ZAdContext is registered.
     */
    public static SupersonicVideoProvider create() {
        ZAdContext context = ServiceLocator.getInstance().getService(ZAdContext.class);
        if (context != null) {
            return new SupersonicVideoProvider(context);
        }
        return null;
    }

    private SupersonicVideoProvider(ZAdContext adContext) {
        m_zadContext = adContext;
    }

    public void request() {
        if (m_requestIsActive) {
            ZLog.warn(TAG,"Tried to request new video, but it already being requested.");
            return;
        }

        // The thread manager is checked before the flag is set, so a missing manager leaves the
        // provider idle and able to request again.
        IThreadManager threadManager = ServiceLocator.getInstance().getService(IThreadManager.class);
        if (threadManager == null) {
            ZLog.error(TAG,"Thread manager is no set.");
            return;
        }

        // The flag is set before posting, so a second request made before the runnable runs is
        // rejected.
        m_requestIsActive = true;

        final SupersonicVideoProvider listener = this;
        threadManager.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // If cancel runs before this executes, the request is still sent; its callback
                // then finds the flag cleared and is ignored.
                SupersonicVideoWrapper.getInstance().requestInterstitial(listener);
            }
        });
    }

    public void cancel() {
        if (m_requestIsActive) {
            // Cancelling while active goes through the failure path with code 510, so native code
            // hears of it. The extra cleanUp only clears the flag and unregisters again.
            onInterstitialRequestFailed(new IronSourceError(510,"Request cancelled."));
        }

        cleanUp();
    }

    protected void cleanUp() {
        m_requestIsActive = false;
        SupersonicVideoWrapper.getInstance().removeRequestListener(this);
    }

    @Override
    public void onInterstitialRequestSucceeded() {
        if (!m_requestIsActive) {
            ZLog.warn(TAG,"Received successful response from Supersonic, but wasn't waiting for it.");
            return;
        }

        // Clearing the flag first makes any later callback for this request stop at the check
        // above.
        cleanUp();

        IThreadManager threadManager = ServiceLocator.getInstance().getService(IThreadManager.class);
        if (threadManager == null) {
            ZLog.error(TAG,"Thread manager is no set.");
            return;
        }

        threadManager.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A new SupersonicVideo is built on the game thread; if building it throws,
                    // native code gets a failure instead.
                    notifyInterstitialRequestSucceeded(new SupersonicVideo(m_zadContext));
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyInterstitialRequestFailed();
                }
            }
        });
    }

    @Override
    public void onInterstitialRequestFailed(IronSourceError error) {
        if (!m_requestIsActive) {
            ZLog.warn(TAG,"Received successful response from Supersonic, but wasn't waiting for it.");
            return;
        }

        cleanUp();

        IThreadManager threadManager = ServiceLocator.getInstance().getService(IThreadManager.class);
        // The request state is already cleared, so without a thread manager native code is not
        // notified of the failure.
        if (threadManager == null) {
            ZLog.error(TAG,"Thread manager is no set.");
            return;
        }

        threadManager.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                notifyInterstitialRequestFailed();
            }
        });
    }

    protected native void notifyInterstitialRequestFailed();
    protected native void notifyInterstitialRequestSucceeded(SupersonicVideo interstitial);
}
