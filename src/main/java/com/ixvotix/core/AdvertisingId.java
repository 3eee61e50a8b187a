package com.ixvotix.core;

/**
 * The advertising id itself is read by ZAdContext.
 */
public class AdvertisingId {
    /** Posted on ZAdContext's ad event bus once the advertising id is known. */
    public static class Updated {
    }
}
