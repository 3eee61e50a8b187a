/*
 * Forwards each AdZone rewarded-request callback to a replaceable inner listener and drops the
 * callback when none is set. The SDK keeps this proxy for the whole life of a request. That lets
 * the provider detach on cancel, and lets AdzoneVideo take over the callbacks after loading
 * without registering anew.
 */
package com.ixvotix.adzone;

import com.fractionalmedia.sdk.AdRequest;
import com.fractionalmedia.sdk.AdZoneError;
import com.fractionalmedia.sdk.RewardedAdRequestListener;

public class RewardedAdRequestListenerProxy implements RewardedAdRequestListener
{
    /**
     * Null until set, and set back to null by cancel; every forwarding method checks it before
     * calling.
     */
    private RewardedAdRequestListener m_listener;

    public void setListener(RewardedAdRequestListener listener) {
        this.m_listener = listener;
    }

    @Override
    public void OnLoaded(AdRequest adRequest) {

        if(this.m_listener!=null) {
            this.m_listener.OnLoaded(adRequest);
        }
    }

    @Override
    public void OnFailed(AdRequest adRequest, AdZoneError adZoneError) {

        if(this.m_listener!=null) {
            this.m_listener.OnFailed(adRequest, adZoneError);
        }
    }

    @Override
    public void OnClicked(AdRequest adRequest) {

        if(this.m_listener!=null) {
            this.m_listener.OnClicked(adRequest);
        }
    }

    @Override
    public void OnExpanded(AdRequest adRequest) {

        if(this.m_listener!=null) {
            this.m_listener.OnExpanded(adRequest);
        }
    }

    @Override
    public void OnCollapsed(AdRequest adRequest) {

        if(this.m_listener!=null) {
            this.m_listener.OnCollapsed(adRequest);
        }
    }

    @Override
    public void shouldRewardUser() {

        if(this.m_listener!=null) {
            this.m_listener.shouldRewardUser();
        }
    }
}
