/*
 * Forwards each LevelPlay impression to native code: the constructor registers a listener that
 * calls the native onImpressionData, and cleanup removes that same listener.
 */
package com.ixvotix.supersonic;

import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.impression.LevelPlayImpressionData;
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener;

public class SupersonicImpressionDataListener {
	private final LevelPlayImpressionDataListener m_impressionDataListener;

	public SupersonicImpressionDataListener() {
		// Kept in a field so cleanup passes the very object that was added.
		m_impressionDataListener = this::onImpressionData;
		LevelPlay.addImpressionDataListener(m_impressionDataListener);
	}

	public void cleanup() { LevelPlay.removeImpressionDataListener(m_impressionDataListener); }

	public native void onImpressionData(LevelPlayImpressionData impressionData);
}
