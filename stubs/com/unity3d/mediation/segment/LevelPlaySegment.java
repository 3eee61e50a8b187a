/* Stand-in for LevelPlay's user segment (see LevelPlay): only its name shows, in the impressions. */
package com.unity3d.mediation.segment;

public class LevelPlaySegment {
    private String segmentName;

    public void setSegmentName(String segmentName) {
        this.segmentName = segmentName;
    }

    public String getSegmentName() {
        return segmentName;
    }

    public void setPaying(boolean paying) {
    }

    public void setIapTotal(double iapTotal) {
    }

    public void setUserCreationDate(long userCreationDate) {
    }

    public void setCustom(String key, String value) {
    }
}
