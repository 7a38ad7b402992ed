// Stand-in for the LiveKit Android SDK (see README): only the members this app calls; no media flows.
package io.livekit.android.room.participant

import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication

open class Participant {
    @JvmInline value class Identity(val value: String)

    protected val publications = mutableMapOf<Track.Source, TrackPublication>()

    fun getTrackPublication(source: Track.Source): TrackPublication? = publications[source]
}

class RemoteParticipant : Participant()

class LocalParticipant : Participant() {
    var microphoneEnabled = false; private set

    suspend fun setMicrophoneEnabled(enabled: Boolean) { microphoneEnabled = enabled }

    /** Enabling publishes a local camera track; disabling unpublishes it. */
    suspend fun setCameraEnabled(enabled: Boolean) {
        if (enabled) publications.getOrPut(Track.Source.CAMERA) { TrackPublication(LocalVideoTrack()) }
        else publications.remove(Track.Source.CAMERA)
    }

    internal fun unpublishAll() { publications.clear(); microphoneEnabled = false }
}
