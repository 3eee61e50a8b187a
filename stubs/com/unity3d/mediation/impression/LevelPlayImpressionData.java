/* Stand-in for the data of one LevelPlay impression (see LevelPlay). */
package com.unity3d.mediation.impression;

public class LevelPlayImpressionData {
    private final String segmentName;

    public LevelPlayImpressionData(String segmentName) {
        this.segmentName = segmentName;
    }

    public String getSegmentName() {
        return segmentName;
    }
}
