/*
 * Reconciles an answer's stored corrective actions with the edited list. Stored actions that are
 * no longer present are soft-deleted, and actions not yet stored are saved with their visibility
 * taken from isSubmitForApproval. Both writes are fire-and-forget, and run returns the
 * soft-deleted actions.
 */
package com.elrilix.whitelabel.domain.assigned_issue

import com.elrilix.whitelabel.db.DbMetadataHelper
import com.elrilix.whitelabel.domain.base.BaseUseCaseWithResult
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.CorrectiveAction
import rx.lang.kotlin.onError

/**
 * Validates corrective actions - marks stored actions missing from [actions] as deleted and saves the new ones.
 */
class ValidateCorrectiveActionsUseCase(
    val answer: Answer,
    private val dbItems: List<CorrectiveAction>,
    val actions: List<CorrectiveAction>,
    private val isSubmitForApproval: Boolean,
    var dbMetadata: DbMetadataHelper,
) : BaseUseCaseWithResult<List<CorrectiveAction>>() {

    override fun run(): List<CorrectiveAction> {
        // Membership uses equals through indexOf: dbItems [A, B] and actions [B, C] make A deleted
        // and returned, save C, and leave B untouched.
        val deletedActions = dbItems.filter { actions.indexOf(it) == -1 }
        dbMetadata.putListAsObservable(deletedActions.map {
            it.isDeleted = true
            it.answerId = answer._id
            it.dirtyAt = System.currentTimeMillis()
            it
        })
            .onError { it.printStackTrace() }
            .subscribe({ }, { })

        val visibleActions = actions.filter { this.dbItems.indexOf(it) == -1 }.map {
            // New actions become visible only when they are submitted for approval.
            it.isVisible = isSubmitForApproval
            it.answerId = answer._id
            it.dirtyAt = System.currentTimeMillis()
            it
        }
        dbMetadata.putListAsObservable(visibleActions)
            .onError { it.printStackTrace() }
            .subscribe({ }, { })
        return deletedActions
    }
}
