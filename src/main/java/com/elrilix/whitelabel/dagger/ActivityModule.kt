/*
 * Dagger module that hands out objects from the given MainActivity. The support action bar and the
 * toolbar are each wrapped in DaggerOptional, since either lookup can return null, and the
 * environment is cached in activity scope.
 */
package com.elrilix.whitelabel.dagger

import androidx.appcompat.app.ActionBar
import com.elrilix.whitelabel.MainActivity
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.util.DaggerOptional
import com.elrilix.whitelabel.util.Environment
import com.google.android.material.appbar.MaterialToolbar
import dagger.Module
import dagger.Provides

@Module
class ActivityModule(val activity: MainActivity) {
  @Provides
  fun provideActionBar(): DaggerOptional<ActionBar> {
    return DaggerOptional(activity.supportActionBar)
  }

  @Provides
  fun provideToolbar(): DaggerOptional<MaterialToolbar> {
    return DaggerOptional(activity.findViewById(R.id.toolbar))
  }

  @Provides @ActivityScope fun provideEnvironment(): Environment {
    return activity.environment
  }
}
