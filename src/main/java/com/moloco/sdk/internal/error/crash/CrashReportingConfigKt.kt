package com.moloco.sdk.internal.error.crash

import com.moloco.sdk.internal.error.crash.CrashReportingConfig
import com.moloco.sdk.internal.configs.CrashReportingConfigDefaults
import com.moloco.sdk.internal.services.config.ConfigService

/**
 * Returns the effective [CrashReportingConfig] for this service.
 *
 * Falls back to [CrashReportingConfigDefaults] when the service holds no such config.
 */
fun ConfigService.getCrashReportingConfig(): CrashReportingConfig =
    get(CrashReportingConfig::class.java, defaultValue = CrashReportingConfigDefaults.get())

/** Whether MVP (Java/Kotlin) crash reporting should run. */
fun ConfigService.isCrashReportingEnabled(): Boolean = getCrashReportingConfig().isCrashReportingEnabled

/** Whether ANR detection should run. */
fun ConfigService.isAnrReportingEnabled(): Boolean = getCrashReportingConfig().isAnrReportingEnabled
