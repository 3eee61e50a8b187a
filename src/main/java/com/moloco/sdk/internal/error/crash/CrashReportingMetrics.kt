package com.moloco.sdk.internal.error.crash

import com.moloco.sdk.acm.CountEvent
import com.moloco.sdk.acm.recorder.MetricsRecorder
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.client_metrics_data.MetricEvent
import com.moloco.sdk.internal.client_metrics_data.MetricTag
import com.moloco.sdk.internal.error.crash.delivery.DeliveryOutcome

/**
 * Facade for recording crash-reporting lifecycle metrics.
 *
 * Every recording call is wrapped in a local try/catch so that a misbehaving
 * metrics backend can never propagate out and abort an in-flight crash report.
 */
class CrashReportingMetrics(private val metricsRecorder: MetricsRecorder) {

    /** Records whether the feature is enabled. */
    fun recordFeatureEnabled(enabled: Boolean) {
        // A disabled feature is recorded under the "failure" result tag, not under a separate
        // value.
        runSafely {
            metricsRecorder.recordCountEvent(
                CountEvent(MetricEvent.SdkFeatureEnabled.key())
                    .withTag(MetricTag.Feature.key(), FEATURE_NAME)
                    .withTag(MetricTag.Result.key(), if (enabled) RESULT_SUCCESS else RESULT_FAILURE)
            )
        }
    }

    /** Records that a Moloco-attributed Java/Kotlin crash was captured. */
    fun recordCrashDetected() {
        runSafely {
            metricsRecorder.recordCountEvent(CountEvent(MetricEvent.MolocoCrashDetected.key()))
        }
    }

    /** Records that a Moloco-attributed ANR was detected. */
    fun recordAnrDetected() {
        runSafely {
            metricsRecorder.recordCountEvent(CountEvent(MetricEvent.MolocoAnrDetected.key()))
        }
    }

    /** Records an unexpected internal failure in the crash-reporting pipeline. */
    fun recordInternalError(step: String) {
        runSafely {
            metricsRecorder.recordCountEvent(
                CountEvent(MetricEvent.CrashReportingInternalError.key())
                    .withTag(MetricTag.Step.key(), step)
            )
        }
    }

    /**
     * Records the `crash_report_sent` metric for the [outcome] of delivering a crash report,
     * and logs successful deliveries.
     */
    fun recordDeliveryOutcome(outcome: DeliveryOutcome, deliveryPath: String) {
        runSafely {
            when (outcome) {
                is DeliveryOutcome.Success -> {
                    // The log call sits inside runSafely, so a logger failure also drops the
                    // metric for this delivery.
                    MolocoLogger.info(TAG, "Crash report delivered via $deliveryPath")
                    metricsRecorder.recordCountEvent(
                        CountEvent(MetricEvent.CrashReportSent.key())
                            .withTag(MetricTag.Result.key(), RESULT_SUCCESS)
                            .withTag(MetricTag.DeliveryPath.key(), deliveryPath)
                    )
                }
                is DeliveryOutcome.Failure -> {
                    // Failures carry a reason tag but no delivery-path tag. Skipped outcomes
                    // record nothing.
                    metricsRecorder.recordCountEvent(
                        CountEvent(MetricEvent.CrashReportSent.key())
                            .withTag(MetricTag.Result.key(), RESULT_FAILURE)
                            .withTag(MetricTag.Reason.key(), outcome.reason)
                    )
                }
                is DeliveryOutcome.Skipped -> Unit
            }
        }
    }

    /**
     * Catches Throwable, including Errors, so no metrics or logging failure reaches the
     * crash-report path. Because it is inline, the block runs in the caller's frame with no lambda
     * allocation.
     */
    private inline fun runSafely(block: () -> Unit) {
        try {
            block()
        } catch (_: Throwable) {
            // Metrics must never break SDK/host behavior; failures are swallowed silently.
        }
    }

    companion object {
        private const val TAG = "CrashReportingMetrics"
        private const val FEATURE_NAME = "crash_reporting"
        private const val RESULT_SUCCESS = "success"
        private const val RESULT_FAILURE = "failure"
    }
}
