/* Stand-in for the AdZone SDK's rewarded ad listener (see AdZone). */
package com.fractionalmedia.sdk;

public interface RewardedAdRequestListener {
    void OnLoaded(AdRequest request);

    void OnFailed(AdRequest request, AdZoneError error);

    void OnClicked(AdRequest request);

    void OnExpanded(AdRequest request);

    void OnCollapsed(AdRequest request);

    void shouldRewardUser();
}
