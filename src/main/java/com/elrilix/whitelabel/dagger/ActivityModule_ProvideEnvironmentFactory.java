/*
 * Hands out the activity module's Environment: every get goes through provideEnvironment, which
 * asks the module afresh and throws NullPointerException on a null result. The factory keeps no
 * value, so reuse of one instance depends on the module.
 */
package com.elrilix.whitelabel.dagger;

import com.elrilix.whitelabel.util.Environment;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ActivityModule_ProvideEnvironmentFactory implements Factory<Environment> {
  private final ActivityModule module;

  public ActivityModule_ProvideEnvironmentFactory(ActivityModule module) {
    this.module = module;
  }

  @Override
  public Environment get() {
    return provideEnvironment(module);
  }

  public static ActivityModule_ProvideEnvironmentFactory create(ActivityModule module) {
    return new ActivityModule_ProvideEnvironmentFactory(module);
  }

  public static Environment provideEnvironment(ActivityModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideEnvironment());
  }
}
