/*
 * Converts CrashReport to and from JSON text through one Json instance, configured once at
 * initialization.
 */
package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

internal object CrashReportCodec {
    private val json: Json =
        Json {
            configureJson()
        }

    fun encode(report: CrashReport): String = json.encodeToString(CrashReport.serializer(), report)
    fun decode(raw: String): CrashReport = json.decodeFromString(CrashReport.serializer(), raw)

    /**
     * Defaults are written out, null fields are dropped, and decode skips any keys that
     * CrashReport lacks.
     */
    private fun JsonBuilder.configureJson() {
        encodeDefaults = true
        explicitNulls = false
        ignoreUnknownKeys = true
    }
}
