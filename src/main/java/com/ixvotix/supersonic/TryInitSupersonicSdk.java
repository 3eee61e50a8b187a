package com.ixvotix.supersonic;

/**
 * Posted by AndroidDelayedInit.notifyTryInit() when the engine lets LevelPlay start.
 */
public class TryInitSupersonicSdk {
}
