/*
 * Constant function object that always returns null, the only value Nothing? allows.
 */
package io.livekit.android.room.datastream

internal object MaxPayloadByteLengthBlock : () -> Nothing? {

    override operator fun invoke(): Nothing? = null
}
