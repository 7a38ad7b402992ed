// Stand-in for the LiveKit Android SDK (see README): only the members this app calls; no media flows.
package io.livekit.android.room.datatrack

import io.livekit.android.room.RTCEngine
import io.livekit.android.util.UniffiNativeLibrary
import javax.inject.Provider

class LocalDataTrackManagerFactory
class RemoteDataTrackManagerFactory

class OutgoingDataTrackManager(
    val engineProvider: Provider<RTCEngine>,
    val localDataTrackManagerFactory: LocalDataTrackManagerFactory,
    val nativeLibrary: UniffiNativeLibrary,
)

class IncomingDataTrackManagerImpl(
    val engineProvider: Provider<RTCEngine>,
    val remoteDataTrackManagerFactory: RemoteDataTrackManagerFactory,
    val nativeLibrary: UniffiNativeLibrary,
)
