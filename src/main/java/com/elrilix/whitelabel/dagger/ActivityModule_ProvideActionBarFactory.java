/*
 * Produces the activity module's optional action bar on demand: get delegates to the static
 * provideActionBar, which calls the module and throws NullPointerException if it returns null, so
 * the module must hand back a wrapper object, never null.
 */
package com.elrilix.whitelabel.dagger;

import androidx.appcompat.app.ActionBar;

import com.elrilix.whitelabel.util.DaggerOptional;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ActivityModule_ProvideActionBarFactory implements Factory<DaggerOptional<ActionBar>> {
  private final ActivityModule module;

  public ActivityModule_ProvideActionBarFactory(ActivityModule module) {
    this.module = module;
  }

  @Override
  public DaggerOptional<ActionBar> get() {
    return provideActionBar(module);
  }

  public static ActivityModule_ProvideActionBarFactory create(ActivityModule module) {
    return new ActivityModule_ProvideActionBarFactory(module);
  }

  public static DaggerOptional<ActionBar> provideActionBar(ActivityModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideActionBar());
  }
}
