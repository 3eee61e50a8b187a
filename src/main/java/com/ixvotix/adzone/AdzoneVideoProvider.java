/*
 * Drives one rewarded-video load at a time. request() checks that the SDK is initialized and that
 * no request is pending, builds a listener proxy, and asks the SDK for a rewarded request on the
 * UI thread. The load outcome comes back through the proxy into onRequestSucceeded or
 * onRequestFailed. Both clear the pending state and report to native code on the GL thread; on
 * success they pass a new AdzoneVideo that takes over the handle and proxy. m_requestIsActive
 * blocks overlapping requests, and cancel drops the pending request without telling native code.
 */
package com.ixvotix.adzone;

import com.fractionalmedia.sdk.AdRequest;
import com.fractionalmedia.sdk.AdZone;
import com.fractionalmedia.sdk.AdZoneError;
import com.fractionalmedia.sdk.RewardedAdRequestListener;
import com.ixvotix.core.ZAdContext;
import services.ServiceLocator;
import com.zf3.core.ZLog;
import com.zf3.threads.IThreadManager;

public class AdzoneVideoProvider
{
    private final static String TAG = "Adzone";

    /**
     * Assigned on the UI thread only after AdZone.Rewarded returns, so it can still be null while
     * a request is marked active.
     */
    private AdRequest m_handle;

    /**
     * Handed to the SDK and later to the AdzoneVideo; each request builds a new one.
     */
    private RewardedAdRequestListenerProxy m_listener;

    /**
     * True from request() until the load resolves or cancel runs; it rejects a second request
     * meanwhile and makes onRequestSucceeded ignore answers nobody waits for.
     */
    private boolean m_requestIsActive = false;

    //================================================================================
    // Lifecycle
    //================================================================================
    public static AdzoneVideoProvider create()
    {
        // Returns null when no ZAdContext service is registered, since every AdzoneVideo is built
        // with that context and uses it for the connectivity check in show().
        AdzoneVideoProvider provider = null;

        ZAdContext zadContext = ServiceLocator.getInstance().getService(ZAdContext.class);
        if(zadContext!=null) {
            provider = new AdzoneVideoProvider();
        }

        return provider;
    }

    protected AdzoneVideoProvider() {
    }

