/*
 * Builds IncomingDataTrackManagerImpl instances for Dagger injection. The constructor keeps three
 * providers. On each get() call, the remote data track manager factory and the native library are
 * fetched at once, but the engine provider is passed on unresolved. newInstance then calls the
 * IncomingDataTrackManagerImpl constructor with these, and create is the static equivalent of the
 * constructor. Each get() call builds a new manager.
 */
package io.livekit.android.room.datatrack;

import dagger.internal.Factory;

import io.livekit.android.room.RTCEngine;
import io.livekit.android.util.UniffiNativeLibrary;

import javax.inject.Provider;

public final class IncomingDataTrackManagerImpl_Factory implements Factory<IncomingDataTrackManagerImpl> {
  private final Provider<RTCEngine> engineProvider;

  private final Provider<RemoteDataTrackManagerFactory> remoteDataTrackManagerFactoryProvider;

  private final Provider<UniffiNativeLibrary> nativeLibraryProvider;

  public IncomingDataTrackManagerImpl_Factory(Provider<RTCEngine> engineProvider,
      Provider<RemoteDataTrackManagerFactory> remoteDataTrackManagerFactoryProvider,
      Provider<UniffiNativeLibrary> nativeLibraryProvider) {
    this.engineProvider = engineProvider;
    this.remoteDataTrackManagerFactoryProvider = remoteDataTrackManagerFactoryProvider;
    this.nativeLibraryProvider = nativeLibraryProvider;
  }

  @Override
  public IncomingDataTrackManagerImpl get() {
    // Unlike the other two, engineProvider is passed as it is and never resolved here. The engine
    // is only obtained if and when the built manager calls get() on it.
    return newInstance(engineProvider, remoteDataTrackManagerFactoryProvider.get(), nativeLibraryProvider.get());
  }

  public static IncomingDataTrackManagerImpl_Factory create(Provider<RTCEngine> engineProvider,
      Provider<RemoteDataTrackManagerFactory> remoteDataTrackManagerFactoryProvider,
      Provider<UniffiNativeLibrary> nativeLibraryProvider) {
    return new IncomingDataTrackManagerImpl_Factory(engineProvider, remoteDataTrackManagerFactoryProvider, nativeLibraryProvider);
  }

  /**
   * The first parameter is a Provider, not an RTCEngine, so anyone building the manager without
   * get() must supply a provider as well.
   */
  public static IncomingDataTrackManagerImpl newInstance(Provider<RTCEngine> engineProvider,
      RemoteDataTrackManagerFactory remoteDataTrackManagerFactory,
      UniffiNativeLibrary nativeLibrary) {
    return new IncomingDataTrackManagerImpl(engineProvider, remoteDataTrackManagerFactory, nativeLibrary);
  }
}
