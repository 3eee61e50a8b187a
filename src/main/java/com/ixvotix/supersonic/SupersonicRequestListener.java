package com.ixvotix.supersonic;

import com.ironsource.mediationsdk.logger.IronSourceError;

/**
 * Told by a wrapper once whether its ad request was answered with a loaded ad.
 */
public interface SupersonicRequestListener {
	void onInterstitialRequestSucceeded();

	void onInterstitialRequestFailed(IronSourceError error);
}
