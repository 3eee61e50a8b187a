/*
 * Serializable crash-report holder that nests the debug image list under an images key.
 */
package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.Serializable

@Serializable
internal class DebugMeta(
    val images: List<DebugImage>,
)
