/*
 * Builds DataStreams instances for Dagger injection. The constructor keeps three providers, and
 * get() asks each one for a value and hands the results to newInstance, which calls the
 * DataStreams constructor. create is the static equivalent of the constructor. Each get() call
 * builds a new DataStreams; whether the engine, closeable manager and native library are shared
 * depends on the providers.
 */
package io.livekit.android.room.datastream;

import dagger.internal.Factory;

import io.livekit.android.memory.CloseableManager;
import io.livekit.android.room.RTCEngine;
import io.livekit.android.util.UniffiNativeLibrary;

import javax.inject.Provider;

public final class DataStreams_Factory implements Factory<DataStreams> {
  private final Provider<RTCEngine> engineProvider;

  private final Provider<CloseableManager> closeableManagerProvider;

  private final Provider<UniffiNativeLibrary> nativeLibraryProvider;

  public DataStreams_Factory(Provider<RTCEngine> engineProvider,
      Provider<CloseableManager> closeableManagerProvider,
      Provider<UniffiNativeLibrary> nativeLibraryProvider) {
    this.engineProvider = engineProvider;
    this.closeableManagerProvider = closeableManagerProvider;
    this.nativeLibraryProvider = nativeLibraryProvider;
  }

  @Override
  public DataStreams get() {
    // Java evaluates arguments left to right, so the engine is fetched first. If any provider
    // throws, no DataStreams is constructed.
    return newInstance(engineProvider.get(), closeableManagerProvider.get(), nativeLibraryProvider.get());
  }

  public static DataStreams_Factory create(Provider<RTCEngine> engineProvider,
      Provider<CloseableManager> closeableManagerProvider,
      Provider<UniffiNativeLibrary> nativeLibraryProvider) {
    return new DataStreams_Factory(engineProvider, closeableManagerProvider, nativeLibraryProvider);
  }

  public static DataStreams newInstance(RTCEngine engine, CloseableManager closeableManager,
      UniffiNativeLibrary nativeLibrary) {
    return new DataStreams(engine, closeableManager, nativeLibrary);
  }
}
