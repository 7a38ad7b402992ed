// Stand-in for the LiveKit Android SDK (see README): only the members this app calls; no media flows.
package io.livekit.android.events

import io.livekit.android.room.Room
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

sealed class RoomEvent(val room: Room) {
    class Reconnecting(room: Room) : RoomEvent(room)
    class Reconnected(room: Room) : RoomEvent(room)
    class Disconnected(room: Room) : RoomEvent(room)
}

class EventListenable<T> {
    private val flow = MutableSharedFlow<T>(extraBufferCapacity = 16)
    val events: SharedFlow<T> get() = flow
    fun emit(event: T) { flow.tryEmit(event) }
}
