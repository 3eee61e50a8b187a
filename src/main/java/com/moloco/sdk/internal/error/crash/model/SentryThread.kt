/*
 * Serializable thread record with a crashed flag, an optional name and an optional stack trace.
 */
package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class SentryThread(
    @SerialName("id")
    val threadId: Long,
    val crashed: Boolean,
    val name: String? = null,
    val stacktrace: SentryStacktrace? = null
)
