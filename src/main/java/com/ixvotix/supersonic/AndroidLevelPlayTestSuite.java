package com.ixvotix.supersonic;

import com.unity3d.mediation.LevelPlay;
import com.zf3.core.ZLog;
import com.zf3.core.events.GameActivityOnDestroyCalled;

import org.greenrobot.eventbus.j_2;
import org.json.JSONException;

import p6.b_2;

public class AndroidLevelPlayTestSuite {
    private static final String Tag = "AndroidLevelPlayTestSuite";

    /**
     * Set only by OnSupersonicInitialised, which the initializer posts 3000 ms after LevelPlay
     * reports a successful init.
     */
    private boolean m_supersonicInitialized = false;

    public AndroidLevelPlayTestSuite() {
        b_2.g().e().t(this);
    }

    public void cleanup() {
        b_2.g().e().y(this);
    }

    public boolean isEnabled() {
        return false;
    }

    /**
     * Initialization is checked before isEnabled(), and either failing check only logs and
     * returns.
     */
    public void launch() throws JSONException {
        if (!m_supersonicInitialized) {
            ZLog.J(Tag, "Trying to launch Test Suite, but Supersonic SDK is not initialized yet");
            return;
        }

        if (!isEnabled()) {
            ZLog.J(Tag, "Trying to launch Test Suite, but it's not enabled in the ZBuildConfig");
            return;
        }

        LevelPlay.launchTestSuite(b_2.g().c());
    }

    @j_2
    public void onMainActivityDestroyed(GameActivityOnDestroyCalled event) {
        b_2.g().e().y(this);
    }

    @j_2
    public void onSupersonicInitialised(OnSupersonicInitialised event) {
        m_supersonicInitialized = true;
    }
}
