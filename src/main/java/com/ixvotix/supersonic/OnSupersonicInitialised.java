package com.ixvotix.supersonic;

/**
 * Posted on the main event bus by SupersonicInitializer 3 s after LevelPlay reports a successful
 * init.
 */
public class OnSupersonicInitialised {
}
