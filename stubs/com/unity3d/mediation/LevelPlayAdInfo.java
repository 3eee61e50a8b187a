/* Stand-in for LevelPlay's ad info (see LevelPlay). */
package com.unity3d.mediation;

public class LevelPlayAdInfo {
    private final String adUnitId;
    private final String placementName;

    public LevelPlayAdInfo(String adUnitId, String placementName) {
        this.adUnitId = adUnitId;
        this.placementName = placementName;
    }
}
