/*
 * Runs one AdElement's execute as a cancelable task, logging any Throwable instead of rethrowing
 * it.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.AdElement
import io.bidmachine.rendering.internal.RenderingLogger
import io.bidmachine.rendering.utils.taskmanager.CancelableTask

class AdElementTask(
    private val adElement: AdElement
) : CancelableTask() {

    override fun runTask() {
        // A failing element never escapes runTask; errors are only logged.
        try {
            adElement.execute()
        } catch (t: Throwable) {
            RenderingLogger.log(t)
        }
    }

}
