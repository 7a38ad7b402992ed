/*
 * Suspending block that sends the stored text through the streams' outgoing manager with converted
 * options and returns the text stream info.
 */
package io.livekit.android.room.datastream

internal class SendTextBlock(private val streams: DataStreams, private val text: String, private val options: StreamTextOptions) : suspend () -> io.livekit.ffi.TextStreamInfo {

    override suspend operator fun invoke(): io.livekit.ffi.TextStreamInfo =
        streams.requireOutgoingManager().sendText(text, options.toFfi())
}
