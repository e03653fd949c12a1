/*
 * Carries disclaimer text through a bundle: create puts the text under KEY_TEXT, the constructor
 * reads it back, and the title is always "Disclaimer".
 */
package com.elrilix.whitelabel.viewmodel

import com.elrilix.whitelabel.util.JvmBundle

class DisclaimerViewModel(bundle: JvmBundle) : ViewModel(bundle) {
    companion object {
        val KEY_TEXT = "DisclaimerViewModel.text"
        fun create(text: String): DisclaimerViewModel {
            return DisclaimerViewModel(
                    JvmBundle().put(
                            KEY_TEXT, text
                    )
            )
        }
    }

    override val title = "Disclaimer"

    /**
     * Throws during construction if the bundle lacks KEY_TEXT, so instances should be built
     * through create.
     */
    val text = bundle.string(KEY_TEXT)!!
}
