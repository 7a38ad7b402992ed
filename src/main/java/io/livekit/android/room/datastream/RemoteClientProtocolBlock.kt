/*
 * Protocol lookup that returns the default client protocol version's value for every identity,
 * whatever the argument.
 */
package io.livekit.android.room.datastream

import io.livekit.android.room.ClientProtocolVersion
import io.livekit.android.room.participant.Participant

internal object RemoteClientProtocolBlock : (Participant.Identity) -> Int? {

    override operator fun invoke(it: Participant.Identity): Int? = ClientProtocolVersion.DEFAULT.value
}
