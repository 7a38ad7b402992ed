/*
 * Feeds the room's events to the call collector, suspending until collection ends or is cancelled.
 */
package `in`.pellavio.app

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room

suspend fun AppModel.connectRoomEvents(room: Room) {
    room.events.events.collect(ConnectRoomEventCollector<RoomEvent>(this, room))
}
