package com.elrilix.whitelabel.extensions

import android.widget.ImageView
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.model.Image
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.io.File

fun ImageView.setImageURL(
    url: String?,
    fade: Boolean = true,
    placeholderImage: Int? = null,
    resizeWidth: Int? = null,
    resizeHeight: Int? = null
) {
    if (url != null) {

        var creator = Picasso.get().load(url)

        // The placeholder shows only while a non-null url is loading.
        placeholderImage?.apply {
            creator = creator.placeholder(this)
        }

        if (!fade) {
            creator = creator.noFade()
        }

        if (resizeHeight != null || resizeWidth != null) {
            // Picasso treats 0 as "keep aspect ratio", so resizeWidth 200 with no height becomes
            // resize(200, 0) and the height is scaled to match.
            creator.resize(resizeWidth ?: 0, resizeHeight ?: 0)
        }

        creator.into(this)
    } else {
        // A null url clears what the view showed, and no placeholder is applied in this case.
        this.setImageDrawable(null)
    }
}

fun ImageView.setImage(image: Image, placeholderImage: Int) {
    setImage(image, placeholderImage, object : Callback.EmptyCallback() {
        override fun onError(e: Exception) {

        }
    })
}

fun ImageView.setImage(image: Image, placeholderImage: Int, callback: Callback.EmptyCallback) {

    // If the file path is set but missing on disk, the remote url is used. If that is null too,
    // nothing below runs and the view keeps its current content.
    val url = if (image.filename != null && File(image.filename!!).exists()) {
        "file://" + image.filename!!
    } else {
        image.url
    }

    url?.apply {
        // The target width is 95% of the screen width, for example 1026 px on a 1080 px screen.
        // Height 0 keeps the aspect ratio, and onlyScaleDown leaves images that are already
        // narrower at their own size.
        Picasso.get()
            .load(this)
            .resize((context.resources.displayMetrics.widthPixels * 0.95f).toInt(), 0)
            .onlyScaleDown()
            .placeholder(placeholderImage)
            .error(R.drawable.image_placeholder_internet_required)
            .noFade()
            .into(this@setImage, callback)
    }
}

fun ImageView.setImageWithCenterCrop(image: Image, placeholderImage: Int) {
    setImageWithCenterCrop(image, placeholderImage, object : Callback.EmptyCallback() {
        override fun onError(e: Exception) {
        }
    })
}

fun ImageView.setImageWithCenterCrop(image: Image, placeholderImage: Int, callback: Callback.EmptyCallback) {
    val url = if (image.filename != null && File(image.filename!!).exists()) {
        "file://" + image.filename!!
    } else {
        image.url
    }

    url?.apply {
        // Unlike setImage there is no resize here. The image passes through
        // CropSquareTransformation, with the same placeholder, error image and no fade.
        Picasso.get()
            .load(this)
            .transform(CropSquareTransformation())
            .placeholder(placeholderImage)
            .error(R.drawable.image_placeholder_internet_required)
            .noFade()
            .into(this@setImageWithCenterCrop, callback)
    }
}




fun ImageView.cancelRequest() {
    Picasso.get().cancelRequest(this)
}

private fun imageId(image: Image): Any {
    return image._id ?: image.filename!!
}
