/*
 * Suspending block that opens a byte stream on the streams' outgoing manager with options
 * converted by toFfi and returns its writer.
 */
package io.livekit.android.room.datastream

import io.livekit.ffi.ByteStreamWriter

internal class StreamBytesWriterBlock(private val streams: DataStreams, private val options: StreamBytesOptions) : suspend () -> ByteStreamWriter {

    override suspend operator fun invoke(): ByteStreamWriter =
        streams.requireOutgoingManager().streamBytes(options.toFfi())
}
