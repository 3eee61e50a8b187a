/*
 * Wraps one loaded rewarded AdZone request as an interstitial the game can show. The provider
 * hands over the request handle and the listener proxy the request was loaded with. The
 * constructor repoints that proxy to a listener that turns SDK clicks and collapses into the base
 * class's pressed and closed callbacks, remembering whether the SDK asked for a reward. show()
 * checks connectivity and validity, then posts the SDK Show call to the UI thread. The native
 * notify methods are the base class's hooks into native code.
 */
package com.ixvotix.adzone;

import android.opengl.GLSurfaceView;

import com.fractionalmedia.sdk.AdRequest;
import com.fractionalmedia.sdk.AdZoneError;
import com.fractionalmedia.sdk.RewardedAdRequestListener;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.core.interstitial.AndroidInterstitial;
import services.ServiceLocator;
import com.zf3.core.ZLog;
import com.zf3.threads.IThreadManager;

public class AdzoneVideo extends AndroidInterstitial
{
    protected static final String TAG = "Adzone";

    /**
     * SDK request handle taken over from the provider; isValid asks it whether an ad is ready to
     * show.
     */
    protected AdRequest m_handle;

    /**
     * The SDK already delivers this request's callbacks to this proxy, so swapping its inner
     * listener changes who handles them without registering again.
     */
    protected RewardedAdRequestListenerProxy m_listener;

    /**
     * Cleared only by invalidate and never set back, so once invalidated this object stays
     * invalid.
     */
    protected boolean m_isValid = true;

    protected final ZAdContext m_zadContext;

    public AdzoneVideo(ZAdContext zadContext,
                       AdRequest video,
                       RewardedAdRequestListenerProxy listener)
    {
        super(ServiceLocator.getInstance().getService(GLSurfaceView.class));

        m_zadContext = zadContext;

        m_handle = video;

        m_listener = listener;

        // Replaces the provider's load listener, so load callbacks that arrive from now on are
        // ignored and only click, collapse and reward events are acted on.
        m_listener.setListener(new RewardedAdRequestListener() {
            // Set by shouldRewardUser and read when the ad collapses; nothing here resets it, so
            // every later collapse also reports a reward.
            boolean rewarded = false;

            @Override
            public void OnLoaded(AdRequest adRequest) {
            }

            @Override
            public void OnFailed(AdRequest adRequest, AdZoneError adZoneError) {
            }

            @Override
            public void OnClicked(AdRequest adRequest) {
                ZLog.taggedDebug(AdzoneVideo.TAG, "RewardedAdRequestListener.OnClicked");
                AdzoneVideo.this.onInterstitialPressed();
            }

            @Override
            public void OnExpanded(AdRequest adRequest) {
            }

            @Override
            public void OnCollapsed(AdRequest adRequest) {
                ZLog.taggedDebug(AdzoneVideo.TAG, "RewardedAdRequestListener.OnCollapsed");
                // The close is rewarded only if the SDK said so through shouldRewardUser.
                AdzoneVideo.this.onInterstitialClosed(rewarded);
            }

            @Override
            public void shouldRewardUser() {
                rewarded = true;
            }
        });
    }

    //================================================================================
        // Interstitial
        //================================================================================
        public void invalidate()
        {
            m_isValid = false;
        }

        public boolean isValid()
        {
            // All three must hold: not invalidated, a handle present, and the SDK reporting the ad
            // ready to show.
            return m_isValid && m_handle !=null && m_handle.isReadyToShow();
        }

        protected boolean show()
        {
            ZLog.taggedDebug(TAG, "AdzoneVideo.show() called");

            boolean success = false;

            // Connectivity is checked before validity, so with no connection the warning names the
            // network even if the video has also gone stale.
            if(!m_zadContext.hasInternetConnection()) {
                ZLog.taggedWarn(TAG, "Requested to show video, but there is no internet connection.");
            }
            else if(!this.isValid()) {
                ZLog.taggedWarn(TAG, "Requested to show video, but it is no longer valid.");
            }
            else {
                ZLog.taggedDebug(TAG, "Showing video...");

                IThreadManager threadManager = ServiceLocator.getInstance().getService(IThreadManager.class);
                if(threadManager==null) {
                    ZLog.taggedError(TAG, "Thread manager is unspecified.");
                }
                else {
                    // Show runs later on the UI thread, so an exception it throws reaches
                    // onInterstitialShowError rather than show's return value.
                    threadManager.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                m_handle.Show();
                                // Reached only when Show returns without throwing.
                                AdzoneVideo.this.onInterstitialWillShow();
                            }
                            catch (Exception e) {
                                AdzoneVideo.this.onInterstitialShowError();
                                e.printStackTrace();
                            }
                        }
                    });

                    // True means only that the show was queued; the outcome arrives later through
                    // the callbacks.
                    success = true;
                }
            }

            return success;
        }

        @Override
        protected native void notifyInterstitialWillBeShown();

        @Override
        protected native void notifyInterstitialWasClosed(boolean rewarded);

        @Override
        protected native void notifyInterstitialWasPressed();

        @Override
        protected native void notifyInterstitialError();
}
