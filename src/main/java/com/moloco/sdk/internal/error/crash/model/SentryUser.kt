/*
 * Serializable user record whose only field defaults to the AUTO_VALUE placeholder.
 */
package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class SentryUser(
    @SerialName("ip_address") val ipAddress: String = AUTO_VALUE
) {
    companion object {
        /**
         * Used only when no ipAddress is passed; kotlinx.serialization omits default values unless
         * encodeDefaults is enabled.
         */
        const val AUTO_VALUE = "{{auto}}"
    }
}
