/*
 * Maps LiveKit room events onto the app model's connection flag and call status text, then
 * refreshes tracks after every event, including events it otherwise ignores.
 */
package `in`.pellavio.app

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectRoomEventCollector<T>(
    private val appModel: AppModel,
    private val room: Room,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        when (value) {
            is RoomEvent.Reconnecting -> { appModel.connected = false; appModel.mediaStatus = "Reconnecting…" }
            is RoomEvent.Reconnected -> { appModel.connected = true; appModel.mediaStatus = "Connected" }
            is RoomEvent.Disconnected -> { appModel.connected = false; appModel.mediaStatus = "Call disconnected" }
            else -> Unit
        }
        // This runs for every event, so track changes are picked up even when the status is
        // unchanged.
        appModel.updateTracks(room)
    }
}
