/*
 * Scope-taking block that writes the stored value of type T to the writer destination through
 * writeToFfi.
 */
package io.livekit.android.room.datastream

import kotlinx.coroutines.CoroutineScope

internal class WriterDestinationWriteBlock<T>(private val destination: DataStreams.WriterDestination<T>, private val bytes: T) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        destination.writeToFfi(bytes)
    }
}
