package com.elrilix.whitelabel.controller.observation

/**
 * Clear-button callback of the notes container: hands the note of that row to the card's
 * noteRemoveListener.
 */
class NoteRemoveCallback(private val view: QuestionCardView) : (Int) -> Unit {
    override fun invoke(position: Int) {
        // Reads the notes value at tap time, so the row must match the current list.
        view.noteRemoveListener(view.viewModel.notes.value[position], position)
    }
}
