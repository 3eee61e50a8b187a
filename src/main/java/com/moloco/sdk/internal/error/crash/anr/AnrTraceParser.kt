/*
 * Parses Android thread dump text line by line: a quoted header line opens a thread block, the
 * "at" lines after it become its frames, and the block becomes an AnrThread when the next header
 * or the end of input arrives. parseThreadDump keeps every thread and every frame. parseReader
 * keeps the first "main" thread plus up to threadLimit other threads that have frames, stores at
 * most frameLimit frames for each, and stops reading once both quotas are filled. Read errors go
 * to onReadError, and the threads parsed so far are still returned.
 */
package com.moloco.sdk.internal.error.crash.anr

import java.io.BufferedReader
import java.io.IOException
import kotlin.io.lineSequence

/**
 * Parses Android thread dump text into a list of threads and their frames.
 */
internal class AnrTraceParser {

    /**
     * One thread section from the trace file.
     */
    internal class AnrThread(
        val name: String,
        val id: Long,
        val state: String,
        val frames: List<ThreadFrame>,
        val daemon: Boolean = false,
    )

    /**
     * One stack frame from a thread.
     */
    internal class ThreadFrame(
        val className: String,
        val methodName: String,
        val fileName: String?,
        val lineNumber: Int?,
    )

    /**
     * threadLimit stays null here, so every block is kept and frameLimit is ignored.
     */
    fun parseThreadDump(dump: String): List<AnrThread> {
        return parseLines(dump.lineSequence())
    }

    /**
     * Lines are pulled lazily from the reader, so a read failure surfaces mid-parse and is handled
     * inside parseLines. The reader is not closed here.
     */
    fun parseReader(
        reader: BufferedReader,
        threadLimit: Int,
        frameLimit: Int = Int.MAX_VALUE,
        frameMatcher: (String) -> Boolean = { false },
        onReadError: (IOException) -> Unit = {},
    ): List<AnrThread> {
        return parseLines(
            lines = reader.lineSequence(),
            threadLimit = threadLimit,
            frameLimit = frameLimit,
            frameMatcher = frameMatcher,
            onReadError = onReadError,
        )
    }

