package com.elrilix.whitelabel.extensions

import android.graphics.Bitmap
import com.squareup.picasso.Transformation

/**
 * Picasso transformation that keeps the centred square of a picture, its side being the shorter
 * edge, e.g. 400x300 becomes the 300x300 middle.
 */
class CropSquareTransformation : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val size = Math.min(source.width, source.height)
        // For 400x300 the crop starts at x = 50, y = 0.
        val result = Bitmap.createBitmap(source, (source.width - size) / 2, (source.height - size) / 2, size, size)
        // Picasso requires the source to be recycled when a new bitmap is returned.
        if (result != source) {
            source.recycle()
        }
        return result
    }

    /**
     * Picasso caches results under this key, so it must change whenever the crop changes.
     */
    override fun key(): String = "CropSquareTransformation"
}
