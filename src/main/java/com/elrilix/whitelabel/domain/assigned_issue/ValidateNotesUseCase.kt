/*
 * Reconciles the notes stored for an answer with the edited notes. Stored notes missing from the
 * edited list are flagged deleted and new edited notes get the answer's _id and a visibility taken
 * from isSubmitForApproval; each note is stamped dirty. Both batches are changed in place and
 * passed to dbMetadata, and the caller gets back the edited list itself.
 */
package com.elrilix.whitelabel.domain.assigned_issue

import com.elrilix.whitelabel.db.DbMetadataHelper
import com.elrilix.whitelabel.domain.base.BaseUseCaseWithResult
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.Note
import com.pushtorefresh.storio.sqlite.operations.put.PutResults
import rx.lang.kotlin.onError

class ValidateNotesUseCase(
        val answer: Answer,
        private val dbItems: List<Note>,
        val notes: List<Note>,
        private val isSubmitForApproval: Boolean,
        var dbMetadata: DbMetadataHelper) : BaseUseCaseWithResult<List<Note>>() {
    override fun run(): List<Note> {
        // Matching uses contains and so follows Note equality; for example, stored [A, B] and
        // edited [B, C] mark only A deleted and leave B untouched.
        val deletedNotes = dbItems.filterNot { notes.contains(it) }.map {
            it.apply {
                isDeleted = true
                answerId = answer._id
                dirtyAt = System.currentTimeMillis()
            }
        }
        dbMetadata.putListAsObservable(deletedNotes)
                .onError {
                    it.printStackTrace()
                }
                .subscribe(::onFirstPutResults)

        val newNotes = notes.filterNot { dbItems.contains(it) }.map {
            it.apply {
                isVisible = isSubmitForApproval
                answerId = answer._id
                dirtyAt = System.currentTimeMillis()
            }
        }

        dbMetadata.putListAsObservable(newNotes)
                .onError {
                    it.printStackTrace()
                }
                .subscribe(::onSecondPutResults)
        return notes
    }

    private fun onFirstPutResults(results: PutResults<Note>) {

    }

    private fun onSecondPutResults(results: PutResults<Note>) {

    }

}
