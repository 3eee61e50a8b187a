/*
 * Wraps one LevelPlay rewarded ad in a singleton and presents it to callers as an interstitial
 * with separate request and show listeners. configure creates the ad once and attaches the inner
 * SupersonicVideoListener. requestInterstitial answers at once when the ad is ready; otherwise it
 * queues a weakly held listener, schedules a 12-second timeout and starts a load. A load result
 * then drains the whole queue, and the timeout fails only listeners still queued. showInterstitial
 * holds one weak show listener at a time, and the close and display-failure callbacks clear it
 * again.
 */
package com.ixvotix.supersonic;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.rewarded.LevelPlayReward;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener;
import com.ixvotix.core.ZAdContext;
import com.zf3.core.ZLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import services.ServiceLocator;

@SuppressWarnings("UnusedAssignment")
public class SupersonicVideoWrapper 
{

    private static final String TAG = "SupersonicVideoWrapper";
    /**
     * Seconds a queued request waits before RequestTooLongNotifier fails it; one timer is
     * scheduled per queued request.
     */
    private static final long c_requestTimeoutInSeconds = 12;

    /** Interstitial request listeners */
    private final List<WeakReference<SupersonicRequestListener>> m_requestListeners = new ArrayList<>();

    /** Interstitial show listener */
    private WeakReference<SupersonicShowListener> m_showListener = null;

    /** Supersonic ad */
    private LevelPlayRewardedAd m_rewardedAd = null;

    /** Last availability */
    private boolean m_isReady = false;

    //-----------------------------------------------------------------
    private SupersonicVideoWrapper() {
    }

    //Lazy singleton
    private static class LazyHolder {
        /**
         * Holder-class idiom: the instance is built on the first getInstance call, and JVM class
         * initialisation makes that happen once even across threads.
         */
        private static final SupersonicVideoWrapper s_instance = new SupersonicVideoWrapper();
    }

    //-----------------------------------------------------------------
    public static SupersonicVideoWrapper getInstance() {
        return LazyHolder.s_instance;
    }

    public void configure(String adUnitId) {
        // Later calls are ignored, so the first ad unit ID wins and the SDK ad gets only one
        // listener.
        if (m_rewardedAd != null) {
            return;
        }

        m_rewardedAd = new LevelPlayRewardedAd(adUnitId);
        m_rewardedAd.setListener(new SupersonicVideoListener());
        
        ZLog.debug(TAG, "Configured with ad unit ID: " + adUnitId);
    }

    //-----------------------------------------------------------------
    public boolean isReady() {
        // Availability is asked of the SDK on each call; m_isReady is written by the load
        // callbacks but is not read here.
        return m_rewardedAd != null && m_rewardedAd.isAdReady();
    }

    //-----------------------------------------------------------------
    public boolean removeRequestListener(SupersonicRequestListener listener) {
        WeakReference<SupersonicRequestListener> ref = null;

        // The lock is shared with requestInterstitial and the drain in onAvailabilityChanged.
        // Matching is by identity, and cleared references are skipped rather than pruned. The
        // result is true only when this call removed an entry, which RequestTooLongNotifier uses
        // so that a listener already answered by a load callback is not also failed.
        synchronized (m_requestListeners) {
            for (WeakReference<SupersonicRequestListener> listenerRef : m_requestListeners) {
                SupersonicRequestListener l = listenerRef.get();

                if (l != null && l == listener) {
                    ref = listenerRef;
                    break;
                }
            }

            return ref != null && m_requestListeners.remove(ref);
        }
    }

    //-----------------------------------------------------------------
    public void removeShowListener(SupersonicShowListener listener) {
        if (m_showListener == null) {
            return;
        }

        SupersonicShowListener l = m_showListener.get();

        // The held listener is cleared only if it is the one passed in, so a call for an older
        // listener leaves a newer show alone.
        if (l != null && l == listener) {
            m_showListener = null;
        }
    }

    //-----------------------------------------------------------------
    public void requestInterstitial(SupersonicRequestListener listener) {
        if (listener == null) {
            return;
        }

        if (isReady()) {
            // A ready ad answers synchronously on the caller's thread; nothing is queued and no
            // timeout is scheduled.
            listener.onInterstitialRequestSucceeded();
        } else {
            // Add listener
            synchronized (m_requestListeners) {
                // The same listener can be queued more than once; each entry is notified on drain,
                // and removeRequestListener removes only the first match.
                m_requestListeners.add(new WeakReference<>(listener));
            }

            // Delay timeout notifier
            ZAdContext context = ServiceLocator.getInstance().getService(ZAdContext.class);

            // Without a ZAdContext no timeout is scheduled, so the listener waits only for a load
            // callback.
            if (context != null) {
                context.getAdThreadScheduler().schedule(
                        new RequestTooLongNotifier(listener),
                        c_requestTimeoutInSeconds,
                        TimeUnit.SECONDS);
            }

            // Kick off ad request.
            if (m_rewardedAd != null) {
                // Before configure there is no ad to load, so a queued listener can only be
                // answered by the timeout.
                m_rewardedAd.loadAd();
            }
        }
    }

