/*
 * Serializable SDK identity: the name falls back to the default constant, while the version has no
 * default and must be given.
 */
package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.Serializable

/**
 * SDK version information.
 */
@Serializable
class SdkVersionInfo(
    val name: String = DEFAULT_SDK_NAME,
    val version: String,
) {
    companion object {
        const val DEFAULT_SDK_NAME = "moloco.sentry.android"
    }
}
