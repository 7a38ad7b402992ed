/*
 * Suspending block that asks the streams' outgoing manager for a text stream writer, using options
 * converted by toFfi.
 */
package io.livekit.android.room.datastream

import io.livekit.ffi.TextStreamWriter

internal class StreamTextWriterBlock(private val streams: DataStreams, private val options: StreamTextOptions) : suspend () -> TextStreamWriter {

    override suspend operator fun invoke(): TextStreamWriter =
        streams.requireOutgoingManager().streamText(options.toFfi())
}
