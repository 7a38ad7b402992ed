// Stand-in for the LiveKit Android SDK (see README): only the members this app calls; no media flows.
package io.livekit.android.room.datastream

import io.livekit.android.memory.CloseableManager
import io.livekit.android.room.RTCEngine
import io.livekit.android.util.UniffiNativeLibrary
import io.livekit.ffi.EncryptionType
import io.livekit.ffi.OutgoingDataStreamManager
import io.livekit.ffi.StreamByteOptions
import livekit.LivekitModels

class DataStreams(
    internal val engine: RTCEngine,
    internal val closeableManager: CloseableManager,
    internal val nativeLibrary: UniffiNativeLibrary,
) {
    /** Set once the native library opens its manager; the stand-in has none. */
    internal var outgoingManager: OutgoingDataStreamManager? = null

    internal fun requireOutgoingManager() =
        outgoingManager ?: throw IllegalStateException("Data streams are not available")

    abstract class WriterDestination<T> {
        abstract suspend fun writeToFfi(data: T)
        abstract suspend fun closeFfi(reason: String?)
    }
}

data class StreamTextOptions(val topic: String = "")
data class StreamBytesOptions(val topic: String = "", val name: String? = null, val mimeType: String = "application/octet-stream")

internal fun StreamTextOptions.toFfi() = io.livekit.ffi.StreamTextOptions(topic)
internal fun StreamBytesOptions.toFfi() = StreamByteOptions(topic, name, mimeType)
internal fun LivekitModels.Encryption.Type.toFfi() = EncryptionType.entries[ordinal]