    //-----------------------------------------------------------------
    public void showInterstitial(SupersonicShowListener listener) {
        if (listener == null) {
            return;
        }

        // Check if ad is ready
        if (!isReady()) {
            // Code 510 is used both here and for the busy case below.
            listener.onInterstitialError(new IronSourceError(510, "Video is not available yet."));
            return;
        }

        // Set listener
        if (m_showListener != null) {
            // A held reference counts as busy even if its listener has been collected; only
            // onAdClosed, onAdDisplayFailed or removeShowListener with the live matching listener
            // reset it.
            listener.onInterstitialError(new IronSourceError(510, "Video is already been displayed."));
        } else {
            m_showListener = new WeakReference<>(listener);

            // m_rewardedAd is non-null here because isReady just returned true.
            m_rewardedAd.showAd(ServiceLocator.getInstance().getActivity());
        }
    }

    //-----------------------------------------------------------------
    /**
     * We'll remove request listener and notify it that request took too long.
     */
    private class RequestTooLongNotifier implements Runnable {

        private final WeakReference<SupersonicRequestListener> m_requester;

        RequestTooLongNotifier(SupersonicRequestListener requester) {
            // Held weakly so the pending timer does not keep the requester alive.
            m_requester = new WeakReference<>(requester);
        }

        //-----------------------------------------------------------------
        @Override
        public void run() {
            SupersonicRequestListener requester = m_requester.get();

            if (requester == null) {
                return;
            }

            // Example: a request at 0 s whose load finishes at 5 s was already drained, so at 12 s
            // removal returns false and nothing is sent; if no load result came by 12 s, the entry
            // is removed and the listener gets error 509.
            if (removeRequestListener(requester)) {
                requester.onInterstitialRequestFailed(new IronSourceError(509, "Request took too long."));
            }
        }
    }

    //-----------------------------------------------------------------
    private class SupersonicVideoListener implements LevelPlayRewardedAdListener
    {
        private void onAvailabilityChanged(boolean available) {
            List<WeakReference<SupersonicRequestListener>> listeners;

            synchronized (m_requestListeners) {
                // Copying and clearing under the lock, then calling out on the copy, lets a
                // listener re-request or remove itself from its callback without changing the list
                // mid-loop; such new requests wait for the next load result.
                listeners = new ArrayList<>(m_requestListeners);
                m_requestListeners.clear();
            }

            for (WeakReference<SupersonicRequestListener> listenerRef : listeners) {
                SupersonicRequestListener listener = listenerRef.get();

                if (listener != null) {
                    if (available) {
                        listener.onInterstitialRequestSucceeded();
                    } else {
                        listener.onInterstitialRequestFailed(
                                new IronSourceError(509, "Ads are no longer available."));
                    }
                }
            }
        }

        @Override
        public void onAdClicked(LevelPlayAdInfo levelPlayAdInfo)
        {
            ZLog.w(TAG, "Supersonic video has been clicked.");
        }

        @Override
        public void onAdClosed(LevelPlayAdInfo levelPlayAdInfo)
        {
            ZLog.w(TAG, "Supersonic video has been closed.");

            if (m_showListener != null) {
                SupersonicShowListener listener = m_showListener.get();

                if (listener != null) {
                    listener.onInterstitialEnded();
                }
            }

            // Cleared after notifying so the next showInterstitial is accepted rather than
            // rejected as busy.
            m_showListener = null;
        }

        @Override
        public void onAdDisplayFailed(LevelPlayAdError levelPlayAdError, LevelPlayAdInfo levelPlayAdInfo)
        {
            ZLog.w(TAG, "There was an error while showing Supersonic video: " + levelPlayAdError.getErrorMessage());

            if (m_showListener != null) {
                SupersonicShowListener listener = m_showListener.get();

                if (listener != null) {
                    // The SDK's own error code and message are passed through unchanged.
                    listener.onInterstitialError(new IronSourceError(levelPlayAdError.getErrorCode(), levelPlayAdError.getErrorMessage()));
                }
            }

            m_showListener = null;
        }

        @Override
        public void onAdDisplayed(LevelPlayAdInfo levelPlayAdInfo)
        {
            ZLog.w(TAG, "Supersonic video has been opened.");

            if (m_showListener != null) {
                SupersonicShowListener listener = m_showListener.get();

                if (listener != null) {
                    // The show listener stays held here; the ad counts as busy until close or
                    // display failure.
                    listener.onInterstitialStarted();
                }
            }
        }
        @Override
        public void onAdInfoChanged(LevelPlayAdInfo levelPlayAdInfo)
        {

        }
        @Override
        public void onAdLoadFailed(LevelPlayAdError levelPlayAdError)
        {
            ZLog.w(TAG, "Supersonic video failed to load: " + levelPlayAdError.getErrorMessage());

            m_isReady = false;
            // Every queued listener is failed with 509 and the queue is emptied.
            onAvailabilityChanged(false);
        }

        @Override
        public void onAdLoaded(LevelPlayAdInfo levelPlayAdInfo)
        {
            ZLog.w(TAG, "Supersonic video became available.");

            m_isReady = true;
            // Every queued listener is told of success and the queue is emptied.
            onAvailabilityChanged(true);
        }

        @Override
        public void onAdRewarded(LevelPlayReward levelPlayReward, LevelPlayAdInfo levelPlayAdInfo)
        {
            // The reward is logged and discarded; no listener hears of it.
            ZLog.w(TAG, "Supersonic video has a reward, but we don't use it.");
        }
    }
}
