package com.ixvotix.supersonic;

import com.ironsource.mediationsdk.logger.IronSourceError;

/**
 * Told by a wrapper how the ad it shows goes.
 */
public interface SupersonicShowListener {
	void onInterstitialError(IronSourceError error);

	void onInterstitialStarted();

	void onInterstitialEnded();

	void onInterstitialClicked();
}
