/*
 * Serializable operating-system details for a crash event: the name defaults to the Android
 * constant, the other fields are optional, and apiLevel serializes as api_level.
 */
package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Operating system information for a crash event.
 */
@Serializable
class OsContext(
    val name: String = DEFAULT_OS_NAME,
    val version: String? = null,
    val build: String? = null,
    @SerialName("api_level") val apiLevel: Int? = null,
) {
    companion object {
        const val DEFAULT_OS_NAME = "Android"
    }
}
