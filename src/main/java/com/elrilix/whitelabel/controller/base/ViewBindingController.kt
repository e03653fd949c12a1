/*
 * Inflates the controller's layout and binds its views through ViewBinder. It also tracks which
 * Activity instance the controller was created with, so that subclasses get one
 * onCreateWithActivity call per new Activity and one onActivityDestroyed call when that Activity
 * goes away. The Activity is identified by its identity hash in createdActivityId, where 0 means
 * none is recorded. On detach from an Activity that is not changing configurations, an
 * application-wide lifecycle listener is registered so destruction is caught while detached.
 * Reattaching, destroying the controller or the listener firing unregisters it.
 */
package com.elrilix.whitelabel.controller.base

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import com.bluelinelabs.conductor.rxlifecycle.RxRestoreViewOnCreateController
import conductor.butterknife.ViewBinder

abstract class ViewBindingController : RxRestoreViewOnCreateController {

    private var activityDestroyedListenerRegistered: Boolean = false
    /**
     * 0 means no Activity is recorded. doOnActivityDestroyed fires the hook only when this is
     * nonzero, so repeated calls do nothing.
     */
    internal var createdActivityId: Int = 0

    private val activityDestroyedListener = ActivityDestroyedListener { activity, _ ->
        if (System.identityHashCode(activity) == createdActivityId) {
            doOnActivityDestroyed(activity)
        }
    }

    //region Constructors

    constructor()

    constructor(args: Bundle) : super(args)

    //endregion

    @get:LayoutRes
    abstract val layoutResId: Int

    //region View lifecycle

    protected final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup,
                                              viewState: Bundle?): View {
        // Runs before inflation so onCreateWithActivity always precedes onBindView for a new
        // Activity.
        doOnCreateWithActivity()

        val view = inflater.inflate(layoutResId, container, false)
        ViewBinder.bind(this, view)
        onBindView(view, viewState)
        return view
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        ViewBinder.unbind(this)
    }

    //endregion

    //region Lifecycle helper methods

    open fun onBindView(view: View, viewState: Bundle?) {
        onBindView(view)
    }

    open fun onBindView(view: View) {}

    open fun onCreateWithActivity() {}

    open fun onActivityDestroyed() {}

    private fun doOnCreateWithActivity() {
        // A different hash means a new Activity instance, for example after recreation, so the
        // hook runs again.
        val activityId = System.identityHashCode(activity)
        if (activityId != createdActivityId) {
            createdActivityId = activityId
            onCreateWithActivity()
        }
    }

    internal fun doOnActivityDestroyed(activity: Activity?) {
        if (createdActivityId != 0) {
            createdActivityId = 0
            onActivityDestroyed()
        }

        // Unregisters even when the hook did not fire.
        unregisterActivityDestroyedListener(activity)
    }

    //endregion

    //region Activity destruction and recreation

    override fun onAttach(view: View) {
        super.onAttach(view)

        //handle potential activity destruction
        doOnCreateWithActivity()
        // Being attached means the Activity is alive, so the detached-state listener is no longer
        // needed.
        unregisterActivityDestroyedListener(activity)
    }

    override fun onDetach(view: View) {
        super.onDetach(view)

        //check for potential activity destruction
        if (activity != null && !activity!!.isChangingConfigurations) {
            registerActivityDestroyedListener()
        } else {
            // On a configuration change or a null Activity, the hook runs at once. The next attach
            // or view creation then sees a new hash and calls onCreateWithActivity again.
            doOnActivityDestroyed(activity)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        //check for potential activity destruction if controller destroyed without detach
        doOnActivityDestroyed(activity)
    }

    private fun registerActivityDestroyedListener() {
        // The flag prevents registering the same listener twice.
        if (!activityDestroyedListenerRegistered) {
            activityDestroyedListenerRegistered = true
            val applicationContext = applicationContext
            (applicationContext as? Application)?.registerActivityLifecycleCallbacks(activityDestroyedListener)
        }
    }

    private fun unregisterActivityDestroyedListener(activity: Activity?) {
        if (activityDestroyedListenerRegistered) {
            activityDestroyedListenerRegistered = false
            // Falls back to the passed Activity's application context when the controller's own is
            // null.
            val applicationContext = applicationContext ?: activity?.applicationContext
            (applicationContext as? Application)?.unregisterActivityLifecycleCallbacks(activityDestroyedListener)
        }
    }

    //endregion

}
