/*
 * Displays the view model's image in a PhotoView, which supports pinch zoom, inside a layout shown
 * without the app bar. The image is set once the view is bound, with a placeholder drawable passed
 * alongside.
 */
package com.elrilix.whitelabel.controller

import android.os.Bundle
import android.view.View
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.base.BaseController
import com.elrilix.whitelabel.extensions.setImage
import com.elrilix.whitelabel.viewmodel.PhotoViewerViewModel
import com.github.chrisbanes.photoview.PhotoView

class PhotoViewerController: BaseController<PhotoViewerViewModel> {

    override val menuResId: Int
        get() = 0

    override val layoutResId: Int
        get() = R.layout.controller_photo_viewer

    override val usesAppbar: Boolean
        get() = false

    /**
     * Conductor uses this Bundle constructor to recreate the controller from saved state.
     */
    constructor(bundle: Bundle): super(bundle)
    constructor(viewModel: PhotoViewerViewModel): super(viewModel)

    override fun onBindView(view: View) {
        super.onBindView(view)

        val imageView = view.findViewById<PhotoView>(R.id.imageView)

        imageView.setImage(viewModel.image, R.drawable.image_picker_placeholder)
    }

}
