package com.elrilix.whitelabel.dagger

import android.content.res.Resources
import com.elrilix.whitelabel.util.Config
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

/**
 * Config is provided as a singleton, built from the Resources given when the module is created.
 */
@Module
class ConfigModule(val resources: Resources) {
  /**
   * The app's feature flags, display texts and URLs, read once from the resources.
   */
  @Provides
  @Singleton
  fun provideConfig(): Config = Config(resources)
}
