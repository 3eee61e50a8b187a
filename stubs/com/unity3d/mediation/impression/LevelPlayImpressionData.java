/* Stand-in for the data of one LevelPlay impression (see LevelPlay). */
package com.unity3d.mediation.impression;

import com.unity3d.mediation.LevelPlayAdInfo;

public class LevelPlayImpressionData {
    private final LevelPlayAdInfo adInfo;
    private final String segmentName;

    public LevelPlayImpressionData(LevelPlayAdInfo adInfo, String segmentName) {
        this.adInfo = adInfo;
        this.segmentName = segmentName;
    }

    public String getSegmentName() {
        return segmentName;
    }
}
