// Stand-in for the LiveKit Android SDK (see README): only the members this app calls; no media flows.
package io.livekit.android.room

import android.content.Context
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import livekit.LivekitModels

class Room(val context: Context) {
    val events = EventListenable<RoomEvent>()
    val localParticipant = LocalParticipant()
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant> = mutableMapOf()
    var url: String? = null; private set

    /** Succeeds for a non-blank URL and token; no server is contacted. */
    suspend fun connect(url: String, token: String) {
        require(url.isNotBlank() && token.isNotBlank()) { "A URL and a token are required" }
        this.url = url
    }

    fun disconnect() {
        if (url == null) return
        url = null
        localParticipant.unpublishAll()
        events.emit(RoomEvent.Disconnected(this))
    }

    fun release() = disconnect()

    fun initVideoRenderer(renderer: TextureViewRenderer) = renderer.init()
}

/** The transport: in the stand-in, data is accepted and goes nowhere. */
open class RTCEngine {
    open suspend fun waitForBufferStatusLow(kind: LivekitModels.DataPacket.Kind) = Unit
    open suspend fun sendData(packet: LivekitModels.DataPacket): Result<Unit> = Result.success(Unit)
}

enum class ClientCapability { CAPABILITY_UNUSED }

enum class ClientProtocolVersion(val value: Int) { DEFAULT(0), DATA_STREAMS(1) }
