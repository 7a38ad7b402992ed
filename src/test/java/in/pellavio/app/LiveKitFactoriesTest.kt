package `in`.pellavio.app

import io.livekit.android.memory.CloseableManager
import io.livekit.android.room.RTCEngine
import io.livekit.android.room.datastream.DataStreams_Factory
import io.livekit.android.room.datastream.SendPacketsBlock
import io.livekit.android.room.datatrack.IncomingDataTrackManagerImpl_Factory
import io.livekit.android.room.datatrack.LocalDataTrackManagerFactory
import io.livekit.android.room.datatrack.OutgoingDataTrackManager_Factory
import io.livekit.android.room.datatrack.RemoteDataTrackManagerFactory
import io.livekit.android.util.UniffiNativeLibrary
import kotlinx.coroutines.runBlocking
import livekit.LivekitModels
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class LiveKitFactoriesTest {
    private val library = UniffiNativeLibrary()

    @Test fun factoriesBuildTheirManagers() {
        val engine = RTCEngine()
        val closeables = CloseableManager()
        val streams = DataStreams_Factory.create({ engine }, { closeables }, { library }).get()
        assertSame(engine, streams.engine)
        assertSame(closeables, streams.closeableManager)
        val local = LocalDataTrackManagerFactory()
        val outgoing = OutgoingDataTrackManager_Factory.create({ engine }, { local }, { library }).get()
        assertSame(engine, outgoing.engineProvider.get())
        assertSame(local, outgoing.localDataTrackManagerFactory)
        val remote = RemoteDataTrackManagerFactory()
        val incoming = IncomingDataTrackManagerImpl_Factory.create({ engine }, { remote }, { library }).get()
        assertSame(remote, incoming.remoteDataTrackManagerFactory)
        assertSame(library, incoming.nativeLibrary)
    }

    @Test fun packetsStopAtTheFirstFailedSend() {
        val sent = mutableListOf<String>()
        val engine = object : RTCEngine() {
            override suspend fun sendData(packet: LivekitModels.DataPacket): Result<Unit> {
                sent += String(packet.payload)
                return if (sent.size == 2) Result.failure(IllegalStateException("channel closed")) else Result.success(Unit)
            }
        }
        val streams = DataStreams_Factory.newInstance(engine, CloseableManager(), library)
        val packets = listOf("a", "b", "c").map { LivekitModels.DataPacket(LivekitModels.DataPacket.Kind.RELIABLE, it.toByteArray()).toByteArray() }
        assertThrows(IllegalStateException::class.java) { runBlocking { SendPacketsBlock(packets, streams)(this) } }
        assertEquals(listOf("a", "b"), sent)
    }
}
