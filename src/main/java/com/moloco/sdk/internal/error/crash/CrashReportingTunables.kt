/*
 * Holds the limits the crash-reporting pipeline runs under, with DEFAULT giving the built-in
 * values that toTunables falls back to.
 */
package com.moloco.sdk.internal.error.crash

/**
 * Resolved crash-reporting tunables: server-provided config clamped to safe ranges.
 */
data class CrashReportingTunables(
    val maxStoredReports: Int,
    val maxDeliveryAttempts: Int,
    val reportTtlMs: Long,
    val maxAnrsPerScan: Int,
    val maxThreadsPerAnr: Int,
    val maxFramesPerStack: Int,
    val maxCauseChainDepth: Int,
    val maxAnrTotalFrames: Int,
    val maxReportChars: Int,
) {
    companion object {
        /**
         * One day is 86,400,000 ms, so the ten-day default TTL is 864,000,000 ms.
         */
        private const val MILLIS_PER_DAY = 1_000L * 60L * 60L * 24L

        /**
         * 512 * 1,024 gives a 524,288-character report cap.
         */
        val DEFAULT = CrashReportingTunables(
            maxStoredReports = 20,
            maxDeliveryAttempts = 10,
            reportTtlMs = 10 * MILLIS_PER_DAY,
            maxAnrsPerScan = 5,
            maxThreadsPerAnr = 40,
            maxFramesPerStack = 250,
            maxCauseChainDepth = 20,
            maxAnrTotalFrames = 2_000,
            maxReportChars = 512 * 1_024
        )
    }
}
