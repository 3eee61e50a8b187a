package com.moloco.sdk.internal.gpp

import androidx.annotation.VisibleForTesting

/**
 * Decodes the supported subset of IAB GPP consent data.
 *
 * GPP is a bit-packed format: every six bits are turned into one
 * Base64URL character. This decoder covers uspv1 (section 6),
 * usnat v1/v2 (section 7), the v1 US state sections 8-23, and the
 * core segment of sections 24-27.
 */
internal object GppDecoder {
    /** Bit offsets and field counts of a usnat or state section. */
    class SectionLayout(
        val totalLength: Int,
        val optOutOffset: Int,
        val secondaryOptOutOffset: Int?,
        val tertiaryOptOutOffset: Int?,
        val sectionIdsOffset: Int?,
        val sectionIdCount: Int,
        val gpcEnabled: Boolean,
    )

    /** Section ID of the US Privacy (uspv1) section. */
    private const val USP_SECTION_ID = 6

    /** Section ID for usnat (US National Privacy Section). */
    private const val USNAT_SECTION_ID = 7

    /** Section IDs that are decoded from a core segment. */
    private val SECTION_RANGE_24_27 = 24..27

    /** Section IDs that are decoded, besides uspv1. */
    private val SECTION_RANGE_7_27 = 7..27

    /** Section IDs that are neither decoded nor reported as unsupported. */
    private val SECTION_RANGE_1_5 = 1..5

    /** Section ID whose core segment has no consent field and may be followed by a GPC sub-section. */
    private const val SPECIAL_SECTION_ID = 24

    /** Usnat v1 section layout. */
    private val USNAT_V1_LAYOUT =
        SectionLayout(
            totalLength = 60,
            optOutOffset = 18,
            secondaryOptOutOffset = 20,
            tertiaryOptOutOffset = 22,
            sectionIdsOffset = 48,
            sectionIdCount = 2,
            gpcEnabled = true,
        )

    /** Usnat v2 section layout. */
    private val USNAT_V2_LAYOUT =
        SectionLayout(
            totalLength = 70,
            optOutOffset = 18,
            secondaryOptOutOffset = 20,
            tertiaryOptOutOffset = 22,
            sectionIdsOffset = 56,
            sectionIdCount = 3,
            gpcEnabled = true,
        )

    /** v1 layouts for the US state sections, keyed by section ID. */
    private val SECTION_LAYOUTS =
        mapOf(
            8 to SectionLayout(46, 12, 14, null, 34, 2, true),
            9 to SectionLayout(40, 12, null, 14, 32, 1, false),
            10 to SectionLayout(38, 12, null, 14, 30, 1, true),
            11 to SectionLayout(42, 14, null, 16, 34, 1, false),
            12 to SectionLayout(44, 12, null, 14, 32, 3, true),
            13 to SectionLayout(46, 12, null, 14, 32, 3, false),
            14 to SectionLayout(46, 12, null, 14, 32, 3, true),
            15 to SectionLayout(52, 12, null, 14, 38, 3, true),
            16 to SectionLayout(42, 12, null, 14, 32, 1, true),
            17 to SectionLayout(52, 12, null, 14, 34, 5, true),
            18 to SectionLayout(42, 14, null, 16, 34, 1, true),
            19 to SectionLayout(42, 12, null, 14, 32, 1, true),
            20 to SectionLayout(46, 12, null, 14, 32, 3, true),
            21 to SectionLayout(54, 12, null, 14, 36, 5, true),
            22 to SectionLayout(42, 12, null, 14, 32, 1, true),
            23 to SectionLayout(42, 12, null, 14, 32, 1, true),
        )

    private const val MAX_SECTION_ID = 1000

    private class GppDecodeException(message: String) : Exception(message)

    private fun fail(message: String): Nothing = throw GppDecodeException(message)

