/*
 * Logs a remove-photo analytics event tagged with the category id, then shows a confirmation
 * dialog. Its OK action passes the Image itself, not a row index, to the card view model's
 * onImageRemoved.
 */
package com.elrilix.whitelabel.controller.observation

import com.elrilix.whitelabel.controller.ObservationController
import com.elrilix.whitelabel.extensions.showDialog
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.viewmodel.ObservationViewModel

/**
 * Asks for confirmation, then removes the photo from the card's answer.
 */
class PhotoRemoveListener(
    private val rootViewModel: ObservationViewModel,
    private val rootController: ObservationController,
    private val view: QuestionCardView
) : (Image) -> Unit {
    override fun invoke(image: Image) {
        // Sent before the dialog, so cancelled requests are counted too.
        rootViewModel.analytics.eventTapObservationRemovePhoto(rootViewModel.category.id.toString())
        rootController.showDialog(
            "Remove Image?",
            "Are you sure you want to remove this image?",
            "OK",
            { view.viewModel.onImageRemoved(image) },
            "Cancel"
        )
    }
}