    private fun parseLines(
        lines: Sequence<String>,
        threadLimit: Int? = null,
        frameLimit: Int = Int.MAX_VALUE,
        frameMatcher: (String) -> Boolean = { false },
        onReadError: (IOException) -> Unit = {},
    ): List<AnrThread> {
        // The parse state below describes only the block currently open; headerMatch stays null
        // until the first header is seen.
        val threads = mutableListOf<AnrThread>()
        var headerMatch: MatchResult? = null
        var frames: MutableList<ThreadFrame> = mutableListOf()
        var frameFilterMatched = false
        var isMainThread = false
        var foundMainThread = false
        var threadCount = 0
        var currentFrameLimit = Int.MAX_VALUE

        try {
            lines.forEach { line ->
                val threadMatch = THREAD_HEADER_REGEX.find(line)
                if (threadMatch != null) {
                    // Flush the previous block. With limits, the first "main" is always kept, even
                    // with no frames, and other threads need frames and a free slot. Example with
                    // threadLimit 2 and blocks main, A (frames), B (no frames), C (frames), D:
                    // main, A and C are kept, B is dropped, and reading stops at D's header.
                    flushThread(headerMatch, frames, frameFilterMatched, isMainThread)?.let { thread ->
                        if (threadLimit == null) {
                            threads.add(thread)
                        } else if (thread.name == MAIN_THREAD_NAME && !foundMainThread) {
                            foundMainThread = true
                            threads.add(thread)
                        } else if (thread.frames.isNotEmpty() && threadCount < threadLimit) {
                            threadCount++
                            threads.add(thread)
                        }
                    }
                    // The block whose header was just read is discarded on this early return. If
                    // no "main" thread ever appears, reading runs to the end.
                    if (threadLimit != null && foundMainThread && threadCount >= threadLimit) {
                        return threads
                    }

                    headerMatch = threadMatch
                    frames = mutableListOf()
                    frameFilterMatched = false
                    // Only the first "main" header counts as the main thread; a later block with
                    // the same name is handled like any other thread.
                    isMainThread = threadMatch.groupValues[1] == MAIN_THREAD_NAME && !foundMainThread
                    currentFrameLimit = if (threadLimit == null) {
                        Int.MAX_VALUE
                    } else {
                        // Once the quota of other threads is full, later blocks get a limit of 0.
                        // They collect no frames and are then dropped by the frames check.
                        when {
                            isMainThread -> frameLimit
                            threadCount < threadLimit -> frameLimit
                            else -> 0
                        }
                    }
                    return@forEach
                }

                val activeThread = headerMatch ?: return@forEach
                // For the main thread, lines past the frame limit still reach the matcher check
                // below, while the check at the add step keeps them out of frames.
                val shouldParseFrame = frames.size < currentFrameLimit || isMainThread
                if (!shouldParseFrame) return@forEach

                // Lines that don't match FRAME_REGEX are skipped.
                val frameMatch = FRAME_REGEX.find(line) ?: return@forEach
                if (isMainThread && !frameFilterMatched && frameMatcher(frameMatch.groupValues[1])) {
                    frameFilterMatched = true
                }
                if (frames.size < currentFrameLimit) {
                    val locationText = frameMatch.groupValues[3]
                    val locationMatch = LOCATION_REGEX.find(locationText)
                    val fileName = locationMatch?.groupValues?.get(1) ?: locationText.takeIf { text ->
                        text.isNotBlank() &&
                            text != NATIVE_METHOD_NAME &&
                            text != UNKNOWN_SOURCE_NAME
                    }
                    // A negative value such as "Foo.java:-2" keeps the file name but yields a null
                    // line.
                    val lineNumber = locationMatch?.groupValues?.get(2)?.toIntOrNull()?.takeIf { it >= 0 }
                    frames.add(
                        ThreadFrame(
                            className = frameMatch.groupValues[1],
                            methodName = frameMatch.groupValues[2],
                            fileName = fileName,
                            lineNumber = lineNumber,
                        )
                    )
                }
            }
        } catch (e: IOException) {
            // After a read failure, the partly read block is still flushed below.
            onReadError(e)
        }

        // Flush the last open block, using the same selection rules as at a header.
        flushThread(headerMatch, frames, frameFilterMatched, isMainThread)?.let { thread ->
            if (threadLimit == null) {
                threads.add(thread)
            } else if (thread.name == MAIN_THREAD_NAME && !foundMainThread) {
                foundMainThread = true
                threads.add(thread)
            } else if (thread.frames.isNotEmpty() && threadCount < threadLimit) {
                threadCount++
                threads.add(thread)
            }
        }
        return threads
    }

    fun findMainThread(threads: List<AnrThread>): AnrThread? {
        return threads.firstOrNull { thread -> thread.name == MAIN_THREAD_NAME }
    }

    /**
     * Converts the current thread block into [AnrThread].
     */
    private fun flushThread(
        headerMatch: MatchResult?,
        frames: MutableList<ThreadFrame>,
        frameFilterMatched: Boolean,
        isMainThread: Boolean,
    ): AnrThread? {
        // The tid group holds only digits, so -1 appears only when the value overflows a Long.
        // Group 2 is " daemon" when that word is present and empty otherwise.
        val header = headerMatch ?: return null
        return AnrThread(
            name = header.groupValues[1],
            id = header.groupValues[3].toLongOrNull() ?: -1L,
            state = header.groupValues[4],
            frames = frames,
            daemon = header.groupValues[2].isNotEmpty(),
        )
    }

    /**
     * Header groups are name, daemon marker, tid and state. Frame groups are class, method and the
     * text in the parentheses; backtracking splits at the last dot, so
     * android.os.BinderProxy.transactNative gives class android.os.BinderProxy. LOCATION_REGEX
     * splits at the last colon.
     */
    private companion object {
        const val MAIN_THREAD_NAME = "main"
        const val NATIVE_METHOD_NAME = "Native Method"
        const val UNKNOWN_SOURCE_NAME = "Unknown Source"
        // Matches thread header lines like:
        // "main" prio=5 tid=1 Blocked
        val THREAD_HEADER_REGEX = Regex("""^"(.+)"( daemon)? prio=\d+ tid=(\d+) (\S+)""")

        // Matches frame lines like:
        // at android.os.BinderProxy.transactNative(Native Method)
        val FRAME_REGEX = Regex("""^\s+at\s+([\w.${'$'}]+)\.([\w${'$'}<>-]+)\((.*)\)\s*$""")

        // Matches source locations like:
        // MainActivity.java:42
        val LOCATION_REGEX = Regex("""^(.+):(-?\d+)$""")
    }
}
