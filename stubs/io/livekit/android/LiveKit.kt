// Stand-in for the LiveKit Android SDK (see README): only the members this app calls; no media flows.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    fun create(appContext: Context): Room = Room(appContext)
}
