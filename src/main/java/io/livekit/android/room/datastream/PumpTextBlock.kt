/*
 * Yields the text reader's next string as UTF-8 bytes, or null when the reader returns null.
 */
package io.livekit.android.room.datastream

import io.livekit.ffi.TextStreamReader

internal class PumpTextBlock(private val reader: TextStreamReader) : suspend () -> ByteArray? {

    override suspend operator fun invoke(): ByteArray? = reader.next()?.toByteArray(Charsets.UTF_8)
}
