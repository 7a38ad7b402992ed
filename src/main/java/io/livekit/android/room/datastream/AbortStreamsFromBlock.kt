/*
 * Function object that passes the stored identity to the incoming manager's abortStreamsFrom call.
 */
package io.livekit.android.room.datastream

import io.livekit.ffi.IncomingDataStreamManager

internal class AbortStreamsFromBlock(private val identity: String) : (IncomingDataStreamManager) -> Unit {

    override operator fun invoke(it: IncomingDataStreamManager) {
        it.abortStreamsFrom(identity)
    }
}
