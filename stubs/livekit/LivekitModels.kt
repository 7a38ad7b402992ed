// Stand-in for the LiveKit Android SDK (see README): only the members this app calls; no media flows.
package livekit

object LivekitModels {
    /** A data packet: one byte for its kind, then the payload. */
    class DataPacket(val kind: Kind, val payload: ByteArray) {
        enum class Kind { RELIABLE, LOSSY }

        fun toByteArray(): ByteArray = byteArrayOf(kind.ordinal.toByte()) + payload

        companion object {
            @JvmStatic fun parseFrom(bytes: ByteArray) =
                DataPacket(Kind.entries[bytes[0].toInt()], bytes.copyOfRange(1, bytes.size))
        }
    }

    object Encryption {
        enum class Type { NONE, GCM, CUSTOM }
    }
}
