/*
 * Builds OutgoingDataTrackManager instances for Dagger injection. get() fetches the local data
 * track manager factory and the native library from their providers, but passes the engine
 * provider itself. newInstance then hands these to the OutgoingDataTrackManager constructor, and
 * create is the static equivalent of the constructor. Each get() call produces a new manager.
 */
package io.livekit.android.room.datatrack;

import dagger.internal.Factory;

import io.livekit.android.room.RTCEngine;
import io.livekit.android.util.UniffiNativeLibrary;

import javax.inject.Provider;

public final class OutgoingDataTrackManager_Factory implements Factory<OutgoingDataTrackManager> {
  private final Provider<RTCEngine> engineProvider;

  private final Provider<LocalDataTrackManagerFactory> localDataTrackManagerFactoryProvider;

  private final Provider<UniffiNativeLibrary> nativeLibraryProvider;

  public OutgoingDataTrackManager_Factory(Provider<RTCEngine> engineProvider,
      Provider<LocalDataTrackManagerFactory> localDataTrackManagerFactoryProvider,
      Provider<UniffiNativeLibrary> nativeLibraryProvider) {
    this.engineProvider = engineProvider;
    this.localDataTrackManagerFactoryProvider = localDataTrackManagerFactoryProvider;
    this.nativeLibraryProvider = nativeLibraryProvider;
  }

  @Override
  public OutgoingDataTrackManager get() {
    // engineProvider.get() is never called here. The engine is only obtained if and when the built
    // manager asks the provider for it.
    return newInstance(engineProvider, localDataTrackManagerFactoryProvider.get(), nativeLibraryProvider.get());
  }

  public static OutgoingDataTrackManager_Factory create(Provider<RTCEngine> engineProvider,
      Provider<LocalDataTrackManagerFactory> localDataTrackManagerFactoryProvider,
      Provider<UniffiNativeLibrary> nativeLibraryProvider) {
    return new OutgoingDataTrackManager_Factory(engineProvider, localDataTrackManagerFactoryProvider, nativeLibraryProvider);
  }

  /**
   * The engine parameter is a Provider rather than an RTCEngine, so direct callers must wrap the
   * engine in a provider.
   */
  public static OutgoingDataTrackManager newInstance(Provider<RTCEngine> engineProvider,
      LocalDataTrackManagerFactory localDataTrackManagerFactory,
      UniffiNativeLibrary nativeLibrary) {
    return new OutgoingDataTrackManager(engineProvider, localDataTrackManagerFactory, nativeLibrary);
  }
}
