/*
 * Supplies the activity module's optional MaterialToolbar: get forwards to provideToolbar, which
 * calls the module each time and throws NullPointerException when it returns null.
 */
package com.elrilix.whitelabel.dagger;

import com.elrilix.whitelabel.util.DaggerOptional;
import com.google.android.material.appbar.MaterialToolbar;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ActivityModule_ProvideToolbarFactory implements Factory<DaggerOptional<MaterialToolbar>> {
  private final ActivityModule module;

  public ActivityModule_ProvideToolbarFactory(ActivityModule module) {
    this.module = module;
  }

  @Override
  public DaggerOptional<MaterialToolbar> get() {
    return provideToolbar(module);
  }

  public static ActivityModule_ProvideToolbarFactory create(ActivityModule module) {
    return new ActivityModule_ProvideToolbarFactory(module);
  }

  /**
   * Static so generated code can call the module directly without creating a factory object; the
   * null check applies on that path too.
   */
  public static DaggerOptional<MaterialToolbar> provideToolbar(ActivityModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideToolbar());
  }
}
