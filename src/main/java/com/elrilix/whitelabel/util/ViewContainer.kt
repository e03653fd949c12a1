/*
 * Supplies the ViewGroup for an activity. DEFAULT returns the activity's android.R.id.content
 * root, which holds the view set with setContentView.
 */
package com.elrilix.whitelabel.util

import android.app.Activity
import android.view.ViewGroup

interface ViewContainer {
    fun forActivity(activity: Activity): ViewGroup

    companion object {
        val DEFAULT = object: ViewContainer {
            override fun forActivity(activity: Activity): ViewGroup {
                return activity.findViewById(android.R.id.content) as ViewGroup
            }
        }
    }
}