    /**
     * Decodes [gppString] for the section IDs in force. Sections whose
     * version is not supported and section IDs that are not decoded are
     * reported separately in the result.
     */
    fun decodeGpp(gppString: String?, sectionIdsInForce: List<Int>): GppDecodeResult {
        if (gppString.isNullOrBlank()) return GppDecodeResult.NoGppString
        try {
            // Trimmed so surrounding whitespace does not break the Base64 decoding of the first
            // and last segments.
            val segments = gppString.trim().split('~')
            val headerSectionIds =
                parseHeaderSectionIds(segments[0])
                    ?: return GppDecodeResult.NoGppHeader
            // Segment 0 is the header, and each listed ID needs exactly one following segment.
            // This is checked before looking at the in-force list, so a malformed string is an
            // error even when nothing is in force.
            if (headerSectionIds.size != segments.size - 1) fail("header and section count differ")
            if (sectionIdsInForce.isEmpty()) return GppDecodeResult.NoSectionsInForce
            // 0 takes precedence over every other entry, including -1.
            if (0 in sectionIdsInForce) return GppDecodeResult.AllSectionsNotApplicable
            // -1 is valid only as the sole entry.
            if (-1 in sectionIdsInForce) {
                if (sectionIdsInForce.any { it != -1 }) {
                    return GppDecodeResult.DecodeError("section IDs in force list -1 with other sections")
                }
                return GppDecodeResult.NoSectionsDecoded
            }
            // Other non-positive IDs are dropped. Duplicates are removed, so each section is
            // decoded at most once.
            val relevantIds = sectionIdsInForce.filter { it > 0 }.distinct()
            val decodableIds =
                relevantIds.filter { it == USP_SECTION_ID || it in SECTION_RANGE_7_27 }
            // IDs 1-5 are dropped silently, while IDs outside 6-27 are reported as unsupported.
            val notApplicableIds =
                relevantIds.filter {
                    it != USP_SECTION_ID && it !in SECTION_RANGE_7_27 &&
                            it !in SECTION_RANGE_1_5
                }
            if (decodableIds.isEmpty() && notApplicableIds.isEmpty()) return GppDecodeResult.NoSectionsDecoded
            if (decodableIds.isEmpty()) {
                return GppDecodeResult.DecodedSections(
                    sections = emptyList(),
                    notApplicableSectionIds = emptyList(),
                    unsupportedSectionIds = notApplicableIds,
                )
            }
            return buildResult(segments, headerSectionIds, decodableIds, notApplicableIds)
        } catch (e: GppDecodeException) {
            return GppDecodeResult.DecodeError(e.message ?: "")
        }
    }

    private fun buildResult(
        segments: List<String>,
        headerSectionIds: List<Int>,
        decodableIds: List<Int>,
        notApplicableIds: List<Int>,
    ): GppDecodeResult {
        val sections = mutableListOf<DecodedSection>()
        val unsupportedIds = mutableListOf<Int>()
        for (id in decodableIds) {
            // Uses the first occurrence. Offset by one because segment 0 is the header.
            val index = headerSectionIds.indexOf(id)
            if (index < 0) fail("section $id is in force but not in the string")
            val section = decodeSection(id, segments[index + 1])
            if (section == null) unsupportedIds.add(id) else sections.add(section)
        }
        return GppDecodeResult.DecodedSections(sections, unsupportedIds, notApplicableIds)
    }

    private fun decodeSection(sectionId: Int, segment: String): DecodedSection? =
        if (sectionId == USP_SECTION_ID) {
            decodeUsPrivacy(segment)
        } else if (sectionId in SECTION_RANGE_24_27) {
            decodeCoreSection(sectionId, segment)
        } else {
            decodeLayoutSection(sectionId, segment)
        }

    /**
     * Reads the section ID list of the GPP header segment. Fails if the
     * segment is not a GPP header (type 3) and returns null for a header
     * version other than 1.
     */
    @VisibleForTesting
    internal fun parseHeaderSectionIds(segment: String): List<Int>? {
        val reader = BitReader(segment)
        // The first 6 bits are the segment type and the next 6 are the header version.
        if (reader.readBits(6) != 3) fail("not a GPP header")
        if (reader.readBits(6) != 1) return null
        return reader.readSectionIds()
    }

    /**
     * Decodes a uspv1 section, which is 4 characters long. Returns null
     * for a version other than 1.
     */
    fun decodeUsPrivacy(segment: String): DecodedSection? {
        if (segment.length != 4) fail("section 6 is not a US Privacy string")
        // Only character 0 (the version) and character 2 (the sale opt-out) are checked.
        if (segment[0] != '1') return null
        val optOut =
            when (segment[2]) {
                'Y' -> OptOutStatus.OPTED_OUT
                'N' -> OptOutStatus.DID_NOT_OPT_OUT
                '-' -> OptOutStatus.NOT_APPLICABLE
                else -> fail("section 6 has an invalid sale opt-out")
            }
        return DecodedSection(
            sectionId = USP_SECTION_ID,
            optOut = optOut,
            secondaryOptOut = null,
            tertiaryOptOut = null,
            consents = null,
            gpcEnabled = null,
        )
    }

