/* Stand-in for LevelPlay's impression listener (see LevelPlay). */
package com.unity3d.mediation.impression;

public interface LevelPlayImpressionDataListener {
    void onImpressionData(LevelPlayImpressionData impressionData);
}
