/*
 * Fills a controller's optional app bar, optional toolbar and environment fields from three
 * providers. injectMembers resolves them in that order and assigns each directly. The app bar and
 * toolbar arrive wrapped in DaggerOptional, so the controller receives a wrapper object rather
 * than a bare ActionBar or MaterialToolbar. The static inject methods set one field each for
 * callers that already hold the value.
 */
package com.elrilix.whitelabel.controller.base;

import androidx.appcompat.app.ActionBar;

import com.elrilix.whitelabel.util.DaggerOptional;
import com.elrilix.whitelabel.util.Environment;
import com.google.android.material.appbar.MaterialToolbar;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DaggerController_MembersInjector implements MembersInjector<DaggerController> {
  private final Provider<DaggerOptional<ActionBar>> daggerOptionalAppbarProvider;

  private final Provider<DaggerOptional<MaterialToolbar>> daggerOptionalToolbarProvider;

  private final Provider<Environment> environmentProvider;

  /**
   * Keeps only the providers; their values are fetched later, once per injectMembers call.
   */
  public DaggerController_MembersInjector(
      Provider<DaggerOptional<ActionBar>> daggerOptionalAppbarProvider,
      Provider<DaggerOptional<MaterialToolbar>> daggerOptionalToolbarProvider,
      Provider<Environment> environmentProvider) {
    this.daggerOptionalAppbarProvider = daggerOptionalAppbarProvider;
    this.daggerOptionalToolbarProvider = daggerOptionalToolbarProvider;
    this.environmentProvider = environmentProvider;
  }

  public static MembersInjector<DaggerController> create(
      Provider<DaggerOptional<ActionBar>> daggerOptionalAppbarProvider,
      Provider<DaggerOptional<MaterialToolbar>> daggerOptionalToolbarProvider,
      Provider<Environment> environmentProvider) {
    return new DaggerController_MembersInjector(
        daggerOptionalAppbarProvider, daggerOptionalToolbarProvider, environmentProvider);
  }

  @Override
  public void injectMembers(DaggerController instance) {
    // Order matters on failure: if the app bar provider throws, neither the toolbar nor the
    // environment gets set.
    injectDaggerOptionalAppbar(instance, daggerOptionalAppbarProvider.get());
    injectDaggerOptionalToolbar(instance, daggerOptionalToolbarProvider.get());
    injectEnvironment(instance, environmentProvider.get());
  }

  public static void injectDaggerOptionalAppbar(
      DaggerController instance, DaggerOptional<ActionBar> daggerOptionalAppbar) {
    instance.daggerOptionalAppbar = daggerOptionalAppbar;
  }

  public static void injectDaggerOptionalToolbar(
      DaggerController instance, DaggerOptional<MaterialToolbar> daggerOptionalToolbar) {
    instance.daggerOptionalToolbar = daggerOptionalToolbar;
  }

  /**
   * Like the other two setters, this stores the given value without checking it, null included.
   */
  public static void injectEnvironment(DaggerController instance, Environment environment) {
    instance.environment = environment;
  }
}
