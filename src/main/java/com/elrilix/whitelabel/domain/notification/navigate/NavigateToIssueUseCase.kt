/*
 * Handles opening an issue from a notification by clearing the Conductor back stack down to its
 * root screen, showing a spinner, then loading the answer, issue and observation for the given
 * answer id on the IO dispatcher. Each loader turns an exception into null, and any null sends
 * control through navigateWithError, which picks a dialog or an error-mode issues list from the
 * answerType string. When all three loads succeed, navigate chooses between a closed-issue dialog,
 * an unassigned dialog, or the open-issues screen focused on the answer. Whenever screens are
 * popped, any ObservationController being removed is first given the answer's local id, or -1.
 */
package com.elrilix.whitelabel.domain.notification.navigate

import android.util.Log
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.ObservationController
import com.elrilix.whitelabel.controller.OpenIssuesController
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.AnswerValue
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.viewmodel.OpenIssuesViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NavigateToIssueUseCase(
    private val router: Router,
    private val accountManager: AccountManager,
    private val syncManager: SyncManager,
    private val dialogNavigator: DialogNavigator
) {

    /**
     * The stack is cleared before the spinner shows and before any fetch, so later pushes land on
     * the root screen. The observation is only checked for presence and is not passed on; the
     * answer's local id is looked up again on each error path.
     */
    suspend fun navigateToIssue(answerId: Long, answerType: String?) {
        Log.d("TODOS", "close Screens up to the Main Screen and show spinner")
        closeScreensUpToMain(answerId)
        showSpinnerDialog()
        Log.d("TODOS", "fetch needed data before navigation with answerId = $answerId")

        val answer = getAnswerSafe(answerId)
        Log.d("TODOS", "answer after safe get = ${answer}")
        if (answer == null) {
            Log.d("TODOS", "answer is NULL -> navigate to OpenIssues screen and show dialog")
            navigateWithError(getAnswerLocalIdSafe(answerId), answerType)
            return
        }

        val issueToAnswer = getIssuesSafe(answerId)
        Log.d("TODOS", "issueToAnswer after safe get = ${issueToAnswer}")
        if (issueToAnswer == null) {
            Log.d("TODOS", "issueToAnswer is NULL -> navigate to OpenIssues screen and show dialog")
            navigateWithError(getAnswerLocalIdSafe(answerId), answerType)
            return
        }

        val observationToAnswer = getObservationSafe(answerId)
        if (observationToAnswer != null) {
            Log.d(
                "TODOS", "observationToAnswer after safe get = ${observationToAnswer}")
            navigate(answer)
            return
        } else {
            Log.d("TODOS", "observationToAnswer is NULL -> navigate to OpenIssues screen and show dialog")
            navigateWithError(getAnswerLocalIdSafe(answerId), answerType)
            return
        }
    }


    /**
     * Negates Answer.isAssignedMe for the signed-in user's id, which may be null, read through the
     * sync manager's account manager.
     */
    private fun isUnassignedToMe(answer: Answer): Boolean {
        return !answer.isAssignedMe(syncManager.accountManager.user?.id)
    }

    private fun navigate(answer: Answer) {
        hideSpinnerDialog()
        // YES or ISSUE_RESOLVED counts as a closed issue, so a dialog is shown instead of
        // navigating.
        if (answer.answer == AnswerValue.YES || answer.answer == AnswerValue.ISSUE_RESOLVED) {
            return showIssueClosedDialog()
        }
        navigateToThisIssue(answer)
    }

    private fun navigateToThisIssue(answer: Answer) {
        // The owner of the answer always gets the list. Anyone else gets it only while the answer
        // is still assigned to them, otherwise the unassigned dialog is shown.
        if (answer.user == accountManager.user?.id) {
            navigateToIssues(answer.id, answer._id)
        } else {
            if (isUnassignedToMe(answer)) {
                return showIssueUnassignedDialog()
            }
            navigateToIssues(answer.id, answer._id)
        }
    }

    private fun navigateWithError(answerLocalIdToOpen: Long?, answerType: String?) {
        hideSpinnerDialog()
        // For example, "issue-resolved" gives the closed dialog and "issue-not-available-now"
        // gives the unassigned dialog. Any other value, null included, opens the issues list in
        // error mode.
        when (answerType) {
            "issue-resolved" -> {
                showIssueClosedDialog()
            }

            "issue-not-available-now" -> {
                showIssueUnassignedDialog()
            }

            else -> navigateToIssuesWithError(answerLocalIdToOpen, answerType)
        }
    }

    private fun navigateToIssuesWithError(answerLocalIdToOpen: Long?, answerType: String?) {
        // True for every type except "issue-pending-approval", so a null type also gives true.
        val forMe = probablyAnswerWasAssignedToMe(answerType)
        // Same pop loop as closeScreensUpToMain. It does nothing once the stack is down to a
        // single entry.
        while (router.backstackSize > 1) {
            if (router.backstack.last().controller() is ObservationController) {
                (router.backstack.last().controller() as ObservationController).cleanDestroyForAnswerLocalId =
                    answerLocalIdToOpen ?: -1
            }
            router.popCurrentController()
        }
        // Pushes the open-issues screen built with true and forMe, using horizontal slide
        // transitions for both push and pop.
        router.pushController(
            RouterTransaction.with(
                OpenIssuesController(
                    OpenIssuesViewModel.create(
                        true,
                        forMe
                    )
                )
            )
                .pushChangeHandler(HorizontalChangeHandler())
                .popChangeHandler(HorizontalChangeHandler())
        )
    }

    private fun probablyAnswerWasAssignedToMe(answerType: String?): Boolean {
        return "issue-pending-approval" != answerType
    }

    private fun showIssueClosedDialog() {
        dialogNavigator.showAttentionDialog(R.string.issue_has_been_closed)
    }

    private fun showIssueUnassignedDialog() {
        dialogNavigator.showAttentionDialog(R.string.issue_you_have_been_unassigned)
    }

    private fun showSpinnerDialog() {
        dialogNavigator.showSpinnerDialog()
    }

    private fun hideSpinnerDialog() {
        dialogNavigator.hideSpinnerDialog()
    }

    /**
     * navigateToThisIssue passes the answer's id as the one to open and its _id as the local id
     * used to flag ObservationControllers. Both default to null, and null becomes -1 when
     * flagging.
     */
    private fun navigateToIssues(answerIdToOpen: Long? = null, answerLocalIdToOpen: Long? = null) {
        while (router.backstackSize > 1) {
            if (router.backstack.last().controller() is ObservationController) {
                (router.backstack.last().controller() as ObservationController).cleanDestroyForAnswerLocalId =
                    answerLocalIdToOpen ?: -1
            }
            router.popCurrentController()
        }
        router.pushController(
            RouterTransaction.with(OpenIssuesController(OpenIssuesViewModel.create(answerIdToOpen)))
                .pushChangeHandler(HorizontalChangeHandler())
                .popChangeHandler(HorizontalChangeHandler())
        )
    }

    /**
     * apply logs the result and returns the same value. Any Exception becomes null, so a failed
     * lookup and a missing answer take the same path in navigateToIssue.
     */
    private suspend fun getAnswerSafe(answerId: Long) = withContext(Dispatchers.IO) {
        try {
            syncManager.getAnswer(answerId).apply {
                Log.d("NavigateToIssueUseCase", "answer = ${this}")
            }
        } catch (e: Exception) {
            Log.d("NavigateToIssueUseCase", "TODOS exception during getting answer", e)
            null
        }
    }

    /**
     * Same lookup, logging and exception handling as getAnswerSafe.
     */
    private suspend fun getObservationsSafeWithAnswer(answerId: Long) =
        withContext(Dispatchers.IO) {
            try {
                syncManager.getAnswer(answerId).apply {
                    Log.d("NavigateToIssueUseCase", "answer = ${this}")
                }
            } catch (e: Exception) {
                Log.d("NavigateToIssueUseCase", "TODOS exception during getting answer", e)
                null
            }
        }

    /**
     * The issue is looked up by the answer id, not by a separate issue id.
     */
    private suspend fun getIssuesSafe(answerId: Long) = withContext(Dispatchers.IO) {
        try {
            syncManager.getIssue(answerId).apply {
                Log.d("NavigateToIssueUseCase", "issue = ${this}")
            }
        } catch (e: Exception) {
            Log.d("NavigateToIssueUseCase", "TODOS exception during getting issue", e)
            null
        }
    }

    /**
     * The declared Observation? type lets both a null result and a caught exception come back as
     * null.
     */
    private suspend fun getObservationSafe(answerId: Long): Observation? =
        withContext(Dispatchers.IO) {
            try {
                syncManager.getObservation(answerId).apply {
                    Log.d("NavigateToIssueUseCase", "observation = ${this}")
                }
            } catch (e: Exception) {
                Log.d("NavigateToIssueUseCase", "TODOS exception during getting observation", e)
                null
            }
        }

    /**
     * Unlike the other loaders it has no try/catch, so an exception from getAnswerLocalId reaches
     * the caller. Its nullable result is mapped to -1 by the pop loops.
     */
    private suspend fun getAnswerLocalIdSafe(answerId: Long) = withContext(Dispatchers.IO) {
        syncManager.getAnswerLocalId(answerId)
    }

    /**
     * Example: with a stack of [Main, List, Observation], Observation is flagged with the local id
     * and popped, then List is popped, and the loop stops when only Main remains.
     */
    private suspend fun closeScreensUpToMain(answerRemoteIdToOpen: Long) {
        val answerLocalIdToOpen = getAnswerLocalIdSafe(answerRemoteIdToOpen)
        while (router.backstackSize > 1) {
            if (router.backstack.last().controller() is ObservationController) {
                (router.backstack.last().controller() as ObservationController).cleanDestroyForAnswerLocalId =
                    answerLocalIdToOpen ?: -1
            }
            router.popCurrentController()
        }
    }

    companion object {
        private const val TAG = "NavigateToIssueUseCase"
    }
}
