package com.moloco.sdk.internal.error.crash

import com.moloco.sdk.Init

private const val MILLIS_PER_DAY: Long = 1_000L * 60L * 60L * 24L

/**
 * Resolves tunables from server-provided config: values the server did not send fall back to the
 * built-in default; ranged values are clamped so degenerate ones can't weaken the pipeline, and
 * the remaining values fall back to the default when they are not positive.
 */
internal fun Init.SDKInitResponse.CrashReportingConfig.toTunables(): CrashReportingTunables {
    // The server sends TTL in whole days, so the default is converted back to days: 864,000,000 /
    // 86,400,000 = 10. The result is multiplied into a Long, because 90 days (7,776,000,000 ms)
    // exceeds the Int range.
    val defaults = CrashReportingTunables.DEFAULT
    return CrashReportingTunables(
        maxStoredReports =
            hasMaxStoredReports().selectInRangeOr(maxStoredReports, defaults.maxStoredReports, 1..200),
        maxDeliveryAttempts =
            hasMaxDeliveryAttempts().selectInRangeOr(maxDeliveryAttempts, defaults.maxDeliveryAttempts, 1..50),
        reportTtlMs =
            hasReportTtlDays().selectInRangeOr(
                reportTtlDays,
                (defaults.reportTtlMs / MILLIS_PER_DAY).toInt(),
                1..90
            ) * MILLIS_PER_DAY,
        maxAnrsPerScan =
            hasMaxAnrsPerScan().selectInRangeOr(maxAnrsPerScan, defaults.maxAnrsPerScan, 1..16),
        maxThreadsPerAnr =
            hasMaxThreadsPerAnr().selectInRangeOr(maxThreadsPerAnr, defaults.maxThreadsPerAnr, 1..250),
        maxFramesPerStack =
            hasMaxFramesPerStack().selectInRangeOr(maxFramesPerStack, defaults.maxFramesPerStack, 1..250),
        maxCauseChainDepth =
            hasMaxCauseDepth().selectInRangeOr(maxCauseDepth, defaults.maxCauseChainDepth, 1..20),
        maxAnrTotalFrames =
            hasMaxAnrTotalFrames().selectPositiveOr(maxAnrTotalFrames, defaults.maxAnrTotalFrames),
        maxReportChars =
            hasMaxReportChars().selectPositiveOr(maxReportChars, defaults.maxReportChars),
    )
}

/** Uses the backend value only when the flag is set and the value is positive; otherwise the client default. */
private fun Boolean.selectPositiveOr(backendValue: Int, clientDefault: Int): Int =
    if (this && backendValue > 0) backendValue else clientDefault

/** Clamps the backend value into [range] when the flag is set; otherwise the client default. */
private fun Boolean.selectInRangeOr(backendValue: Int, clientDefault: Int, range: IntRange): Int =
    if (this) backendValue.coerceIn(range) else clientDefault
