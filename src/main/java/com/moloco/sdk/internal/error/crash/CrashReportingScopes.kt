package com.moloco.sdk.internal.error.crash

import com.moloco.sdk.acm.recorder.MetricsRecorder
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.scheduling.Schedulers
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * Shared coroutine scope for crash reporting background work (internal handler cleanup, ANR scans, etc.).
 */
object CrashReportingScopes {
    private const val TAG = "CrashReportingScopes"

    // Scope is fully self-contained (local exception handler,
    // no global state manipulation).
    private val exceptionHandler: CoroutineExceptionHandler =
        object :
            AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
            override fun handleException(
                context: CoroutineContext,
                exception: Throwable,
            ) {
                // An exception thrown from a coroutine exception handler is not caught by the
                // scope. This catch keeps failures in logging or metrics inside the handler.
                try {
                    MolocoLogger.error(TAG, "Uncaught exception in crash-reporting scope", exception)
                    // A fresh metrics facade is built per failure from the no-mediation recorder.
                    // Its recording calls are already guarded by runSafely.
                    CrashReportingMetrics(MetricsRecorder.withNoMediation())
                        .recordInternalError("coroutine_handler")
                } catch (handlerError: Throwable) {
                    // Must never rethrow, so this error is swallowed
                }
            }
        }

    /**
     * The shared scope for crash reporting background work.
     * SupervisorJob so that a failure in one task does not cancel others.
     * Exceptions are caught by [exceptionHandler] to prevent propagation.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Schedulers.get().io + exceptionHandler)
}
