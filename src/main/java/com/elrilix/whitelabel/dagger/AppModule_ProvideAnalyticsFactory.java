/*
 * Gives out the app module's Analytics object: get calls the static provideAnalytics, which
 * invokes the module's no-argument method and throws NullPointerException if it yields null.
 * Nothing is cached here, so each get reaches the module again.
 */
package com.elrilix.whitelabel.dagger;

import com.elrilix.whitelabel.analytics.Analytics;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvideAnalyticsFactory implements Factory<Analytics> {
  private final AppModule module;

  public AppModule_ProvideAnalyticsFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Analytics get() {
    return provideAnalytics(module);
  }

  public static AppModule_ProvideAnalyticsFactory create(AppModule module) {
    return new AppModule_ProvideAnalyticsFactory(module);
  }

  public static Analytics provideAnalytics(AppModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideAnalytics());
  }
}
