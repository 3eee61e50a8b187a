/*
 * Serializable device description for crash reports, where every field is optional and decodes as
 * null when absent.
 */
package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal class DeviceContext(
    val model: String? = null,
    val family: String? = null,
    val arch: String? = null,
    val locale: String? = null,
    @SerialName("screen_height_pixels") val screenHeightPixels: Int? = null,
    @SerialName("screen_width_pixels") val screenWidthPixels: Int? = null,
    val simulator: Boolean? =null,
)
