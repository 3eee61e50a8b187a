package com.ixvotix.core;

/**
 * Posted on the main event bus when the player's consent changes; receivers read the new value
 * from AndroidAdSettings.nativeIsConsentGiven().
 */
public class GdprConsentStatusChanged {
}
