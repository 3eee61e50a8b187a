/* Stand-in for one LevelPlay interstitial ad (see com.unity3d.mediation.LevelPlay). */
package com.unity3d.mediation.interstitial;

import com.unity3d.mediation.LevelPlayAdStandIn;

public class LevelPlayInterstitialAd extends LevelPlayAdStandIn<LevelPlayInterstitialAdListener> {
    public LevelPlayInterstitialAd(String adUnitId) {
    }
}
