/*
 * Requests an interstitial from the shared SupersonicInterstitialWrapper and reports the outcome
 * to native code. request marks a request active and registers this object as the wrapper's
 * request listener. The wrapper's success or failure callback clears the flag and unregisters
 * before posting the native notification to the game thread. A cancel while active is reported to
 * native code as a failure.
 */
package com.ixvotix.supersonic.interstitial;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.supersonic.SupersonicInterstitialWrapper;
import com.ixvotix.supersonic.SupersonicRequestListener;
import com.zf3.core.ZLog;
import com.zf3.threads.IThreadManager;

import services.ServiceLocator;

public class SupersonicInterstitialProvider implements SupersonicRequestListener {
    protected static final String TAG = "SupersonicStaticPrv";

    protected final ZAdContext m_zadContext;
    /**
     * Rejects duplicate requests and makes callbacks ignored unless a request is pending.
     */
    protected boolean m_requestIsActive = false;


    /**
     * Returns null when no ZAdContext is registered, so callers must check for null.
     */
    public static SupersonicInterstitialProvider create() {
        ZAdContext context = ServiceLocator.getInstance().getService(ZAdContext.class);
        if (context != null) {
            return new SupersonicInterstitialProvider(context);
        }
        return null;
    }

    private SupersonicInterstitialProvider(ZAdContext adContext) {
        m_zadContext = adContext;
    }

    public void request() {
        if (m_requestIsActive) {
            ZLog.warn(TAG,"Tried to request new interstitial, but it already being requested.");
            return;
        }

        m_requestIsActive = true;
        // The wrapper is called on the caller's thread; SupersonicVideoProvider posts its request
        // to the UI thread instead.
        SupersonicInterstitialWrapper.getInstance().requestInterstitial(this);
    }

    public void cancel() {
        if (m_requestIsActive) {
            // A cancel while active sends a failure with code 510 through the normal path, so
            // native code gets a failure notification. cleanUp then runs again, which is harmless
            // because it only clears the flag and unregisters.
            onInterstitialRequestFailed(new IronSourceError(510,"Request cancelled."));
        }

        cleanUp();
    }

    protected void cleanUp() {
        m_requestIsActive = false;
        SupersonicInterstitialWrapper.getInstance().removeRequestListener(this);
    }

    @Override
    public void onInterstitialRequestSucceeded() {
        // Because cleanUp clears the flag first, any second callback for the same request stops
        // here.
        if (!m_requestIsActive) {
            ZLog.warn(TAG,"Received successful response from Supersonic, but wasn't waiting for it.");
            return;
        }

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
                    // A new SupersonicInterstitial is built on the game thread for each success;
                    // if building it throws, native code gets a failure instead.
                    notifyInterstitialRequestSucceeded(new SupersonicInterstitial(m_zadContext));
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
        // The flag is already cleared, so with no thread manager the native side is never told the
        // outcome.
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
    protected native void notifyInterstitialRequestSucceeded(SupersonicInterstitial interstitial);
}
