package com.moloco.sdk.internal.error.crash

/**
 * Single source of truth for which classes/packages belong to the crash-reporting
 * machinery itself versus which classes belong to the broader Moloco SDK family.
 */
object MolocoStackPrefixes {

    /** Package that owns every crash-reporting-machinery class. */
    const val PACKAGE_NAME: String = "com.moloco.sdk.internal.error.crash"

    /** Class-name prefixes of the Moloco SDK family. Order is not significant. */
    val MOLOCO_PREFIXES: List<String> = listOf(
        "com.moloco.sdk.",
        "com.google.ads.mediation.moloco",
        "com.ironsource.adapters.moloco",
        "com.applovin.mediation.adapters.Moloco"
    )

    /**
     * True if [className] belongs to the crash-reporting machinery itself.
     */
    fun isCrashReportingClass(className: String): Boolean =
        className.startsWith(PACKAGE_NAME)

    /**
     * True if [className] belongs to the broader Moloco SDK family.
     */
    fun isMolocoClassName(className: String): Boolean =
        MOLOCO_PREFIXES.any(className::startsWith)
}
