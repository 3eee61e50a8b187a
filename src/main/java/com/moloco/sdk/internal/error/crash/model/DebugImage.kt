/*
 * Serializable debug image entry whose type defaults to PROGUARD_TYPE, so only the uuid has to be
 * given.
 */
package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.Serializable

@Serializable
internal class DebugImage(
    val type: String = PROGUARD_TYPE,
    val uuid: String,
) {
    internal companion object {
        internal const val PROGUARD_TYPE = "proguard"
    }
}
