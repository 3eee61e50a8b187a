/* Stand-in for the Mintegral SDK's interstitial video listener (see com.mintegral.msdk.MIntegralSDK). */
package com.mintegral.msdk.interstitialvideo.out;

import com.mintegral.msdk.MTGVideoHandler;

public interface InterstitialVideoListener extends MTGVideoHandler.Listener {
    void onAdClose(boolean isCompleteView);

    void onEndcardShow(String unitId);
}
