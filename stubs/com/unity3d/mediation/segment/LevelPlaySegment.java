/* Stand-in for LevelPlay's user segment (see LevelPlay). */
package com.unity3d.mediation.segment;

import java.util.HashMap;
import java.util.Map;

public class LevelPlaySegment {
    private String segmentName;
    private boolean paying;
    private double iapTotal;
    private long userCreationDate;
    private final Map<String, String> custom = new HashMap<>();

    public void setSegmentName(String segmentName) {
        this.segmentName = segmentName;
    }

    public String getSegmentName() {
        return segmentName;
    }

    public void setPaying(boolean paying) {
        this.paying = paying;
    }

    public void setIapTotal(double iapTotal) {
        this.iapTotal = iapTotal;
    }

    public void setUserCreationDate(long userCreationDate) {
        this.userCreationDate = userCreationDate;
    }

    public void setCustom(String key, String value) {
        custom.put(key, value);
    }
}
