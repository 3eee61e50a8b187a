/*
 * Serializable runtime details whose name defaults to the ART constant and whose version is
 * optional.
 */
package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.Serializable

/**
 * Runtime (ART/JVM) information.
 */
@Serializable
class RuntimeContext(
    val name: String = DEFAULT_RUNTIME_NAME,
    val version: String? = null,
) {
    companion object {
        const val DEFAULT_RUNTIME_NAME = "ART"
    }
}
