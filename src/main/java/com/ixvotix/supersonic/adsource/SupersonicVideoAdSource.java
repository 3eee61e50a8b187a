/*
 * Connects a LevelPlay rewarded ad to native game code. configure creates an ad or takes over a
 * preloaded one, a load starts from configure, cache or the SDK-initialised event, and show
 * presents the ad. SDK listener callbacks are logged here and then forwarded to native methods on
 * the game thread. Under the class lock, one static slot holds a single preloaded ad, which
 * configure takes when the unit IDs match and drops when they differ. m_loadInProgress stops the
 * three load triggers from starting a second load while one is pending.
 */
package com.ixvotix.supersonic.adsource;

import a1.b2.c3_2;

import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.rewarded.LevelPlayReward;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener;
import com.ixvotix.core.adsource.AndroidAbstractInterstitialAdSource;
import com.ixvotix.supersonic.OnSupersonicInitialised;
import com.ixvotix.supersonic.SupersonicInitializer;
import com.zf3.core.ZLog;
import com.zf3.threads.IThreadManager;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

import services.ServiceLocator;

public class SupersonicVideoAdSource extends AndroidAbstractInterstitialAdSource
                                      implements LevelPlayRewardedAdListener {
    private static final String TAG = "SupersonicVideoAdSource";
    /**
     * Null means show uses the showAd overload without a placement; setPlacement stores empty
     * strings as null too.
     */
    private String m_placement = null;

    /**
     * The unit ID used by preloadFromCache; configure reuses that preload only when it is given
     * this same string.
     */
    private static final String DEFAULT_REWARDED_AD_UNIT_ID = "YOUR_REWARDED_AD_UNIT_ID";
    /**
     * Null until configure runs; cache and show do nothing useful while it is null.
     */
    private LevelPlayRewardedAd m_rewardedAd = null;
    /**
     * Set before each loadAd and cleared by onAdLoaded or onAdLoadFailed, so cache and
     * onSupersonicInitialised skip starting a second load.
     */
    private boolean m_loadInProgress = false;

    /**
     * Static cache for a preloaded ad, reused by configure() when the ad unit ID matches.
     */
    private static LevelPlayRewardedAd s_preloadedAd = null;
    /**
     * Set and cleared together with s_preloadedAd, always under the class lock.
     */
    private static String s_preloadedAdUnitId = null;

    /**
     * Pre-loads a rewarded ad so it can be reused later by configure().
     *
     * Uses the default ad unit ID.
     */
    public static synchronized void preloadFromCache() {
        // A cached preload blocks a new one whether it is still loading or already loaded; only a
        // load failure or configure empties the slot.
        if (s_preloadedAd != null) {
            ZLog.debug(TAG, "Pre-load already in progress, skipping.");
            return;
        }

        ZLog.info(TAG, "Pre-loading rewarded ad with unit ID: " + DEFAULT_REWARDED_AD_UNIT_ID);
        s_preloadedAdUnitId = DEFAULT_REWARDED_AD_UNIT_ID;
        s_preloadedAd = new LevelPlayRewardedAd(DEFAULT_REWARDED_AD_UNIT_ID);
        // Temporary listener to track preload status
        s_preloadedAd.setListener(new LevelPlayRewardedAdListener() {
            @Override
            public void onAdLoaded(LevelPlayAdInfo adInfo) {
                ZLog.info(TAG, "Pre-loaded rewarded ad is ready.");
            }

            @Override
            public void onAdLoadFailed(LevelPlayAdError error) {
                ZLog.info(TAG, "Pre-load failed: " + error.getErrorMessage());
                // Dropped, so configure() loads anew and preloadFromCache() can try again.
                synchronized (SupersonicVideoAdSource.class) {
                    s_preloadedAd = null;
                    s_preloadedAdUnitId = null;
                }
            }

            @Override
            public void onAdDisplayFailed(LevelPlayAdError error, LevelPlayAdInfo adInfo) {}

            @Override
            public void onAdDisplayed(LevelPlayAdInfo adInfo) {}

            @Override
            public void onAdRewarded(LevelPlayReward reward, LevelPlayAdInfo adInfo) {}

            @Override
            public void onAdClicked(LevelPlayAdInfo adInfo) {}

            @Override
            public void onAdClosed(LevelPlayAdInfo adInfo) {}

            @Override
            public void onAdInfoChanged(LevelPlayAdInfo adInfo) {}
        });
        // The listener is attached before the load starts, so the load's result reaches it.
        s_preloadedAd.loadAd();
    }

    SupersonicVideoAdSource() {
        // Registering here lets onSupersonicInitialised receive the SDK-ready event; cleanup
        // undoes it.
        ServiceLocator.getInstance().getEventBus().register(this);
    }

    private void dispatchToGameThread(Runnable runnable) {
        IThreadManager threadManager = ServiceLocator.getInstance().getService(IThreadManager.class);
        // Without a thread manager the callback is dropped, so the native side never hears of that
        // event.
        if (threadManager == null) {
            ZLog.error(TAG, "Thread manager is absent! Can't send callbacks.");
            return;
        }
        threadManager.runOnGameThread(runnable);
    }

    @Override
    public void cache() {
        // Unlike onSupersonicInitialised, this does not check isAdReady, so calling it on a ready
        // ad starts another load.
        if (m_rewardedAd != null && !m_loadInProgress) {
            m_loadInProgress = true;
            m_rewardedAd.loadAd();
        }
    }

    @Override
    public void cleanup() {
        if (m_rewardedAd != null) {
            // Detaching the listener stops later SDK callbacks from reaching this object's native
            // methods.
            m_rewardedAd.setListener(null);
        }

        // Any exception from unregistering is ignored, so cleanup never throws.
        try {
            ServiceLocator.getInstance().getEventBus().unregister(this);
        } catch (Exception e) {

        }
    }

    /**
     * These are called only through dispatchToGameThread, never directly from SDK callbacks.
     */
    private native void nativeOnError(String error, Object ad);
    private native void nativeOnLoadFailed(String error);
    private native void nativeOnLoaded(Object ad);
    private native void nativeOnLoadedReady();
    private native void nativeOnRewarded(Object reward, Object ad);
    private native void nativeOnWasClosed(boolean canBeIncented, Object ad);
    private native void nativeOnWasPressed(Object ad);
    private native void nativeOnWillBeShown(Object ad);

    public void configure(String adUnitId) {
        ZLog.debug(TAG, "Configuring with ad unit ID: " + adUnitId);

        // Check if there's a pre-loaded ad we can reuse
        boolean adopted = false;
        synchronized (SupersonicVideoAdSource.class) {
            // A null adUnitId throws NullPointerException here whenever a preload is cached.
            if (s_preloadedAd != null && adUnitId.equals(s_preloadedAdUnitId)) {
                ZLog.info(TAG, "Reusing pre-loaded rewarded ad (ready=" + s_preloadedAd.isAdReady() + ")");
                m_rewardedAd = s_preloadedAd;
                adopted = true;
                s_preloadedAd = null;
                s_preloadedAdUnitId = null;
            }

            // Discard the old preloaded ad if it's for a different unit ID.
            if (s_preloadedAd != null) {
                ZLog.debug(TAG, "Discarding pre-loaded ad (different unit ID)");
                s_preloadedAd = null;
                s_preloadedAdUnitId = null;
            }
        }

        if (adopted) {
            // Replacing the temporary listener means a later load failure no longer clears the
            // static slot, and the result goes to the native code.
            m_rewardedAd.setListener(this);
            m_loadInProgress = true;
            // If the preload finished earlier, its onAdLoaded went to the temporary listener, so
            // nativeOnLoadedReady is sent instead. Otherwise the flag stays set until this
            // object's onAdLoaded arrives.
            if (m_rewardedAd.isAdReady()) {
                m_loadInProgress = false;
                dispatchToGameThread(() -> nativeOnLoadedReady());
            }
            return;
        }

        m_rewardedAd = new LevelPlayRewardedAd(adUnitId);
        m_rewardedAd.setListener(this);

        // If SDK is already initialized, load immediately
        if (SupersonicInitializer.isInitialized()) {
            ZLog.debug(TAG, "SDK already initialized, loading ad immediately.");
            m_loadInProgress = true;
            m_rewardedAd.loadAd();
        }
    }

    @Override
    public boolean isReady() {
        // Returns false before configure, and while a load is pending or has failed.
        return m_rewardedAd != null && m_rewardedAd.isAdReady();
    }

    /**
     * Called when SDK initialization completes. Starts loading the ad if it isn't
     * ready and no load is in progress.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSupersonicInitialised(OnSupersonicInitialised event) {
        // Skips when configure has not run, when the ad is already loaded, or when configure or
        // cache already started a load.
        if (m_rewardedAd != null && !m_rewardedAd.isAdReady() && !m_loadInProgress) {
            ZLog.debug(TAG, "SDK initialized, loading ad.");
            m_loadInProgress = true;
            m_rewardedAd.loadAd();
        }
    }

    public void setPlacement(String placement) {
        m_placement = (placement == null || placement.isEmpty()) ? null : placement;
    }

    @Override
    public void show() {
        ZLog.debug(TAG, "Show rewarded video with placement: " + m_placement);

        if (m_rewardedAd == null) {
            ZLog.error(TAG, "Rewarded ad not configured. Call configure() first.");
            return;
        }

        // An empty or missing placement falls back to the overload without a placement.
        if (m_placement != null) {
            m_rewardedAd.showAd(ServiceLocator.getInstance().getActivity(), m_placement);
        } else {
            m_rewardedAd.showAd(ServiceLocator.getInstance().getActivity());
        }
    }

    @Override
    public void onAdLoaded(LevelPlayAdInfo adInfo) {
        // Clearing the flag lets cache or the init event start the next load.
        m_loadInProgress = false;
        ZLog.info(TAG, "Supersonic video became available.");
        dispatchToGameThread(() -> nativeOnLoaded(adInfo));
    }

    @Override
    public void onAdLoadFailed(LevelPlayAdError error) {
        m_loadInProgress = false;
        ZLog.info(TAG, "Supersonic video failed to load: " + error.getErrorMessage());
        // Only the message string goes to native code, not the error object.
        dispatchToGameThread(() -> nativeOnLoadFailed(error.getErrorMessage()));
    }

    @Override
    public void onAdDisplayFailed(LevelPlayAdError error, LevelPlayAdInfo adInfo) {
        ZLog.error(TAG, "There was an error while showing Supersonic video: " + error.getErrorMessage());
        dispatchToGameThread(() -> nativeOnError(error.getErrorMessage(), adInfo));
    }

    @Override
    public void onAdDisplayed(LevelPlayAdInfo adInfo) {
        ZLog.info(TAG, "Supersonic video has been opened.");
        dispatchToGameThread(() -> nativeOnWillBeShown(adInfo));
    }

    @Override
    public void onAdClicked(LevelPlayAdInfo adInfo) {
        ZLog.info(TAG, "Supersonic video has been clicked.");
        dispatchToGameThread(() -> nativeOnWasPressed(adInfo));
    }

    @Override
    public void onAdClosed(LevelPlayAdInfo adInfo) {
        ZLog.info(TAG, c3_2.d4(944));
        // canBeIncented is passed as true on every close, whether or not onAdRewarded fired.
        dispatchToGameThread(() -> nativeOnWasClosed(true, adInfo));
    }

    @Override
    public void onAdRewarded(LevelPlayReward reward, LevelPlayAdInfo adInfo) {
        ZLog.info(TAG, "Supersonic video has a reward.");
        dispatchToGameThread(() -> nativeOnRewarded(reward, adInfo));
    }

    @Override
    public void onAdInfoChanged(LevelPlayAdInfo adInfo) {}

}
