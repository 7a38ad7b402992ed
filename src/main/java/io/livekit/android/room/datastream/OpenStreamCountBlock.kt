/*
 * Scope-taking suspending block that returns the incoming manager's open stream count as an
 * unsigned long.
 */
package io.livekit.android.room.datastream

import io.livekit.ffi.IncomingDataStreamManager
import kotlinx.coroutines.CoroutineScope

internal class OpenStreamCountBlock(private val incoming: IncomingDataStreamManager) : suspend (CoroutineScope) -> ULong {

    override suspend operator fun invoke(scope: CoroutineScope): ULong = incoming.openStreamCount()
}
