/* Stand-in for AppLovin MAX's MaxAd: the ad an event is about (see ads.MaxFullscreenAd). */
package com.applovin.mediation;

public class MaxAd {
}
