/* Stand-in for a LevelPlay reward (see LevelPlay). */
package com.unity3d.mediation.rewarded;

public class LevelPlayReward {
}
