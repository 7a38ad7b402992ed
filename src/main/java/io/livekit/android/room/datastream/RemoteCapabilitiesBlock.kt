/*
 * Capability lookup that returns an empty list for every participant identity and ignores its
 * argument.
 */
package io.livekit.android.room.datastream

import io.livekit.android.room.ClientCapability
import io.livekit.android.room.participant.Participant

internal object RemoteCapabilitiesBlock : (Participant.Identity) -> List<ClientCapability> {

    override operator fun invoke(it: Participant.Identity): List<ClientCapability> = emptyList()
}
