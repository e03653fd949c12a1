/*
 * Stand-in for PhotoView (com.github.chrisbanes:PhotoView), whose com.github.chrisbanes.photoview versions
 * are not on Maven Central, the only Java registry this build reaches. The app only inflates it from a
 * layout and sets its image, so this is a plain ImageView: pinch-zoom and panning, the library's own job,
 * are not rebuilt.
 */
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class PhotoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr)
