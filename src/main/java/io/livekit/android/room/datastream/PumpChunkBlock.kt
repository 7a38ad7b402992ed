/*
 * Wraps a no-argument chunk source, such as either pump block, as a scope-taking block.
 */
package io.livekit.android.room.datastream

import kotlinx.coroutines.CoroutineScope

internal class PumpChunkBlock(private val next: suspend () -> ByteArray?) : suspend (CoroutineScope) -> ByteArray? {

    override suspend operator fun invoke(scope: CoroutineScope): ByteArray? = next()
}
