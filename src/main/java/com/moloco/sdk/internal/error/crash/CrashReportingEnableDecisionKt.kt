/*
 * Chooses the crash-reporting config to use, or null when none qualifies.
 */
package com.moloco.sdk.internal.error.crash

import com.moloco.sdk.internal.error.crash.CrashReportingConfig

fun resolveConfig(
    enabled: Boolean,
    config: CrashReportingConfig,
    overrideUrl: String? = null,
    defaultUrl: String? = null
): CrashReportingConfig? = when {
    // When disabled, a blank override falls through to defaultUrl; if both are blank the result is
    // null.
    enabled -> config.takeIf { it.isEnabled && it.url.isNotBlank() }
    else -> (overrideUrl?.takeIf { it.isNotBlank() } ?: defaultUrl?.takeIf { it.isNotBlank() })
        ?.let { CrashReportingConfig(isEnabled = true, url = it) }
}
