package com.elrilix.whitelabel.extensions

import android.widget.ImageView
import java.util.WeakHashMap

// For images, we only want to load the image if the imageId has changed, whether that'd be
// the image's id or its filename (the path on disk).
internal object LoadedImageViews {
    private val viewMap = WeakHashMap<ImageView, Any>()

    /**
     * Equality on the id decides whether a reload is needed; an unset view never matches.
     */
    fun isSet(imageView: ImageView, imageId: Any) = viewMap[imageView] == imageId

    fun set(imageView: ImageView, imageId: Any) {
        viewMap[imageView] = imageId
    }

    fun unset(imageView: ImageView) {
        // Removing the entry forces the next load for this view to run.
        viewMap.remove(imageView)
    }
}
