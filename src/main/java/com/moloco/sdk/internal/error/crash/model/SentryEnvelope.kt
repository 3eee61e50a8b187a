/*
 * Builds a Sentry envelope as bytes: an envelope header line, an item header line, then the raw
 * report JSON. buildEnvelope sizes the payload with utf8Length and writes the headers. It then
 * encodes the report straight into a pre-sized array. If that array is not filled exactly, it
 * re-encodes with toByteArray and rebuilds the header with the real length. formatTimestamp
 * produces the UTC string used as sent_at.
 */
package com.moloco.sdk.internal.error.crash.model

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Builds Sentry envelope bytes for crash report transmission.
 */
internal object SentryEnvelope {

    const val EVENT_TYPE = "event"
    const val CONTENT_TYPE = "application/x-sentry-envelope"
    const val TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

    /** Generates a hex event ID (no dashes). */
    fun generateEventId(): String = UUID.randomUUID().toString().replace("-", "")

    fun buildEnvelope(eventId: String, sentAt: String, reportJson: String): ByteArray {
        val payloadLen = utf8Length(reportJson)
        val header = buildHeader(eventId, sentAt, payloadLen)
        // copyOf keeps the header bytes and zero-pads the array up to header plus payload size.
        // The report is then encoded into that tail.
        val result = header.copyOf(header.size + payloadLen)
        val buffer = ByteBuffer.wrap(result, header.size, payloadLen)
        val encoder = Charsets.UTF_8.newEncoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
        // REPLACE writes one replacement byte for a lone surrogate, matching utf8Length's one-byte
        // count. Passing true marks the end of input.
        val encodeResult = encoder.encode(CharBuffer.wrap(reportJson), buffer, true)
        val flushResult = encoder.flush(buffer)
        // Any error, overflow or unfilled byte means the counted length was wrong, so the fast
        // path is abandoned.
        return if (
            !encodeResult.isError && !flushResult.isError &&
            !encodeResult.isOverflow && !flushResult.isOverflow &&
            !buffer.hasRemaining()
        ) {
            result
        } else {
            val payloadBytes = reportJson.toByteArray(Charsets.UTF_8)
            val fallbackHeader = buildHeader(eventId, sentAt, payloadBytes.size)
            fallbackHeader + payloadBytes
        }
    }

    /** Number of bytes [s] takes when encoded as UTF-8, counting lone surrogates as one byte. */
    fun utf8Length(s: String): Int {
        var length = 0
        var i = 0
        while (i < s.length) {
            val ch = s[i]
            when {
                ch.code < 0x80 -> length += 1
                ch.code < 0x800 -> length += 2
                // A valid high/low pair is one supplementary code point, which takes 4 bytes; both
                // chars are consumed. For example, "aé" gives 1+2=3.
                Character.isHighSurrogate(ch) && i + 1 < s.length && Character.isLowSurrogate(s[i + 1]) -> {
                    length += 4
                    i++
                }
                Character.isSurrogate(ch) -> length += 1
                else -> length += 3
            }
            i++
        }
        return length
    }

    fun formatTimestamp(epochMillis: Long): String {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe. For
        // example, 0 gives 1970-01-01T00:00:00.000Z.
        return SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(epochMillis)
    }

    private fun buildHeader(eventId: String, sentAt: String, length: Int): ByteArray {
        val envelopeHeader = buildJsonObject {
            put("event_id", eventId)
            put("sent_at", sentAt)
        }
        val itemHeader = buildJsonObject {
            put("type", EVENT_TYPE)
            put("length", length)
        }
        return "${envelopeHeader}\n${itemHeader}\n".toByteArray(Charsets.UTF_8)
    }
}
