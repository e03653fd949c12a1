/*
 * Returns the notes of from whose _id appears nowhere in minus, keeping their order; for example,
 * from [_id 1, _id 2] minus [_id 1] gives [_id 2].
 */
package com.elrilix.whitelabel.domain.toolbox_talk

import com.elrilix.whitelabel.domain.base.BaseUseCaseWithResult
import com.elrilix.whitelabel.model.ToolboxNote

class SubtractToolboxNotesUseCase constructor(var from: List<ToolboxNote>, var minus: List<ToolboxNote>) : BaseUseCaseWithResult<List<ToolboxNote>>() {

    override fun run(): List<ToolboxNote> {
        // If either list is empty, the from list itself is returned, not a copy.
        return if (from.isEmpty() || minus.isEmpty()) {
            from
        } else {
            val toReturn = mutableListOf<ToolboxNote>()
            for (fromNote in from) {
                var hasNote = false
                for (toMinus in minus) {
                    if (toMinus._id == fromNote._id) {
                        hasNote = true
                        // When a match has different text, the from note is changed in place to
                        // take minus's identifiers, even though it is not returned.
                        if (toMinus.text != fromNote.text) {
                            // Text changed, so take over the existing identifiers
                            fromNote._id = toMinus._id
                            fromNote.id = toMinus.id
                            fromNote.answerId = toMinus.answerId
                            fromNote.externalAnswerId = toMinus.externalAnswerId
                        }
                        break
                    }
                }
                if (!hasNote) {
                    toReturn.add(fromNote)
                }
            }
            toReturn
        }
    }
}
