/* Stand-in for LevelPlay's interstitial listener (see com.unity3d.mediation.LevelPlay). */
package com.unity3d.mediation.interstitial;

import com.unity3d.mediation.LevelPlayAdStandIn;

public interface LevelPlayInterstitialAdListener extends LevelPlayAdStandIn.Listener {
}