    //================================================================================
    // Notification
    //================================================================================
    protected void onRequestFailed()
    {
        // Cleared before dispatch so a new request() is accepted right away, and a request()
        // made from the notification keeps its own handle and listener. Without a thread
        // manager, native code is never told about the failure.
        m_requestIsActive = false;
        m_handle = null;
        m_listener = null;

        IThreadManager threadManager = ServiceLocator.getInstance().getService(IThreadManager.class);
        if(threadManager==null) {
            ZLog.taggedError(TAG, "Thread manager is not set.");
        }
        else {
            threadManager.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    AdzoneVideoProvider.this.notifyRequestFailed();
                }
            });
        }
    }

    protected void onRequestSucceeded()
    {
        // A success that comes after cancel or after a failure finds the flag cleared and is only
        // logged: no video is built and native code hears nothing.
        if(!m_requestIsActive) {
            ZLog.taggedWarn(TAG, "Received successful response from Adzone, but wasn't waiting for it.");
        }
        else {
            m_requestIsActive = false;

            // Built from m_handle and m_listener, which are then dropped before native code is
            // told, so a request() made from the notification keeps its own.
            final AdzoneVideo video =
                    new AdzoneVideo(ServiceLocator.getInstance().getService(ZAdContext.class), m_handle, m_listener);
            m_handle = null;
            m_listener = null;

            IThreadManager threadManager = ServiceLocator.getInstance().getService(IThreadManager.class);
            if(threadManager==null) {
                ZLog.taggedError(TAG, "Thread manager is not set.");
            }
            else {
                threadManager.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // If native handling of the success throws, a failure notification
                            // follows, so native code still receives an outcome it can act on.
                            AdzoneVideoProvider.this.notifyRequestSucceeded(video);
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                            AdzoneVideoProvider.this.notifyRequestFailed();
                        }
                    }
                });
            }

        }
    }

    //================================================================================
    // Core
    //================================================================================
    public void request()
    {
        ZLog.taggedDebug(TAG, "AdzoneVideoProvider.request() called");

        // An SDK that isn't ready fails at once with a native failure notification, whereas an
        // overlapping request is only logged and gets no notification of its own.
        if (!AdzoneCore.isReady()) {
            ZLog.taggedError(TAG, "Adzone SDK init has not completed or even has not been started.");
            onRequestFailed();
        }
        else if(m_requestIsActive) {
            ZLog.taggedWarn(TAG, "Tried to request new video, but it already being requested.");
        }
        else {
            // Set before the thread-manager check; if that check fails, onRequestFailed clears it
            // again.
            m_requestIsActive = true;

            IThreadManager threadManager = ServiceLocator.getInstance().getService(IThreadManager.class);
            if(threadManager==null) {
                ZLog.taggedError(TAG, "Thread manager is no set.");
                onRequestFailed();
            }
            else {
                // A fresh proxy per request, so cancel detaches only the listener of the request
                // it cancels.
                m_listener = new RewardedAdRequestListenerProxy();
                m_listener.setListener(new RewardedAdRequestListener() {
                    @Override
                    public void OnLoaded(AdRequest adRequest) {
                        // the request may have been cancelled meanwhile
                        if (m_handle == null) return;
                        ZLog.taggedDebug(TAG, "RewardedAdRequestListener.OnLoaded, "+
                                              "ready to show: "+m_handle.isReadyToShow());
                        // Loaded but not ready counts as a failure, and onRequestFailed drops the
                        // handle, so this request is never shown.
                        if(m_handle.isReadyToShow()) {
                            onRequestSucceeded();
                        }
                        else {
                            onRequestFailed();
                        }
                    }

                    @Override
                    public void OnFailed(AdRequest adRequest, final AdZoneError adZoneError) {
                        ZLog.taggedWarn(TAG, "RewardedAdRequestListener.OnFailed "+adZoneError);
                        // Unlike OnLoaded, there is no handle check here: a failure always clears
                        // the state and notifies native code.
                        onRequestFailed();
                    }

                    // Click, expand, collapse and reward events are not acted on while loading;
                    // AdzoneVideo installs its own handlers for them once the ad has loaded.
                    @Override
                    public void OnClicked(AdRequest adRequest) {
                    }

                    @Override
                    public void OnExpanded(AdRequest adRequest) {
                    }

                    @Override
                    public void OnCollapsed(AdRequest adRequest) {
                    }

                    @Override
                    public void shouldRewardUser() {
                    }
                });


                threadManager.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // The SDK is given the proxy rather than the listener itself, which lets
                        // AdzoneVideo later swap the handler without registering again.
                        m_handle = AdZone.Rewarded(
                                ServiceLocator.getInstance().getActivity().getApplicationContext(),
                                "YOUR_ADZONE_PLACEMENT_ID", m_listener);
                    }
                });


            }
        }
    }

    /**
     * Clears the flag and the handle and detaches the listener, so a late answer to the cancelled
     * request is dropped. No native notification is sent.
     */
    public void cancel()
    {
        m_requestIsActive = false;

        m_handle = null;
        // The proxy is kept but emptied, so SDK callbacks for the cancelled request reach no
        // handler; the next request replaces it.
        if(m_listener!=null) {
            m_listener.setListener(null);
        }
    }

    //================================================================================
    // Native callbacks
    //================================================================================
    protected native void notifyRequestFailed();

    /**
     * Both native callbacks are called only from runnables this class posts with runOnGLThread, so
     * native code learns every outcome on the GL thread.
     */
    protected native void notifyRequestSucceeded(AdzoneVideo interstitial);
}
