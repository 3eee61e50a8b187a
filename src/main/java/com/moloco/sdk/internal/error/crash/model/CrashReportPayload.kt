package com.moloco.sdk.internal.error.crash.model

/**
 * A stored crash report.
 */
internal class CrashReportPayload(
    val timestamp: Long,
    val eventId: String,
    val reportJson: String,
    val crashAppVersion: String,
    val reportingUrl: String,
    val sizeBytes: Long,
    val attemptCount: Int,
    val startedAt: Long,
    val deadline: Long,
)
