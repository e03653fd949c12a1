package com.elrilix.whitelabel.dagger

import javax.inject.Scope

/**
 * One instance per ActivityComponent, that is per MainActivity instance.
 */
@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class ActivityScope
