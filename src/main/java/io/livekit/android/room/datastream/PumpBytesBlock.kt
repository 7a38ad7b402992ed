/*
 * Suspending source that yields the byte reader's next chunk and passes through a null result
 * unchanged.
 */
package io.livekit.android.room.datastream

import io.livekit.ffi.ByteStreamReader

internal class PumpBytesBlock(private val reader: ByteStreamReader) : suspend () -> ByteArray? {

    override suspend operator fun invoke(): ByteArray? = reader.next()
}
