/*
 * Schedules a background upload of a bid response to a URL chosen by the gate, and reports the
 * outcome as count metrics. upload decides on the caller's thread whether to send at all, then
 * launches post in the injected scope. post builds the JSON body, runs one Ktor POST and records
 * an attempt event, then a success or failure event unless the coroutine is cancelled.
 * recordUploadMetric is the single path through which all three events get their ad-format tag.
 */
package com.moloco.sdk.internal.bidresponsecapture

import com.moloco.sdk.acm.CountEvent
import com.moloco.sdk.acm.recorder.MetricsRecorder
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.client_metrics_data.ClientMetricsEvent
import com.moloco.sdk.internal.client_metrics_data.ClientMetricsTag
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.xenoss.sdkdevkit.android.core.requestTimeout
import io.ktor.client.HttpClient
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Default [BidResponseUploader] — performs a Ktor `POST` of the raw bid response
 * to the URL supplied by [BidResponseGate].
 *
 * - Request format: JSON.
 * - HTTP timeout: [TIMEOUT_MS].
 *
 * Every upload records a count event to [MetricsRecorder] when it begins, and
 * either a success or a failure count event once the network call resolves.
 *
 * Request body schema (snake_case JSON):
 * ```
 * {
 *   "raw_bid_response": "<json string>",
 *   "error_code": <int>,
 *   "publisher_id": "<optional string>"
 * }
 * ```
 */
internal class BidResponseUploaderImpl(
    private val httpClient: HttpClient,
    private val gate: BidResponseGate,
    private val publisherIdProvider: () -> String?,
    private val scope: CoroutineScope = ScopeProvider.default(),
) : BidResponseUploader {
    /**
     * Returns the launched Job, or null when the gate yields no config, when bidResponseId is
     * null, or when scheduling throws. Any exception from the gate or the launch is logged and
     * swallowed, so callers never see it. The id string itself is what post receives as the raw
     * bid response.
     */
    override fun upload(
        bidResponseId: String?,
        errorCode: Int,
        adFormatType: AdFormatType,
        metricsRecorder: MetricsRecorder,
    ): Job? {
        @Suppress("ReturnCount")
        return runCatching {
            // The gate is asked first, even for a null id. A null config means no upload and no
            // Job for this response.
            val cfg = gate.getConfig(bidResponseId) ?: return@runCatching null
            val rawBidResponse = bidResponseId ?: return@runCatching null
            scope.launch {
                post(cfg, rawBidResponse, errorCode, adFormatType, metricsRecorder)
            }
        }
            .onFailure { MolocoLogger.error(TAG, "Failed to schedule bid response upload", it) }
            .getOrNull()
    }

    /**
     * A cancelled upload records only the attempt event, because CancellationException is rethrown
     * before the generic handler that records failure.
     */
    private suspend fun post(
        config: BidResponseConfig,
        rawBidResponse: String,
        errorCode: Int,
        adFormatType: AdFormatType,
        metricsRecorder: MetricsRecorder,
    ) {
        // This is recorded before serialization, so an encoding error still counts as an attempt
        // followed by a failure.
        recordUploadMetric(
            metricsRecorder = metricsRecorder,
            metric = ClientMetricsEvent.BidResponseUploadAttempt,
            adFormatType = adFormatType,
        )
        try {
            // A null or blank publisher id becomes null. Json's default configuration does not
            // encode properties equal to their default, so publisher_id is then left out of the
            // body entirely.
            val body = Json.encodeToString(
                UploadBidResponseRequest.serializer(),
                UploadBidResponseRequest(
                    rawBidResponse = rawBidResponse,
                    errorCode = errorCode,
                    publisherId = publisherIdProvider.invoke()?.takeIf { it.isNotBlank() },
                ),
            )
            MolocoLogger.info(
                TAG,
                "POST bid response → ${config.url} " +
                    "(${rawBidResponse.length} chars, error_code=$errorCode)",
            )

            val response = httpClient.prepareRequest {
                url(config.url)
                method = HttpMethod.Post
                setBody(body)
                contentType(ContentType.Application.Json)
                requestTimeout(TIMEOUT_MS)
            }.execute()

            val statusCode = response.status.value
            MolocoLogger.info(TAG, "Bid response upload response: $statusCode")
            // Only 2xx counts as success. Any status the client returns without throwing outside
            // 200..299, e.g. 404, falls to the failure event.
            if (statusCode in 200..299) {
                recordUploadMetric(
                    metricsRecorder = metricsRecorder,
                    metric = ClientMetricsEvent.BidResponseUploadSuccess,
                    adFormatType = adFormatType,
                )
            } else {
                recordUploadMetric(
                    metricsRecorder = metricsRecorder,
                    metric = ClientMetricsEvent.BidResponseUploadFailure,
                    adFormatType = adFormatType,
                )
            }
        } catch (e: CancellationException) {
            // Must rethrow so scope.launch can transition the Job to cancelled —
            // otherwise cancel signals are silently dropped.
            throw e
        } catch (e: Exception) {
            // Network and serialization errors land here and are counted the same way as a non-2xx
            // status. The coroutine then completes normally rather than failing.
            MolocoLogger.error(TAG, "Bid response upload failed", e)
            recordUploadMetric(
                metricsRecorder = metricsRecorder,
                metric = ClientMetricsEvent.BidResponseUploadFailure,
                adFormatType = adFormatType,
            )
        }
    }

    /**
     * Wire keys come from SerialName, so renaming the Kotlin properties leaves the JSON keys
     * unchanged.
     */
    @Serializable
    internal data class UploadBidResponseRequest(
        @SerialName("raw_bid_response") val rawBidResponse: String,
        @SerialName("error_code") val errorCode: Int,
        @SerialName("publisher_id") val publisherId: String? = null,
    )

    private fun recordUploadMetric(
        metricsRecorder: MetricsRecorder,
        metric: ClientMetricsEvent,
        adFormatType: AdFormatType,
    ) {
        /**
         * Locale.ROOT keeps the lowercased tag value independent of the device locale, so the same
         * format type yields the same tag on every device.
         */
        metricsRecorder.recordCountEvent(
            counter = CountEvent(metric.eventName).withTag(
                ClientMetricsTag.AdType.key,
                adFormatType.name.lowercase(Locale.ROOT),
            ),
        )
    }

    companion object {
        const val TAG = "BidResponseUploader"

        /** How long to wait for the upload POST to complete before giving up. */
        const val TIMEOUT_MS = 5_000L
    }
}
