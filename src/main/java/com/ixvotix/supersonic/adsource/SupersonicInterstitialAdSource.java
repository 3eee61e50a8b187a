/*
 * Adapts a LevelPlay interstitial ad to the AndroidAbstractInterstitialAdSource contract and
 * forwards each SDK callback to a native method on the game thread. The constructor registers on
 * the event bus. configure creates the ad and loads it at once if the SDK is initialised;
 * otherwise onSupersonicInitialised starts the load later. m_loadInProgress is set before each
 * loadAd and cleared by both load callbacks, so cache and the init event do not start a second
 * load while one runs. cleanup detaches the SDK listener and unregisters from the bus.
 */
package com.ixvotix.supersonic.adsource;

import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener;
import com.ixvotix.core.adsource.AndroidAbstractInterstitialAdSource;
import com.ixvotix.supersonic.OnSupersonicInitialised;
import com.ixvotix.supersonic.SupersonicInitializer;
import com.zf3.core.ZLog;
import com.zf3.threads.IThreadManager;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

import services.ServiceLocator;

public class SupersonicInterstitialAdSource extends AndroidAbstractInterstitialAdSource 
                                            implements LevelPlayInterstitialAdListener {

    private static final String TAG = "SupersonicInterstitialAdSource";

    /**
     * Registers for SDK initialisation events; the ad object is created in configure.
     */
    SupersonicInterstitialAdSource() {
        // Registration happens before configure, so an init event may arrive while
        // m_interstitialAd is still null; the handler then does nothing and configure's own check
        // covers the load.
        ServiceLocator.getInstance().getEventBus().register(this);
    }

    //--------------------------------------------------------------
    // private
    //--------------------------------------------------------------
    private String m_placement = null;

    /**
     * Replaced on each configure call.
     */
    private LevelPlayInterstitialAd m_interstitialAd = null;

    /**
     * Set just before every loadAd and cleared only in onAdLoaded and onAdLoadFailed.
     */
    private boolean m_loadInProgress = false;

    private void dispatchToGameThread(Runnable runnable) {
        IThreadManager threadManager = ServiceLocator.getInstance().getService(IThreadManager.class);

        // Without a thread manager the callback is logged and dropped, so the native side never
        // hears of that event.
        if (threadManager == null) {
            ZLog.error(TAG, "Thread manager is absent! Can't send callbacks.");
        } else {
            threadManager.runOnGameThread(runnable);
        }
    }

    //--------------------------------------------------------------
    @Override
    public void cleanup() {
        if(m_interstitialAd != null){
            // Detaching keeps late SDK callbacks from reaching the natives after cleanup; the ad
            // object itself is kept.
            m_interstitialAd.setListener(null);
        }
        
        try {
            // Any exception from unregistering is swallowed, so cleanup still returns normally.
            ServiceLocator.getInstance().getEventBus().unregister(this);
        } catch (Exception e) {
            // Unregistering failures are ignored
        }
    }

    /**
     * Configure the ad source with the specified ad unit ID.
     * Creates the ad object and loads it right away if the SDK is already initialized;
     * otherwise loading starts once the SDK reports initialisation.
     * 
     * @param adUnitId The Supersonic ad unit ID to use
     */
    public void configure(String adUnitId)
    {
        ZLog.debug(TAG, "Configuring with ad unit ID: " + adUnitId);
        
        // Each call builds a new ad object, replacing any earlier one.
        m_interstitialAd = new LevelPlayInterstitialAd(adUnitId);
        m_interstitialAd.setListener(this);

        // If SDK is already initialized, load immediately
        if (SupersonicInitializer.isInitialized()) {
            ZLog.debug(TAG, "SDK already initialized, loading ad immediately.");
            // The flag is set here too, so a cache call or init event before this load finishes
            // does not load again.
            m_loadInProgress = true;
            m_interstitialAd.loadAd();
        }
    }

    //--------------------------------------------------------------
    @Override
    public void cache()
    {
        // Only load if we have an ad object and not already loading
        if (m_interstitialAd != null && !m_loadInProgress) {
            // Does nothing before configure or during a load; unlike the init handler it does not
            // check isAdReady, so a loaded ad can be loaded again.
            m_loadInProgress = true;
            m_interstitialAd.loadAd();
        }
    }

    //--------------------------------------------------------------
    @Override
    public boolean isReady()
    {
        // Asks the SDK directly; the loading flag is not consulted.
        return m_interstitialAd != null && m_interstitialAd.isAdReady();
    }

    //--------------------------------------------------------------
    @Override
    public void show()
    {
        ZLog.debug(TAG, "Show interstitial with placement: " + m_placement);

        if (m_interstitialAd == null) {
            ZLog.error(TAG, "Interstitial ad not configured. Call configure() first.");
            return;
        }

        if (m_placement != null) {
            // Readiness is not checked before showing; a failure to show arrives through
            // onAdDisplayFailed.
            m_interstitialAd.showAd(ServiceLocator.getInstance().getActivity(), m_placement);
        } else {
            m_interstitialAd.showAd(ServiceLocator.getInstance().getActivity());
        }
    }

    //--------------------------------------------------------------
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSupersonicInitialised(OnSupersonicInitialised event) {
        // SDK initialized, now we can load the ad if it was configured
        if (m_interstitialAd != null && !m_interstitialAd.isAdReady() && !m_loadInProgress) {
            // Reached only when configured, not yet ready and not loading; ThreadMode.MAIN makes
            // EventBus deliver this on the main thread.
            ZLog.debug(TAG, "SDK initialized, loading ad.");
            m_loadInProgress = true;
            m_interstitialAd.loadAd();
        }
    }

    //--------------------------------------------------------------
    public void setPlacement(String placement) {
        // Null and empty strings both become null, which selects the showAd overload without a
        // placement.
        m_placement = placement == null || placement.isEmpty() ? null : placement;
    }

    //--------------------------------------------------------------
    // Supersonic interstitial ad listener
    //--------------------------------------------------------------
    @Override
    public void onAdClicked(LevelPlayAdInfo info) {
        ZLog.info(TAG, "Supersonic interstitial clicked.");
        // Each SDK callback is turned into a lambda that runs its native method later on the game
        // thread, capturing the SDK info object.
        dispatchToGameThread(() -> nativeOnWasPressed(info));
    }

    @Override
    public void onAdClosed(LevelPlayAdInfo info) {
        ZLog.info(TAG, "Supersonic interstitial close.");
        // isCompleted is always reported as true.
        dispatchToGameThread(() -> nativeOnWasClosed(true, info));
    }

    @Override
    public void onAdDisplayFailed(LevelPlayAdError error, LevelPlayAdInfo info) {
        ZLog.error(TAG, "Supersonic interstitial failed to show: " + error.getErrorMessage());
        // Only the message reaches native code; the SDK error code is dropped.
        dispatchToGameThread(() -> nativeOnError(error.getErrorMessage(), info));
    }

    @Override
    public void onAdDisplayed(LevelPlayAdInfo info) {
        ZLog.info(TAG, "Supersonic interstitial shown.");
        dispatchToGameThread(() -> nativeOnWillBeShown(info));
    }

    @Override
    public void onAdInfoChanged(LevelPlayAdInfo info) {
        // Not used, but required by interface
    }

    @Override
    public void onAdLoadFailed(LevelPlayAdError error) {
        // The flag is cleared before dispatching, so a cache call made from the game-thread
        // callback can start a retry.
        m_loadInProgress = false;
        ZLog.error(TAG, "Supersonic interstitial failed to load: " + error.getErrorMessage());
        dispatchToGameThread(() -> nativeOnLoadFailed(error.getErrorMessage()));
    }

    @Override
    public void onAdLoaded(LevelPlayAdInfo info) {
        // Cleared before dispatch so a later cache call may load again.
        m_loadInProgress = false;
        ZLog.info(TAG, "Supersonic interstitial ready.");
        dispatchToGameThread(() -> nativeOnLoaded(info));
    }

    //--------------------------------------------------------------
    // Natives
    //--------------------------------------------------------------
    private native void nativeOnWillBeShown(Object info);
    private native void nativeOnWasClosed(boolean isCompleted, Object info);
    private native void nativeOnWasPressed(Object info);
    private native void nativeOnLoadFailed(String message);
    private native void nativeOnError(String message, Object info);
    private native void nativeOnLoaded(Object info);
    private native void nativeOnRewarded(Object reward, Object info);
}
