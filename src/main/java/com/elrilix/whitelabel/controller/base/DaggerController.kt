/*
 * Base controller whose app bar, toolbar and environment are filled by reflective Dagger injection
 * from the activity component once an activity is available. The app bar and toolbar live in
 * shared optional holders: reading them returns null and writing them is ignored until injection
 * has run. Both are cleared when the activity is destroyed. If injection throws, the activity is
 * recreated and the navigation stack popped to its root.
 */
package com.elrilix.whitelabel.controller.base

import android.os.Bundle
import androidx.appcompat.app.ActionBar
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.elrilix.whitelabel.dagger.ActivityComponent
import com.elrilix.whitelabel.dagger.ComponentReflectionInjector
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.util.DaggerOptional
import com.elrilix.whitelabel.util.Environment
import com.google.android.material.appbar.MaterialToolbar
import javax.inject.Inject

abstract class DaggerController : ViewBindingController {

    @Inject
    lateinit var daggerOptionalAppbar: DaggerOptional<ActionBar>
    @Inject
    lateinit var daggerOptionalToolbar: DaggerOptional<MaterialToolbar>

    @Inject
    lateinit var environment: Environment

    /**
     * Lets callers check before reading environment, since a lateinit read throws while injection
     * has not run.
     */
    val isEnvironmentInitialized: Boolean
        get() = ::environment.isInitialized

    var appbar: ActionBar?
        get() = if (::daggerOptionalAppbar.isInitialized) daggerOptionalAppbar.value else null
        set(value) {
            if (::daggerOptionalAppbar.isInitialized) {
                daggerOptionalAppbar.value = value
            }
        }

    var toolbar: MaterialToolbar?
        get() = if (::daggerOptionalToolbar.isInitialized) daggerOptionalToolbar.value else null
        set(value) {
            if (::daggerOptionalToolbar.isInitialized) {
                daggerOptionalToolbar.value = value
            }
        }

    constructor()

    constructor(args: Bundle) : super(args)

    public override fun onCreateWithActivity() {
        super.onCreateWithActivity()

        try {
            ComponentReflectionInjector(
                ActivityComponent::class.java,
                DaggerService.getActivityComponent()
            ).inject(this)
        } catch (e: Exception) {
            // Recovery when the activity component cannot inject: the activity is rebuilt and the
            // router is reset to its root controller.
            activity?.recreate()
            router.popToRoot(FadeChangeHandler())
        }
    }

    public override fun onActivityDestroyed() {
        super.onActivityDestroyed()

        // Clears the shared holders, so the destroyed activity's app bar and toolbar are not
        // handed out afterwards.
        appbar = null
        toolbar = null
    }
}
