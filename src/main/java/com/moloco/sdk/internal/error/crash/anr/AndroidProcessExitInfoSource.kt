/*
 * Reads the app's recorded process exit history from ActivityManager on API level R and later and
 * turns each record into a ProcessExitInfo. Below R, or if the lookup throws, callers get an empty
 * list instead of an exception. Each trace stream is opened only when its provider lambda is
 * called, and it comes back null if opening throws. The sdkIntProvider parameter lets the version
 * check read a value other than Build.VERSION.SDK_INT.
 */
package com.moloco.sdk.internal.error.crash.anr

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import java.io.InputStream

class AndroidProcessExitInfoSource(
    private val context: Context,
    private val sdkIntProvider: () -> Int = ::getSdkInt,
) : ProcessExitInfoSource {

    override fun getExitInfos(maxCount: Int): List<ProcessExitInfoSource.ProcessExitInfo> {
        return if (sdkIntProvider() >= Build.VERSION_CODES.R) {
            // The runCatching covers both the service lookup and the system call, so any exception
            // from them becomes an empty list.
            runCatching { getHistoricalExitInfos(maxCount) }.getOrDefault(emptyList())

        } else {
            emptyList()
        }
    }

    /**
     * Only reached through getExitInfos after its version check, which is what satisfies this
     * annotation.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    private fun getHistoricalExitInfos(maxCount: Int): List<ProcessExitInfoSource.ProcessExitInfo> {
        // A missing or unexpected service gives null from the safe cast, and that also yields an
        // empty list.
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return emptyList()
        // Null package and pid 0 return exit records for all processes of the calling app.
        val infos = manager.getHistoricalProcessExitReasons(
            null,
            0,
            maxCount,
        )
        return infos.map { info ->
            ProcessExitInfoSource.ProcessExitInfo(
                reason = info.reason,
                timestamp = info.timestamp,
                importance = info.importance,
                description = info.description,
                traceStreamProvider = { getTraceStream(info) },
            )
        }
    }

    private fun getTraceStream(info: ApplicationExitInfo): InputStream? {
        return runCatching { info.traceInputStream }.getOrNull()
    }

    private companion object {
        private fun getSdkInt(): Int {
            return Build.VERSION.SDK_INT
        }
    }
}
