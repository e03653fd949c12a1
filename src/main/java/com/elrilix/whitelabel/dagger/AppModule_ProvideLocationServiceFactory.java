/*
 * Hands out the app module's LocationService: each get calls provideLocationService, which asks
 * the module for a fresh result and throws NullPointerException if the module returns null. The
 * factory stores only the module.
 */
package com.elrilix.whitelabel.dagger;

import com.elrilix.whitelabel.util.LocationService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvideLocationServiceFactory implements Factory<LocationService> {
  private final AppModule module;

  public AppModule_ProvideLocationServiceFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public LocationService get() {
    return provideLocationService(module);
  }

  public static AppModule_ProvideLocationServiceFactory create(AppModule module) {
    return new AppModule_ProvideLocationServiceFactory(module);
  }

  public static LocationService provideLocationService(AppModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideLocationService());
  }
}
