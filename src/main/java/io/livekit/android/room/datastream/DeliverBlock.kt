/*
 * Runs a stored callback as a suspending block; any Exception it throws is caught and logged
 * instead of reaching the caller.
 */
package io.livekit.android.room.datastream

import io.livekit.android.util.LKLog
import io.livekit.android.util.LoggingLevel
import kotlinx.coroutines.CoroutineScope

internal class DeliverBlock(private val block: () -> Unit) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        try {
            block()
        } catch (e: Exception) {
            // Skipped unless ERROR meets the configured level, and a null logger writes nothing.
            if (LoggingLevel.ERROR >= LKLog.loggingLevel) {
                LKLog.logger?.log(LoggingLevel.ERROR, e, "Unhandled exception when invoking stream handler!")
            }
        }
    }
}
