/*
 * Supplies the advertising id object by passing shared preferences and a Context to the app
 * module. Each get fetches preferences first, then the context, and calls provideAdvertisingId,
 * which rejects a null result with NullPointerException; no result is kept between calls.
 */
package com.elrilix.whitelabel.dagger;

import android.content.Context;
import android.content.SharedPreferences;

import com.elrilix.whitelabel.util.AdvertisingId;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideAdvertisingIdFactory implements Factory<AdvertisingId> {
  private final AppModule module;

  private final Provider<SharedPreferences> sharedPreferencesProvider;

  private final Provider<Context> contextProvider;

  public AppModule_ProvideAdvertisingIdFactory(
      AppModule module,
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<Context> contextProvider) {
    this.module = module;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public AdvertisingId get() {
    return provideAdvertisingId(module, sharedPreferencesProvider.get(), contextProvider.get());
  }

  public static AppModule_ProvideAdvertisingIdFactory create(
      AppModule module,
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<Context> contextProvider) {
    return new AppModule_ProvideAdvertisingIdFactory(
        module, sharedPreferencesProvider, contextProvider);
  }

  /**
   * Takes already-resolved values, so a caller holding its own preferences and context can build
   * the object without any providers; the parameter order matches the order get resolves them in.
   */
  public static AdvertisingId provideAdvertisingId(
      AppModule instance, SharedPreferences sharedPreferences, Context context) {
    return Preconditions.checkNotNullFromProvides(
        instance.provideAdvertisingId(sharedPreferences, context));
  }
}
