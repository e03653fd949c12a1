package com.elrilix.whitelabel.controller.observation

import android.view.View
import com.elrilix.whitelabel.model.Image

/**
 * Click callback of the card's image container: hands the image at that position of the shown
 * list to the card's photoClickListener.
 */
class ImageClickCallback(private val view: QuestionCardView, private val images: List<Image>) : (Int, View) -> Unit {
    override fun invoke(position: Int, imageView: View) {
        // Position must index this same list; a list out of step with the container throws
        // IndexOutOfBoundsException.
        view.photoClickListener(images[position], imageView)
    }
}
