/*
 * Adapts a suspending no-argument body to a scope-taking block that returns the body's result.
 */
package io.livekit.android.room.datastream

import kotlinx.coroutines.CoroutineScope

internal class OnFfiBlock<T>(private val body: suspend () -> T) : suspend (CoroutineScope) -> T {

    override suspend operator fun invoke(scope: CoroutineScope): T = body()
}
