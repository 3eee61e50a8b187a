package com.moloco.sdk.internal.error.crash.model

/**
 * A stored event timing.
 */
internal class EventTiming(
    val timestamp: Long,
    val eventId: String,
    val durationMs: Long,
)
