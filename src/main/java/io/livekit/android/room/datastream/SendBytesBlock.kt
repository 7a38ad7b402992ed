/*
 * Suspending block that sends the stored bytes through the streams' outgoing manager, with options
 * converted by toFfi, and returns the stream info.
 */
package io.livekit.android.room.datastream

internal class SendBytesBlock(private val streams: DataStreams, private val data: ByteArray, private val options: StreamBytesOptions) : suspend () -> io.livekit.ffi.ByteStreamInfo {

    override suspend operator fun invoke(): io.livekit.ffi.ByteStreamInfo =
        streams.requireOutgoingManager().sendBytes(data, options.toFfi())
}