    /**
     * Decodes sections 24-27: a first segment with the section ID, the
     * version and a list of sub-section IDs, followed by the core
     * segment. For section 24, a GPC sub-section follows when sub-section
     * ID 1 is listed.
     */
    private fun decodeCoreSection(sectionId: Int, segment: String): DecodedSection? {
        val segments = segment.split('.')
        val headerReader = BitReader(segments[0])
        // The first 6 bits of a core section repeat its own section ID, and then come the version
        // bits.
        if (headerReader.readBits(6) != sectionId) fail("section $sectionId has a different section ID inside")
        if (headerReader.readBits(6) != 1) return null
        val sectionIdList = headerReader.readSectionIds()
        val coreSegment = segments.getOrNull(1) ?: fail("section $sectionId has no core segment")
        val coreReader = BitReader(coreSegment)
        val isPsaCore = sectionId == SPECIAL_SECTION_ID
        // Section 24 has no processing field at bit 20, so its core is 22 bits instead of 24.
        coreReader.checkLength(if (isPsaCore) 22 else 24, sectionId)
        val sharing = coreReader.readOptOut(16, sectionId)
        val saleOfData = coreReader.readOptOut(18, sectionId)
        val processing = if (isPsaCore) null else coreReader.readConsent(20, sectionId)
        var gpcEnabled: Boolean? = null
        if (isPsaCore) {
            val gpcSectionIndex = sectionIdList.indexOf(1)
            if (gpcSectionIndex >= 0) {
                // The core section is segments[1], so sub-section list entry i sits at segments[i
                // + 2].
                val gpcSubSegment = segments.getOrNull(gpcSectionIndex + 2)
                    ?: fail("section $sectionId lists GPC but has none")
                gpcEnabled = readGpcFlag(gpcSubSegment, sectionId)
            }
        }
        return DecodedSection(
            sectionId = sectionId,
            optOut = sharing,
            secondaryOptOut = null,
            tertiaryOptOut = saleOfData,
            consents = processing?.let(::listOf),
            gpcEnabled = gpcEnabled,
        )
    }

    /** Decodes a usnat or state section. Returns null for section versions this decoding does not support. */
    private fun decodeLayoutSection(sectionId: Int, segment: String): DecodedSection? {
        val segments = segment.split('.')
        val segmentReader = BitReader(segments[0])
        // The first 6 bits of a usnat or state segment are its version.
        val version = segmentReader.readBits(6)

        val layout: SectionLayout
        if (sectionId == USNAT_SECTION_ID) {
            // Usnat (section 7) supports versions 1 and 2, distinguishable by length
            if (version !in 1..2) return null
            // A version-1 segment is tried against the v1 length first, then the v2 length. A
            // version-2 segment must have the v2 length.
            val candidates = if (version == 2) listOf(USNAT_V2_LAYOUT) else listOf(USNAT_V1_LAYOUT, USNAT_V2_LAYOUT)
            layout = candidates.firstOrNull { segmentReader.isValidLength(it.totalLength) }
                ?: fail("section 7 is not a usnat v1 or v2 length")
        } else {
            if (version != 1) return null
            // Only IDs 8-23 reach this branch, because 6, 7 and 24-27 are routed elsewhere and
            // other IDs are filtered out in decodeGpp. getValue would throw for any other ID.
            layout = SECTION_LAYOUTS.getValue(sectionId)
            segmentReader.checkLength(layout.totalLength, sectionId)
        }
        val sale =
            segmentReader.readOptOut(layout.optOutOffset, sectionId)
        val secondary =
            layout.secondaryOptOutOffset?.let { segmentReader.readOptOut(it, sectionId) }
        val tertiary =
            layout.tertiaryOptOutOffset?.let { segmentReader.readOptOut(it, sectionId) }
        val consents =
            layout.sectionIdsOffset?.let { start ->
                List(layout.sectionIdCount) {
                    // Consent fields are consecutive 2-bit fields. For usnat v1, these are bits 48
                    // and 50.
                    segmentReader.readConsent(start + 2 * it, sectionId)
                }
            }
        val gpcEnabled =
            if (layout.gpcEnabled) segments.getOrNull(1)?.let { readGpcFlag(it, sectionId) } else null
        return DecodedSection(sectionId, sale, secondary, tertiary, consents, gpcEnabled)
    }

    /** Reads the GPC flag from a GPC sub-section segment. */
    private fun readGpcFlag(segment: String, sectionId: Int): Boolean {
        val reader = BitReader(segment)
        // Three bits fit in one character unpadded, or two characters padded to a byte.
        reader.checkLength(3, sectionId)
        // A 2-bit sub-section type of 1 marks GPC, and the following bit is the flag.
        if (reader.readBits(2) != 1) fail("section $sectionId has an unknown sub-section")
        return reader.readBits(1) == 1
    }

