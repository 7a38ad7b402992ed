// Stand-in for the LiveKit Android SDK (see README): only the members this app calls; no media flows.
package io.livekit.ffi

enum class EncryptionType { NONE, GCM, CUSTOM }

data class StreamTextOptions(val topic: String)
data class StreamByteOptions(val topic: String, val name: String?, val mimeType: String)
data class TextStreamInfo(val id: String, val topic: String)
data class ByteStreamInfo(val id: String, val topic: String)

interface TextStreamReader { suspend fun next(): String? }
interface ByteStreamReader { suspend fun next(): ByteArray? }
interface TextStreamWriter { suspend fun write(text: String); suspend fun close(reason: String?) }
interface ByteStreamWriter { suspend fun write(bytes: ByteArray); suspend fun close(reason: String?) }

interface OutgoingDataStreamManager {
    suspend fun sendText(text: String, options: StreamTextOptions): TextStreamInfo
    suspend fun sendBytes(data: ByteArray, options: StreamByteOptions): ByteStreamInfo
    suspend fun sendFile(filePath: String, options: StreamByteOptions): ByteStreamInfo
    suspend fun streamText(options: StreamTextOptions): TextStreamWriter
    suspend fun streamBytes(options: StreamByteOptions): ByteStreamWriter
}

interface IncomingDataStreamManager {
    fun handlePacketReceived(packet: ByteArray, encryption: EncryptionType)
    fun abortStreamsFrom(identity: String)
    fun openStreamCount(): ULong
}
