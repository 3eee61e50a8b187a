/*
 * Drives an AppLovin MAX rewarded ad on behalf of native game code. setAdUnitId obtains the ad on
 * the UI thread and registers this object and the shared revenue listener. cache, show and isReady
 * post their work to that thread, and each MaxRewardedAdListener callback, including the reward
 * grant, is relayed to a native method on the game thread. Failed loads retry themselves after a
 * growing delay, which the next successful load resets. Once cleanup sets its flag, every listener
 * callback and queued retry returns without acting.
 */
package com.ixvotix.applovin_max.adsource;

import services.ServiceLocator;

import android.app.Activity;
import android.os.Handler;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.ixvotix.applovin_max.AppLovinMaxRevenueListener;
import com.ixvotix.core.adsource.AndroidAbstractInterstitialAdSource;
import com.zf3.core.ZLog;
import com.zf3.threads.IThreadManager;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppLovinMaxVideoAdSource extends AndroidAbstractInterstitialAdSource implements MaxRewardedAdListener
{
    private static final String TAG = "AppLovinMaxVideoAdSource";

    private MaxRewardedAd m_rewardedAd;
    private String m_adUnitId;
    /**
     * Cached readiness written on the UI thread and read by whichever thread calls isReady;
     * AtomicBoolean keeps those accesses consistent.
     */
    private final AtomicBoolean m_isReady = new AtomicBoolean(false);
    /**
     * Failures since the last successful load; zeroed in onAdLoaded.
     */
    private int m_retryAttempt;

    // Prevents use-after-cleanup race: AppLovin SDK callbacks on the UI thread check this before
    // accessing the JNI layer. Set to true as the very first operation in cleanup().
    private volatile boolean m_isCleanedUp = false;

    // Native callbacks.
    private native void nativeOnLoaded(Object maxAd);
    private native void nativeOnLoadFailed(String error);
    /**
     * Receives the SDK's MaxAd and MaxReward objects unchanged, as posted from onUserRewarded.
     */
    private native void nativeOnRewarded(Object maxAd, Object reward);
    private native void nativeOnWasPressed(Object maxAd);
    private native void nativeOnWillBeShown(Object maxAd);
    private native void nativeOnWasClosed(boolean withReward, Object maxAd);
    private native void nativeOnError(String message, Object maxAd);

    AppLovinMaxVideoAdSource()
    {
    }

    /**
     * Posts a native JNI callback to the game thread.
     * If no thread manager is registered, the callback is dropped.
     */
    private void dispatchToGameThread(final Runnable callback)
    {
        final IThreadManager threadManager = ServiceLocator.getInstance().getService(IThreadManager.class);

        // Looked up on every dispatch rather than cached, so a manager registered later is picked
        // up.
        if (threadManager == null)
        {
            ZLog.warning(TAG, "Thread manager is absent! Can't send callbacks.");
            return;
        }

        threadManager.runOnGameThread(callback);
    }

    @Override
    public void cache()
    {
        Activity activity = ServiceLocator.getInstance().getActivity();
        activity.runOnUiThread(() -> {
            // A cache before setAdUnitId has run, or after cleanup, loads nothing and produces no
            // callback.
            if (m_rewardedAd != null && !m_isCleanedUp)
                m_rewardedAd.loadAd();
        });
    }

    @Override
    public void cleanup()
    {
        // Must precede the posted teardown: UI-thread work queued ahead of it would otherwise
        // still reach native code.
        m_isCleanedUp = true;

        Activity activity = ServiceLocator.getInstance().getActivity();
        activity.runOnUiThread(() -> {
            if (m_rewardedAd != null)
            {
                // Listeners go first so destroy cannot trigger calls into this object; the null
                // field then makes isReady report false and cache and show do nothing.
                m_rewardedAd.setListener(null);
                m_rewardedAd.setRevenueListener(null);
                m_rewardedAd.destroy();
                m_rewardedAd = null;
            }
        });
    }

    @Override
    public boolean isReady()
    {
        Activity activity = ServiceLocator.getInstance().getActivity();
        // The refresh only runs immediately when already on the UI thread; otherwise this returns
        // the previously stored value and the update lands later.
        activity.runOnUiThread(() -> m_isReady.set(m_rewardedAd != null && m_rewardedAd.isReady()));
        return m_isReady.get();
    }

    // MaxRewardedAdListener callbacks

    @Override
    public void onAdLoaded(MaxAd maxAd)
    {
        if (m_isCleanedUp) return;

        ZLog.info(TAG, "Rewarded video loaded.");

        m_isReady.set(true);
        m_retryAttempt = 0;

        dispatchToGameThread(() -> nativeOnLoaded(maxAd));
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error)
    {
        if (m_isCleanedUp) return;

        ZLog.warning(TAG, "Rewarded video failed to load: " + error.getMessage());

        m_isReady.set(false);

        // Retry with exponential backoff: 2s, 4s, 8s, 16s, 32s, 64s (capped).
        m_retryAttempt++;
        // Example: the third consecutive failure gives min(6, 3) = 3, so 2^3 s = 8000 ms; any
        // attempt past the sixth stays at 64000 ms.
        long delayMs = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, m_retryAttempt)));

        // Handler() ties the retry to the current thread's looper; the delayed block checks the ad
        // and cleanup flag again because cleanup may run meanwhile.
        new Handler().postDelayed(() -> {
            if (m_rewardedAd != null && !m_isCleanedUp)
                m_rewardedAd.loadAd();
        }, delayMs);

        dispatchToGameThread(() -> nativeOnLoadFailed(error.getMessage()));
    }

    @Override
    public void onAdDisplayed(MaxAd maxAd)
    {
        if (m_isCleanedUp) return;

        ZLog.info(TAG, "Rewarded video displayed.");

        dispatchToGameThread(() -> nativeOnWillBeShown(maxAd));
    }

    @Override
    public void onAdHidden(MaxAd maxAd)
    {
        if (m_isCleanedUp) return;

        ZLog.info(TAG, "Rewarded video hidden.");

        dispatchToGameThread(() -> nativeOnWasClosed(true, maxAd));
    }

    @Override
    public void onAdClicked(MaxAd maxAd)
    {
        if (m_isCleanedUp) return;

        ZLog.info(TAG, "Rewarded video clicked.");

        dispatchToGameThread(() -> nativeOnWasPressed(maxAd));
    }

    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError error)
    {
        if (m_isCleanedUp) return;

        ZLog.warning(TAG, "Rewarded video failed to display: " + error.getMessage());

        dispatchToGameThread(() -> nativeOnError(error.getMessage(), maxAd));
    }

    @Override
    public void onUserRewarded(MaxAd maxAd, MaxReward reward)
    {
        if (m_isCleanedUp) return;

        ZLog.info(TAG, "User rewarded: " + reward.getAmount() + " " + reward.getLabel());

        dispatchToGameThread(() -> nativeOnRewarded(maxAd, reward));
    }

    public void setAdUnitId(String adUnitId)
    {
        m_adUnitId = adUnitId;

        Activity activity = ServiceLocator.getInstance().getActivity();
        activity.runOnUiThread(() -> {
            // Created on the UI thread; calls to cache or show posted later from the same thread
            // therefore see the ad.
            m_rewardedAd = MaxRewardedAd.getInstance(adUnitId, ServiceLocator.getInstance().getActivity());
            m_rewardedAd.setListener(this);
            // Ensure the shared revenue listener is attached before loading.
            m_rewardedAd.setRevenueListener(AppLovinMaxRevenueListener.getInstance());
        });
    }

    @Override
    public void show()
    {
        ZLog.debug(TAG, "Show rewarded video, adUnit: " + m_adUnitId);

        Activity activity = ServiceLocator.getInstance().getActivity();
        activity.runOnUiThread(() -> {
            // Display is attempted only for a loaded ad; otherwise nothing is shown and native
            // code gets no event.
            if (m_rewardedAd != null && m_rewardedAd.isReady())
                m_rewardedAd.showAd(ServiceLocator.getInstance().getActivity());
        });
    }
}
