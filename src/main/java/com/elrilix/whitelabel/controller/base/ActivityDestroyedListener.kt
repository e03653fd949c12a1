package com.elrilix.whitelabel.controller.base

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Application-wide activity callbacks that only report destruction: onDestroyed runs for every
 * activity that is destroyed while this is registered (the state bundle is always null).
 */
class ActivityDestroyedListener(private val onDestroyed: (Activity, Bundle?) -> Unit) :
        Application.ActivityLifecycleCallbacks {

  /**
   * The Bundle is always null here, so callers cannot read saved state from it.
   */
  override fun onActivityDestroyed(activity: Activity) {
    onDestroyed(activity, null)
  }

  /**
   * The remaining callbacks are left empty on purpose; only destruction is reported.
   */
  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

  override fun onActivityStarted(activity: Activity) {}

  override fun onActivityResumed(activity: Activity) {}

  override fun onActivityPaused(activity: Activity) {}

  override fun onActivityStopped(activity: Activity) {}

  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
