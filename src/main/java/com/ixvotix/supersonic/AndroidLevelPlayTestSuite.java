/*
 * Launches the LevelPlay test suite on request, but only after the event bus has delivered
 * OnSupersonicInitialised and isEnabled allows it. The object listens on the event bus from
 * construction until cleanup or the game activity's destroy event, and only that init event sets
 * the flag it keeps.
 */
package com.ixvotix.supersonic;

import com.unity3d.mediation.LevelPlay;
import com.zf3.core.ZLog;
import com.zf3.core.events.GameActivityOnDestroyCalled;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;

import services.ServiceLocator;

public class AndroidLevelPlayTestSuite {
    private static final String Tag = "AndroidLevelPlayTestSuite";

    /**
     * Stays false until OnSupersonicInitialised arrives, and nothing resets it.
     */
    private boolean m_supersonicInitialized = false;

    public AndroidLevelPlayTestSuite() {
        ServiceLocator.getInstance().getEventBus().register(this);
    }

    public void cleanup() {
        ServiceLocator.getInstance().getEventBus().unregister(this);
    }

    public boolean isEnabled() {
        return false;
    }

    public void launch() throws JSONException {
        // Refusals return without throwing, so the caller learns of them only from the log.
        if (!m_supersonicInitialized) {
            ZLog.warning(Tag, "Trying to launch Test Suite, but Supersonic SDK is not initialized yet");
            return;
        }

        if (!isEnabled()) {
            ZLog.warning(Tag, "Trying to launch Test Suite, but it's not enabled in the ZBuildConfig");
            return;
        }

        LevelPlay.launchTestSuite(ServiceLocator.getInstance().getActivity());
    }

    @Subscribe
    public void onMainActivityDestroyed(GameActivityOnDestroyCalled event) {
        ServiceLocator.getInstance().getEventBus().unregister(this);
    }

    @Subscribe
    public void onSupersonicInitialised(OnSupersonicInitialised event) {
        m_supersonicInitialized = true;
    }
}
