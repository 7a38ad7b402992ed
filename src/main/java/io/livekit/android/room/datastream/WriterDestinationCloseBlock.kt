/*
 * Scope-taking block that closes the given writer destination through closeFfi and passes along
 * the optional reason, which may be null.
 */
package io.livekit.android.room.datastream

import kotlinx.coroutines.CoroutineScope

internal class WriterDestinationCloseBlock<T>(private val destination: DataStreams.WriterDestination<T>, private val reason: String?) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        destination.closeFfi(reason)
    }
}
