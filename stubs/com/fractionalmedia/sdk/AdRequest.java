/* Stand-in for one AdZone ad request (see AdZone). */
package com.fractionalmedia.sdk;

import standin.AdService;

public class AdRequest {
    private final RewardedAdRequestListener listener;
    private boolean ready;

    AdRequest(RewardedAdRequestListener listener) {
        this.listener = listener;
    }

    void loaded() {
        ready = true;
        listener.OnLoaded(this);
    }

    public boolean isReadyToShow() {
        return ready;
    }

    /** Without a loaded ad nothing happens. */
    public void Show() {
        if (!ready)
            return;
        ready = false;
        AdService.post(() -> {
            listener.OnExpanded(this);
            listener.shouldRewardUser();
            listener.OnCollapsed(this);
        });
    }
}
