/*
 * Opens the full-screen viewer by pushing a PhotoViewerController for the tapped image onto the
 * observation screen's router.
 */
package com.elrilix.whitelabel.controller.observation

import android.view.View
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import com.elrilix.whitelabel.controller.ObservationController
import com.elrilix.whitelabel.controller.PhotoViewerController
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.viewmodel.PhotoViewerViewModel

/**
 * Opens the tapped photo full screen.
 */
class PhotoClickListener(private val rootController: ObservationController) : (Image, View) -> Unit {
    override fun invoke(image: Image, view: View) {
        // Push and pop each get their own VerticalChangeHandler, so the viewer slides in and back
        // out vertically. The observation controller stays on the back stack beneath it.
        rootController.router.pushController(RouterTransaction.with(PhotoViewerController(PhotoViewerViewModel.create(image)))
            .pushChangeHandler(VerticalChangeHandler())
            .popChangeHandler(VerticalChangeHandler()))
    }
}
