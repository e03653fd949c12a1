/*
 * Compares the notes currently held for a talk with those stored in the database and writes the
 * differences back. Notes present only in dbNotes are saved as deleted. New notes, or every note
 * on submit, are saved when they are not deleted and have text, and are linked to the talk. Both
 * writes are started without waiting for them, and their errors are only printed.
 */
package com.elrilix.whitelabel.domain.toolbox_talk

import com.elrilix.whitelabel.db.DbMetadataHelper
import com.elrilix.whitelabel.domain.base.BaseUseCase
import com.elrilix.whitelabel.model.ToolboxNote
import com.elrilix.whitelabel.model.ToolboxTalk
import rx.lang.kotlin.onError

class MarkCreatedDeletedToolboxNoteUseCase(val talk: ToolboxTalk,
                                           private val actualNotes: List<ToolboxNote>,
                                           private val dbNotes: List<ToolboxNote>,
                                           private val isSubmitForApproval: Boolean,
                                           val dbMetadata: DbMetadataHelper)
    : BaseUseCase() {

    override fun run() {

        // Created (in actual that are not in db)
        val created = if(isSubmitForApproval) {
            // always send on submit
            actualNotes
        } else {
            // Matching is by _id, so a note already in dbNotes is left out here even when its text
            // has changed.
            SubtractToolboxNotesUseCase(actualNotes, dbNotes).run()
        }

        // Deleted (in db that are not in actual)
        SubtractToolboxNotesUseCase(dbNotes, actualNotes).run()
                .map {
                    it.apply {
                        isDeleted = true
                        answerId = talk._id
                        externalAnswerId = talk.id
                        dirtyAt = System.currentTimeMillis()
                    }
                }
                .also {
                    dbMetadata.putListAsObservable(it).onError { it.printStackTrace() }.subscribe({  }, {  })
                }


        // Put only if text is not empty and not deleted
        created
                .filter {
                    !it.isDeleted && it.text.isNotEmpty()
                }
                .map {
                    it.apply {
                        // Notes become visible only when the talk is submitted for approval; plain
                        // saves keep them hidden.
                        isVisible = isSubmitForApproval
                        answerId = talk._id
                        externalAnswerId = talk.id
                        dirtyAt = System.currentTimeMillis()
                    }
                }
                .also {
                    dbMetadata.putListAsObservable(it).onError { it.printStackTrace() }.subscribe({  }, {  })
                }
    }
}
