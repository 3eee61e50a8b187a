/*
 * Serializable wrapper that places a thread list under the JSON key "values".
 */
package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.Serializable

@Serializable
class ThreadValues(
    val values: List<SentryThread>
)
