/* Stand-in for LevelPlay's ad info (see LevelPlay). */
package com.unity3d.mediation;

public class LevelPlayAdInfo {
}
