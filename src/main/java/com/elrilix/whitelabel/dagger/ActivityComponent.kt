package com.elrilix.whitelabel.dagger

import com.elrilix.whitelabel.controller.base.DaggerController
import dagger.Component

/**
 * Graph of one MainActivity instance (its app bar, toolbar and environment) on top of the app
 * graph; registered by MainActivity.onCreate and destroyed in onDestroy.
 */
@ActivityScope
@Component(dependencies = [AppComponent::class], modules = [ActivityModule::class])
interface ActivityComponent {

  /**
   * Every controller is injected through this overload, the reflective lookup walking up to it.
   */
  fun inject(controller: DaggerController)
}