    /** Reads Base64URL-encoded bits, most-significant bit first. */
    private class BitReader(encoded: String) {
        private val bits: BooleanArray = run {
            val bits = BooleanArray(encoded.length * 6)
            var index = 0
            for (char in encoded) {
                val value =
                    when (char.code) {
                        in 65..90 -> char.code - 65
                        in 97..122 -> char.code - 71
                        in 48..57 -> char.code + 4
                        '-'.code, '+'.code -> 62
                        '_'.code, '/'.code -> 63
                        else -> fail("invalid character")
                    }
                for (bit in 0..5) {
                    // Each character gives six bits, most significant bit first. 'B' (1) gives
                    // 000001.
                    bits[index++] = (value shr (5 - bit)) and 1 == 1
                }
            }
            bits
        }

        private var position = 0

        /**
         * True if the encoded data is [totalLength] bits long, either
         * unpadded or padded to whole bytes, and every bit past
         * [totalLength] is zero.
         */
        fun isValidLength(totalLength: Int): Boolean {
            val unpadded = (totalLength + 5) / 6
            // For 60 bits, unpadded is 10 characters, and padding to 64 bits gives 11. For 70
            // bits, both come to 12, so usnat v1 and v2 segments differ in character count.
            val padded = ((totalLength + 7) / 8 * 8 + 5) / 6
            if (bits.size / 6 != unpadded && bits.size / 6 != padded) return false
            // The slack bits of the last character, and any padding, must all be zero.
            for (index in totalLength until bits.size) {
                if (bits[index]) return false
            }
            return true
        }

        fun readBits(count: Int): Int {
            if (position + count > bits.size) fail("too short")
            var value = 0
            repeat(count) {
                value = (value shl 1) or if (bits[position++]) 1 else 0
            }
            return value
        }

        fun checkLength(totalLength: Int, sectionId: Int) {
            if (!isValidLength(totalLength)) {
                fail("section $sectionId is not the length its layout defines")
            }
        }

        /** Moves to [offset] and reads the 2-bit field there. */
        fun readFieldAt(offset: Int): Int {
            // Sets the position to an absolute offset, so fields can be read in any order
            // regardless of earlier reads.
            position = offset
            return readBits(2)
        }

        fun readOptOut(offset: Int, sectionId: Int): OptOutStatus =
            when (readFieldAt(offset)) {
                0 -> OptOutStatus.NOT_APPLICABLE
                1 -> OptOutStatus.OPTED_OUT
                2 -> OptOutStatus.DID_NOT_OPT_OUT
                else -> fail("section $sectionId has an invalid opt-out value")
            }

        fun readConsent(offset: Int, sectionId: Int): ConsentStatus =
            when (readFieldAt(offset)) {
                0 -> ConsentStatus.NOT_APPLICABLE
                1 -> ConsentStatus.NO_CONSENT
                2 -> ConsentStatus.CONSENT
                else -> fail("section $sectionId has an invalid consent value")
            }

        /**
         * Reads a section ID list: a 12-bit entry count, then for each
         * entry a 1-bit range flag and Fibonacci-coded deltas. A single
         * entry adds one ID; a range entry adds an inclusive run of IDs.
         * Each delta is relative to the previous ID.
         */
        fun readSectionIds(): MutableList<Int> {
            val ids = mutableListOf<Int>()
            var sectionId = 0
            repeat(readBits(12)) {
                if (readBits(1) == 0) {
                    // Single ID
                    sectionId += readFibonacciInt()
                    ids.add(sectionId)
                } else {
                    // Range of IDs
                    val start = sectionId + readFibonacciInt()
                    sectionId = start + readFibonacciInt()
                    // Checked before expanding, so a huge range cannot add more than
                    // MAX_SECTION_ID entries.
                    if (sectionId > MAX_SECTION_ID) fail("section range too large")

                    for (x in start..sectionId) {
                        ids.add(x)
                    }
                }
                // Catches single IDs past the limit. Deltas are positive, so the ID never
                // decreases.
                if (sectionId > MAX_SECTION_ID) fail("section ID too large")
            }
            return ids
        }

        fun readFibonacciInt(): Int {
            var sum = 0
            var previous = 1
            var current = 2
            var lastBitSet = false
            // Fibonacci code, weights 1, 2, 3, 5, 8, ... per bit, ended by two set bits in a row.
            // For example, bits 0,1,1 give 2 and bits 1,0,1,1 give 1 + 5 = 6. The closing set bit
            // adds nothing. The result is at least 1, so section IDs in a list strictly increase.
            // Values needing more than 24 bits fail.
            repeat(24) {
                val bit = readBits(1)
                if (bit == 1 && lastBitSet) return sum
                if (bit == 1) sum += previous
                val next = previous + current
                previous = current
                current = next
                lastBitSet = bit == 1
            }
            return fail("Fibonacci integer too long")
        }
    }
}
