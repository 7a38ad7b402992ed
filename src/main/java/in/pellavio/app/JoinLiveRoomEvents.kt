/*
 * Feeds the room's events to the live collector, suspending until collection stops.
 */
package `in`.pellavio.app

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room

suspend fun AppModel.joinLiveRoomEvents(room: Room) {
    room.events.events.collect(JoinLiveRoomEventCollector<RoomEvent>(this, room))
}
