/*
 * Models one crash event for JSON serialization, with eventId and debugMeta written under
 * snake_case keys and every other property under its own name. Platform, level, environment, user,
 * tags and extra have defaults, so callers must supply only eventId, timestamp, release, sdk,
 * exception and contexts.
 */
package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The threads and debugMeta properties default to null, so with explicitNulls off in the codec
 * they are left out of the JSON.
 */
@Serializable
internal class CrashReport(
    @SerialName("event_id")
    val eventId: String,
    val timestamp: Long,
    val platform: String = JAVA_PLATFORM,
    val level: String = FATAL_LEVEL,
    val environment: String = PRODUCTION_ENVIRONMENT,
    val release: String,
    val sdk: SdkVersionInfo,
    val user: SentryUser = SentryUser(),
    val exception: ExceptionValues,
    val threads: ThreadValues? = null,
    @SerialName("debug_meta")
    val debugMeta: DebugMeta? = null,
    val contexts: Contexts,
    val tags: Map<String, String> = emptyMap(),
    val extra: Map<String, String> = emptyMap(),
) {
    /**
     * The first three constants supply the defaults above, and the rest are string constants named
     * as tag keys.
     */
    internal companion object {
        internal const val JAVA_PLATFORM = "java"
        internal const val FATAL_LEVEL = "fatal"
        internal const val PRODUCTION_ENVIRONMENT = "production"

        internal const val PLATFORM_TAG = "platform"
        internal const val ANDROID_OS = "android"
        internal const val OS_TAG = "OS"
        internal const val APP_TAG = "App"
        internal const val APP_VERSION_TAG = "AppVersion"
        internal const val BUNDLE_ID_TAG = "BundleID"
        internal const val APP_VERSION_MISMATCH_TAG = "appVersionMismatch"
        internal const val IDFA_TAG = "idfa"
        internal const val IDFV_TAG = "idfv"
        internal const val REGION_FORMAT_TAG = "regionFormat"
        internal const val LOW_POWER_MODE_TAG = "lowPowerModeEnabled"
        internal const val PID_TAG = "pid"
        internal const val PROCESSING_TIME_TAG = "processingTime"
        internal const val CRASH_FROM_OLDER_VERSION_TAG = "crashFromOlderAppVersion"
    }
}
