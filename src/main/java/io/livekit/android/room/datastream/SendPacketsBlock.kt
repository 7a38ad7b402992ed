package io.livekit.android.room.datastream

import kotlinx.coroutines.CoroutineScope
import livekit.LivekitModels

internal class SendPacketsBlock(private val packets: List<ByteArray>, private val streams: DataStreams) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        for (serialized in packets) {
            val packet = LivekitModels.DataPacket.parseFrom(serialized)
            // Wait until the channel for this packet kind has drained before sending more.
            streams.engine.waitForBufferStatusLow(packet.kind)
            // getOrThrow stops the loop at the first failed send, so later packets in the list are
            // never sent.
            streams.engine.sendData(packet).getOrThrow()
        }
    }
}
