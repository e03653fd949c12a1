package com.elrilix.whitelabel.controller.observation

import com.elrilix.whitelabel.viewmodel.observation.QuestionCardViewModel
import com.elrilix.whitelabel.widget.MultiTextAndExpandContainer

/**
 * Narrows the party observed suggestions to those containing the typed text; the typed text
 * itself is offered first unless it is empty.
 */
class SuggestionTextChangeListener(
    private val viewModel: QuestionCardViewModel,
    private val view: QuestionCardView
) : MultiTextAndExpandContainer.TextChangeListener {
    override fun onChange(text: String) {
        // The filter still gets the raw text, empty included; only the extra typed entry becomes
        // null when nothing is typed.
        view.updatePartyObservedSuggestions(viewModel.getSuggestionListStartWith(text), text.ifEmpty { null })
    }
}
