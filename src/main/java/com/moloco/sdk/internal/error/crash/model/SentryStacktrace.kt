/*
 * Serializable stack trace that keeps its SentryFrame entries in list order.
 */
package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.Serializable

@Serializable
class SentryStacktrace(
    val frames: List<SentryFrame>
)
