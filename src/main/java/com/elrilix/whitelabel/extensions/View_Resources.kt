package com.elrilix.whitelabel.extensions

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import com.bluelinelabs.conductor.Controller
import com.elrilix.whitelabel.R

/**
 * Resolves a colour resource against the controller's activity, so it throws while the
 * controller is not attached.
 */
fun Controller.getColor(@ColorRes id: Int): Int = ContextCompat.getColor(activity!!, id)

/**
 * Uses the view's own context, so it works whether or not the view is attached.
 */
fun View.getColor(@ColorRes id: Int): Int = ContextCompat.getColor(context, id)

/**
 * Without this name, its JVM signature getColor(Controller, int) would clash with the extension
 * above.
 */
@JvmName("getColorOf")
fun getColor(controller: Controller, @ColorRes id: Int): Int = controller.getColor(id)

/**
 * Renamed for the same clash with the View extension.
 */
@JvmName("getColorOf")
fun getColor(view: View, @ColorRes id: Int): Int = view.getColor(id)

/**
 * Inflates a row layout for this parent without attaching it, as a RecyclerView holder needs.
 */
fun ViewGroup.inflate(@LayoutRes layout: Int, attachToRoot: Boolean = false): View =
    LayoutInflater.from(context).inflate(layout, this, attachToRoot)

/**
 * Tints the image with the app's accent colour.
 */
fun ImageView.setAppColor() {
    // SRC_IN keeps the image's shape and alpha and replaces its colours.
    setColorFilter(getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN)
}
