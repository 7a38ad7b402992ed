/*
 * Suspending block that has the streams' outgoing manager send the file at the stored path, with
 * converted options, and returns the stream info.
 */
package io.livekit.android.room.datastream

internal class SendFileBlock(private val streams: DataStreams, private val filePath: String, private val options: StreamBytesOptions) : suspend () -> io.livekit.ffi.ByteStreamInfo {

    override suspend operator fun invoke(): io.livekit.ffi.ByteStreamInfo =
        streams.requireOutgoingManager().sendFile(filePath, options.toFfi())
}
