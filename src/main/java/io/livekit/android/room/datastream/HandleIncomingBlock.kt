/*
 * Function object that gives the incoming manager the stored data packet, serialized to bytes, and
 * its encryption type, converted by toFfi.
 */
package io.livekit.android.room.datastream

import io.livekit.ffi.IncomingDataStreamManager
import livekit.LivekitModels

internal class HandleIncomingBlock(
    private val packet: LivekitModels.DataPacket,
    private val encryption: LivekitModels.Encryption.Type,
) : (IncomingDataStreamManager) -> Unit {

    override operator fun invoke(it: IncomingDataStreamManager) {
        it.handlePacketReceived(packet.toByteArray(), encryption.toFfi())
    }
}
