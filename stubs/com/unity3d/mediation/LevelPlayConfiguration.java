/* Stand-in for the configuration LevelPlay hands over after init (see LevelPlay). */
package com.unity3d.mediation;

public class LevelPlayConfiguration {
}
