// Stand-in for the LiveKit Android SDK (see README): only the members this app calls; no media flows.
package io.livekit.android.memory

import java.io.Closeable

class CloseableManager : Closeable {
    private val resources = mutableListOf<Closeable>()
    fun register(resource: Closeable) { resources += resource }
    override fun close() { resources.forEach(Closeable::close); resources.clear() }
}
