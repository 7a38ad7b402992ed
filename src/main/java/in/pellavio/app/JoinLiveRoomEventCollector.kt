/*
 * Mirrors the call collector for a live room: the mapping is the same, but the status reads "Live"
 * after a reconnect.
 */
package `in`.pellavio.app

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import kotlinx.coroutines.flow.FlowCollector

internal class JoinLiveRoomEventCollector<T>(
    private val appModel: AppModel,
    private val room: Room,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        when (value) {
            is RoomEvent.Reconnecting -> { appModel.connected = false; appModel.mediaStatus = "Reconnecting…" }
            is RoomEvent.Reconnected -> { appModel.connected = true; appModel.mediaStatus = "Live" }
            is RoomEvent.Disconnected -> { appModel.connected = false; appModel.mediaStatus = "Live disconnected" }
            else -> Unit
        }
        // This runs for every event, not only for status changes.
        appModel.updateTracks(room)
    }
}
