package com.elrilix.whitelabel.controller.observation

import com.elrilix.whitelabel.model.Image

/**
 * Clear-button callback of the card's image container: hands the image at that position of the
 * shown list to the card's photoRemoveListener.
 */
class ImageRemoveCallback(private val images: List<Image>, private val view: QuestionCardView) : (Int) -> Unit {
    override fun invoke(position: Int) {
        // images is the list captured when the callback was built; a position past its end throws
        // IndexOutOfBoundsException.
        view.photoRemoveListener(images[position])
    }
}
