/* Stand-in for the Mintegral SDK's interstitial video (see com.mintegral.msdk.MTGVideoHandler). */
package com.mintegral.msdk.interstitialvideo.out;

import android.app.Activity;

import com.mintegral.msdk.MTGVideoHandler;

public class MTGInterstitialVideoHandler extends MTGVideoHandler<InterstitialVideoListener> {
    public MTGInterstitialVideoHandler(Activity activity, String unitId) {
        super(activity, unitId);
    }

    public void show() {
        // The listener always hears isCompleteView as true here, while the Mintegral SDK reports
        // whether the viewer watched the video through.
        play(() -> listener.onAdClose(true));
    }
}
