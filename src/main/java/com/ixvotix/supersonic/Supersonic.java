/*
 * Sets the LevelPlay segment name, reusing the stored segment definition when it parses so its
 * other fields are kept, and otherwise starting from an empty segment.
 */
package com.ixvotix.supersonic;

import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.segment.LevelPlaySegment;

class Supersonic {
 public Supersonic()
 {
 }

    public void setSegment(String segmentName) {
        LevelPlaySegment segmentDefinition = SupersonicInitializer.getSegmentDefinition();
        if(segmentDefinition == null) {
            segmentDefinition = new LevelPlaySegment();
        }
        segmentDefinition.setSegmentName(segmentName);
        LevelPlay.setSegment(segmentDefinition);
    }
 }
