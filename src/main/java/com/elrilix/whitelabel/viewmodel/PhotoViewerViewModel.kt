/*
 * Builds the model behind a single photo view from a bundle. When the bundle yields an image id,
 * the image is read synchronously from the local database; otherwise an image is assembled from
 * the bundled URL and filename. create writes all three keys from an existing image, so one class
 * serves both stored and unstored images.
 */
package com.elrilix.whitelabel.viewmodel

import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.db.ImageTable
import com.elrilix.whitelabel.extensions.getBlocking
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.ImageOwnerType
import com.elrilix.whitelabel.util.JvmBundle
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import javax.inject.Inject

class PhotoViewerViewModel(bundle: JvmBundle): ViewModel(bundle) {
    companion object {
        val KEY_IMAGE_ID = "PhotoViewerViewModel.imageId"
        val KEY_IMAGE_URL = "PhotoViewerViewModel.imageURL"
        val KEY_IMAGE_FILENAME = "PhotoViewerViewModel.imageFilename"

        fun create(image: Image) = PhotoViewerViewModel(JvmBundle()
                .put(KEY_IMAGE_ID, image._id)
                .put(KEY_IMAGE_URL, image.url)
                .put(KEY_IMAGE_FILENAME, image.filename)
        )

    }

    val image: Image

    init {
        // Injection must run first, because db is lateinit and reading it before injection throws.
        DaggerService.appComponent.inject(this)
        val id = bundle.long(KEY_IMAGE_ID)
        if (id != null) {
            // The !! makes a missing row fail construction instead of leaving image null.
            image = db.getBlocking<Image>(ImageTable.idQuery(id))!!
        } else {
            image = Image(
                    null, null, null, true, null, null, null, ImageOwnerType.ANSWER,
                    bundle.string(KEY_IMAGE_URL), null, null, null, null, null, false,
                    bundle.string(KEY_IMAGE_FILENAME)
            )
        }
    }

    @Inject lateinit var db: StorIOSQLite

    override val title = "Photo"
}
