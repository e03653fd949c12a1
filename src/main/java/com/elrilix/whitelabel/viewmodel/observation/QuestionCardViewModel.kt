/*
 * Keeps the state of one question card in an observation and writes every edit back onto the
 * shared QuestionAnswer. The card's parts (severity, reference, notes, corrective actions, party
 * observed answers, assignees, images) are held in Variables. onAttach creates the
 * CompositeSubscription and wires those Variables to questionAnswer. onDetach unsubscribes them
 * all. updateAssignees and reloadAnswer use subscription!!, so they throw if onAttach has not run.
 * The expanded flag drives expandedState, which sets questionAnswer.state; the button helpers read
 * that state to pick drawables and colours. List edits, assignee removals and image removals pass
 * the answer to rootViewModel.updateSyncAnswer, and assignee removals also reload the answer and
 * its assignees from the database.
 */
package com.elrilix.whitelabel.viewmodel.observation

import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.observation.QuestionCardView.ExpandedState
import com.elrilix.whitelabel.db.AnswerTable
import com.elrilix.whitelabel.db.DbMetadataHelper
import com.elrilix.whitelabel.db.ExAssignee2AnswerTable
import com.elrilix.whitelabel.db.InAssignee2AnswerTable
import com.elrilix.whitelabel.db.PartyObservedTable
import com.elrilix.whitelabel.domain.assign_external.RemoveAssignExternalUserUseCase
import com.elrilix.whitelabel.domain.assign_internal.RemoveAssignInternalUserUseCase
import com.elrilix.whitelabel.domain.db.CorrectiveActionCreateUseCase
import com.elrilix.whitelabel.domain.db.ImageRemoveUseCase
import com.elrilix.whitelabel.domain.db.NoteCreateUseCase
import com.elrilix.whitelabel.domain.db.PartyObservedAnswerCreateUseCase
import com.elrilix.whitelabel.extensions.addToComposite
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.emailIntentMessage
import com.elrilix.whitelabel.extensions.getBlocking
import com.elrilix.whitelabel.extensions.getOneAsObservable
import com.elrilix.whitelabel.extensions.getOneListAsObservable
import com.elrilix.whitelabel.extensions.putBlocking
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.AnswerValue
import com.elrilix.whitelabel.model.ExAssignee2Answer
import com.elrilix.whitelabel.model.ExternalUser
import com.elrilix.whitelabel.model.GeneralAssigned
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.InAssignee2Answer
import com.elrilix.whitelabel.model.InternalUser
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.model.PartyObserved
import com.elrilix.whitelabel.model.QuestionAnswer
import com.elrilix.whitelabel.util.Variable
import com.elrilix.whitelabel.viewmodel.ObservationViewModel
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.filterNotNull
import rx.subscriptions.CompositeSubscription

/**
 * internalUsers and externalUsers resolve assignee ids to names for the combined list and for
 * removal; db serves blocking and observable reads and writes, and dbMetadata is passed to the
 * removal use cases and used to save the answer after an image removal.
 */
@Suppress("RedundantUnitReturnType", "UNCHECKED_CAST", "LocalVariableName")
class QuestionCardViewModel(
        val rootViewModel: ObservationViewModel,
        val observation: Observation,
        val questionAnswer: QuestionAnswer,
        val internalUsers: Variable<List<InternalUser>>,
        val externalUsers: Variable<List<ExternalUser>>,
        var db: StorIOSQLite,
        var dbMetadata: DbMetadataHelper
    ) {
    companion object {
        const val KEY_TAG = "QuestionCardVM"
    }
    /**
     * Stays null until onAttach runs; every subscription made here is added to it, so onDetach can
     * cancel them together.
     */
    var subscription: CompositeSubscription? = null
    var filter : String? = null
    /**
     * Starts from the stored answer value; onFollowUpClick reads it to decide which state the
     * middle button opens, and onExpandClick and updateAnswer change it.
     */
    var initialStateOfMiddleBtn : AnswerValue = questionAnswer.answer.answer
    val expandedState = Variable(ExpandedState.COLLAPSED)
    val title = questionAnswer.question.name
    val severity = Variable(questionAnswer.severity)
    val partyObservedAnswers = Variable(questionAnswer.partyObservedAnswers)
    val reference = Variable<CharSequence?>(questionAnswer.reference)
    val notes = Variable(questionAnswer.notes)
    val correctiveActions = Variable(questionAnswer.correctiveActions)
    val inAssignees = Variable(questionAnswer.answer.internalAssignes)
    val exAssignees = Variable(questionAnswer.answer.externalAssignes)
    /**
     * Filled only by the combineLatest stream built in updateAssignees, with internal and external
     * assignees merged.
     */
    val assigneeCombine = Variable<List<GeneralAssigned>>(mutableListOf())
    val expanded = Variable(false)
    val images = Variable(listOf<Image>())

    fun onAttach() {
        subscription = CompositeSubscription()
        // skip(1) drops the first emitted value, so only later toggles change the open panel.
        expanded.asObservable().skip(1).subscribe { exp ->
            if (exp) {
                // Maps the answer state to the panel that opens; for example FOLLOW_UP_REQUIRED
                // opens ISSUE and NA opens ANSWER.
                expandedState.value = when (questionAnswer.state) {
                    AnswerValue.NA -> ExpandedState.ANSWER
                    AnswerValue.YES -> ExpandedState.YES
                    AnswerValue.FOLLOW_UP_REQUIRED -> ExpandedState.ISSUE
                    AnswerValue.ISSUE_RESOLVED -> ExpandedState.RESOLVED
                    AnswerValue.PENDING_REVIEW -> ExpandedState.PENDING_REVIEW
                    AnswerValue.PENDING_APPROVE -> ExpandedState.PENDING_APPROVE
                }
            }
            else {
                expandedState.value = ExpandedState.COLLAPSED
            }
        }.addToComposite(subscription!!)

        // distinctUntilChanged stops repeated values from writing the same state again.
        expandedState.asObservable()
                .skip(1)
                .distinctUntilChanged()
                .subscribe {
                    // COLLAPSED falls to the else branch and keeps the current state, so closing
                    // the card never changes the answer.
                    val value = when (it) {
                        ExpandedState.ANSWER -> AnswerValue.NA
                        ExpandedState.RESOLVED -> AnswerValue.ISSUE_RESOLVED
                        ExpandedState.YES -> AnswerValue.YES
                        ExpandedState.ISSUE -> AnswerValue.FOLLOW_UP_REQUIRED
                        ExpandedState.PENDING_APPROVE -> AnswerValue.PENDING_APPROVE
                        ExpandedState.PENDING_REVIEW -> AnswerValue.PENDING_REVIEW
                        else -> questionAnswer.state
                    }
                    questionAnswer.state = value
                }.addToComposite(subscription!!)

        severity.asObservable().skip(1).subscribe {
            questionAnswer.severity = it
        }.addToComposite(subscription!!)

        // There is no skip here, so the first emission writes back the same list the Variable was
        // created from; notes and correctiveActions work the same way.
        partyObservedAnswers.asObservable().subscribe {
            questionAnswer.partyObservedAnswers = it
        }.addToComposite(subscription!!)

        reference.asObservable().skip(1).subscribe {
            // The UI supplies a CharSequence, which is stored as a String or as null.
            questionAnswer.reference = it?.toString()
        }.addToComposite(subscription!!)

        notes.asObservable().subscribe {
            questionAnswer.notes = it
        }.addToComposite(subscription!!)

        correctiveActions.asObservable().subscribe {
            questionAnswer.correctiveActions = it
        }.addToComposite(subscription!!)
        // Must come after subscription is created, because updateAssignees adds its stream to it.
        updateAssignees()
    }

    fun onDetach() {
        subscription?.unsubscribe()
    }

    fun statusImage() : Int =
            when (questionAnswer.state) {
                AnswerValue.NA -> R.drawable.ic_not_answered
                AnswerValue.PENDING_REVIEW -> R.drawable.ic_pending_review
                AnswerValue.PENDING_APPROVE -> R.drawable.ic_pending_approval
                AnswerValue.YES -> R.drawable.ic_question_check
                AnswerValue.FOLLOW_UP_REQUIRED -> R.drawable.ic_question_x
                AnswerValue.ISSUE_RESOLVED -> R.drawable.ic_question_resolved
            }

    fun yesBackground() : Int =
            when (questionAnswer.state) {
                AnswerValue.YES -> R.drawable.btn_card_small_yes
                else -> R.drawable.btn_card_small
            }

    /**
     * The issue button also turns dark orange for both pending states, so it stays marked while an
     * issue waits for review or approval.
     */
    fun issueBackground() : Int =
            when (questionAnswer.state) {
                AnswerValue.FOLLOW_UP_REQUIRED -> R.drawable.btn_card_small_issue
                AnswerValue.PENDING_REVIEW, AnswerValue.PENDING_APPROVE -> R.drawable.btn_dark_orange
                else -> R.drawable.btn_card_small
            }

    fun resolvedBackground() : Int =
            when (questionAnswer.state) {
                AnswerValue.ISSUE_RESOLVED -> R.drawable.btn_card_small_resolved
                else -> R.drawable.btn_card_small
            }

    fun yesTextColor() : Int =
            when (questionAnswer.state) {
                AnswerValue.YES -> R.color.white
                else -> R.color.questionSmallButtonText
            }

    fun issueTextColor() : Int =
            when (questionAnswer.state) {
                // White text goes with the coloured issue background from issueBackground.
                AnswerValue.FOLLOW_UP_REQUIRED, AnswerValue.PENDING_REVIEW, AnswerValue.PENDING_APPROVE -> R.color.white
                else -> R.color.questionSmallButtonText
            }

    fun resolvedTextColor() : Int =
            when (questionAnswer.state) {
                AnswerValue.ISSUE_RESOLVED -> R.color.white
                else -> R.color.questionSmallButtonText
            }

    // Merges internal and external assignees into one list sorted by date
    private fun updateAssignees() {
        // combineLatest emits only once both lists have a value, then emits again each time either
        // list changes, so assigneeCombine follows both lists.
        Observable.combineLatest(inAssignees.asObservable(), exAssignees.asObservable(),
            { list1, list2 ->
                val list = mutableListOf<GeneralAssigned>()
                list1.map {
                    // An internal assignee whose user is not in internalUsers is dropped from the
                    // list.
                    val user = internalUsers.value.find { user ->
                        user.id == it.user
                    }
                    if (user != null) list.add(GeneralAssigned(user.firstName, user.lastName, user.email, user.companyName, it.createdAt.toString(), it))
                }
                // Deleted external assignees are skipped. A live one is kept even when no user
                // matches, and then its name, email and company are null.
                list2.filterNot { it.isDeleted }.map {
                    val user = externalUsers.value.find { user ->
                        (user.id != null && user.id == it.userId) || (user._id != null && user._id == it.localUserId)
                    }
                    // A user matches on server id, or on local _id when the server id is null, so
                    // users not yet synced can still be found.
                    list.add(GeneralAssigned(user?.firstName, user?.lastName, user?.email, user?.company, it.createdAt.toString(), null, it))
                }
                // date holds createdAt.toString(), so the list is sorted by that string and not by
                // a numeric time.
                list.sortedBy {
                    it.date
                }.toMutableList()
            })
        .onBackpressureDrop()
        .bindTo(assigneeCombine)
        .addToComposite(subscription!!)
    }

    fun addCorrectiveAction() {
        // The new corrective action comes from the use case for this user and answer; it is
        // appended to the list, and the answer is then passed on for sync.
        val text = CorrectiveActionCreateUseCase(questionAnswer.user, questionAnswer.answer, true).run()
        correctiveActions.value += text
        updateSyncAnswer()
    }

    fun removeCorrectiveAction(position : Int) {
        // The removed item is added to deletedActions before it leaves the list, so questionAnswer
        // keeps a record of it. position must be a valid index.
        questionAnswer.deletedActions += correctiveActions.value[position]
        correctiveActions.value = correctiveActions.value.filterIndexed { i, s -> i != position }
        updateSyncAnswer()
    }

    fun addNote() {
        val note = NoteCreateUseCase(questionAnswer.user, questionAnswer.answer, true).run()
        notes.value += note
        updateSyncAnswer()
    }

    fun removeNote(position : Int)      {
        // This checks only for an empty list; position must still be in range.
        if (notes.value.isNotEmpty()) {
            questionAnswer.deletedNotes += notes.value[position]
            notes.value = notes.value.filterIndexed { i, s -> i != position }
            updateSyncAnswer()
        }
    }

    fun addPartyObserved() {
        val partyObserved = PartyObservedAnswerCreateUseCase(questionAnswer.user, questionAnswer.answer, true).run()
        partyObservedAnswers.value += partyObserved
        updateSyncAnswer()
    }

    fun removePartyObserved(position : Int) {
        // Indexes outside the list are ignored, so the looped caller below can pass any index it
        // found.
        if (partyObservedAnswers.value.isNotEmpty() && partyObservedAnswers.value.size > position) {
            // The root view model decides whether this text should be removed everywhere; if so,
            // the stored PartyObserved row with that name is marked deleted and saved.
            val completelyRemove =
                rootViewModel.completelyRemovePartyObservedWithText(partyObservedAnswers.value[position].text, questionAnswer.answer._id)
            if (completelyRemove) {
                db.getBlocking(PartyObserved::class.java, PartyObservedTable.partyObservedNameQuery(partyObservedAnswers.value[position].text))?.let {
                    it.isDeleted = completelyRemove
                    db.putBlocking(it)
                }
            }
            // The embedded partyObserved gets the same deleted flag as the database row.
            partyObservedAnswers.value[position].partyObserved?.isDeleted = completelyRemove
            questionAnswer.deletedPartyObservedAnswers += partyObservedAnswers.value[position]
            // List minus an element removes its first equal occurrence, which is the item recorded
            // just above.
            partyObservedAnswers.value -= partyObservedAnswers.value[position]
            updateSyncAnswer()
        }
    }

    /**
     * Removes every answer with this text, searching again after each removal because the indexes
     * shift. For example, with texts [A, B, A] and "A", it removes index 0, then index 1, and
     * leaves [B].
     */
    fun removePartyObserved(textPartyObserved: String) {
        var index = partyObservedAnswers.value.indexOfFirst { it.text == textPartyObserved }
        while (index >= 0) {
            removePartyObserved(index)
            index = partyObservedAnswers.value.indexOfFirst { it.text == textPartyObserved }
        }
    }

    private fun removeDuplicatePartyObservedAnswersFromCurrentAnswer(textValue: String) {
        // filter returns a separate list, so removing items from the Variable does not disturb the
        // loop; the answer is synced once for each removed item.
        partyObservedAnswers.value.filter { it.text == textValue }.forEach {
            questionAnswer.deletedPartyObservedAnswers += it
            partyObservedAnswers.value -= it
            updateSyncAnswer()
        }
    }

    /**
     * Clicking the panel that is already open: PENDING_REVIEW stays, PENDING_APPROVE steps back to
     * PENDING_REVIEW, and any other state falls back to ANSWER.
     */
    fun onExpandClick(state : ExpandedState) {
        if (expandedState.value == state) {
            when (state) {
                ExpandedState.PENDING_REVIEW -> {}
                ExpandedState.PENDING_APPROVE -> expandedState.value = ExpandedState.PENDING_REVIEW
                else -> expandedState.value = ExpandedState.ANSWER
            }
        } else {
            if (expandedState.value == ExpandedState.PENDING_APPROVE) {
                // Only when leaving PENDING_APPROVE while a live assignee exists does choosing
                // RESOLVED or YES also set the middle button's starting value.
                if (questionAnswer.answer.internalAssignes.filterNot { it.isDeleted }.isNotEmpty() || questionAnswer.answer.externalAssignes.filterNot { it.isDeleted }.isNotEmpty()) {
                    when (state) {
                        ExpandedState.RESOLVED -> initialStateOfMiddleBtn = AnswerValue.ISSUE_RESOLVED
                        ExpandedState.YES -> initialStateOfMiddleBtn = AnswerValue.YES
                        else -> {}
                    }
                }
            }
            expandedState.value = state
        }
    }


    fun reloadAnswer() {
        // Reads the answer by its local id, external question id, observation id and set id, and
        // ignores null results.
        db.getOneAsObservable(Answer::class.java, AnswerTable.query(questionAnswer.answer._id, questionAnswer.answer.externalQuestionId, questionAnswer.answer.observationId, questionAnswer.answer.setId))
            .filter { it != null }
            .flatMap { answer ->
                questionAnswer.state = answer.answer
                // The state and the stored answer value are both taken from the database before
                // the assignees are loaded.
                questionAnswer.answer.answer = answer.answer
                // Each stage loads the assignees that are not deleted and returns the same
                // questionAnswer.answer, so the next stage and the subscriber see one object
                // holding both lists.
                db.getOneListAsObservable(InAssignee2Answer::class.java, InAssignee2AnswerTable.answerNotDeletedQuery(answer._id, answer.id)).map { assignees ->
                        questionAnswer.answer.internalAssignes = assignees
                        questionAnswer.answer
                }
            }
            .flatMap { answer ->
                db.getOneListAsObservable(ExAssignee2Answer::class.java, ExAssignee2AnswerTable.answerNotDeletedQuery(answer._id, answer.id)).map { assignees ->
                        questionAnswer.answer.externalAssignes = assignees
                        questionAnswer.answer
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // updateAnswer runs first, because its rule reads the assignee lists that the
                // flatMaps just set on questionAnswer.answer.
                updateAnswer(it)
                updateInAssignees(it.internalAssignes)
                updateExAssignees(it.externalAssignes)
            }
            .addToComposite(subscription!!)
    }

    private fun updateAnswer(it: Answer) {
        // Without any assignee, an issue in any pending state goes back to FOLLOW_UP_REQUIRED;
        // with assignees, FOLLOW_UP_REQUIRED moves on to PENDING_REVIEW. For example,
        // PENDING_APPROVE with its last assignee removed becomes FOLLOW_UP_REQUIRED.
        if (questionAnswer.answer.internalAssignes.isEmpty() && questionAnswer.answer.externalAssignes.isEmpty() && (questionAnswer.state == AnswerValue.FOLLOW_UP_REQUIRED || questionAnswer.state == AnswerValue.PENDING_REVIEW || questionAnswer.state == AnswerValue.PENDING_APPROVE)) {
            questionAnswer.state = AnswerValue.FOLLOW_UP_REQUIRED
            it.answer = AnswerValue.FOLLOW_UP_REQUIRED
        }
        else if (questionAnswer.state == AnswerValue.FOLLOW_UP_REQUIRED) {
            questionAnswer.state = AnswerValue.PENDING_REVIEW
            it.answer = AnswerValue.PENDING_REVIEW
        }
        // The open panel and the middle button's starting value are updated only while the card is
        // expanded.
        if (expanded.value) {
            expandedState.value = when (it.answer) {
                AnswerValue.NA -> ExpandedState.ANSWER
                AnswerValue.YES -> ExpandedState.YES
                AnswerValue.FOLLOW_UP_REQUIRED -> ExpandedState.ISSUE
                AnswerValue.ISSUE_RESOLVED -> ExpandedState.RESOLVED
                AnswerValue.PENDING_REVIEW -> ExpandedState.PENDING_REVIEW
                AnswerValue.PENDING_APPROVE -> ExpandedState.PENDING_APPROVE
            }
            initialStateOfMiddleBtn = it.answer
        }
    }

    fun onAssigneeRemoved(assignee: GeneralAssigned) {
        when {
            assignee.inAssignee != null -> {
                // The !! operators require the internal user's id and the assignee's user id to be
                // non-null.
                val user = internalUsers.value.find { user -> user.id!! == assignee.inAssignee!!.user!! }
                val answer = questionAnswer.answer
                questionAnswer.modified = true
                // If no user matches, nothing is removed, yet the answer is still marked modified,
                // reloaded and synced.
                if (user != null)
                    RemoveAssignInternalUserUseCase(user, answer, db, dbMetadata).run()
            }
            assignee.exAssignee != null -> {
                val user = externalUsers.value.find { user ->
                    (user.id != null && user.id == assignee.exAssignee?.userId) || (user._id != null && user._id == assignee.exAssignee?.localUserId)
                }
                val answer = questionAnswer.answer
                questionAnswer.modified = true
                if (user != null)
                    RemoveAssignExternalUserUseCase(user, answer, db, dbMetadata).run()
            }
        }
        // The reload brings the assignee lists and the state back in line with the database after
        // the use case changed them.
        reloadAnswer()
        updateSyncAnswer()
    }

    private fun updateInAssignees(assignees: List<InAssignee2Answer>) {
        inAssignees.value = assignees
    }

    private fun updateExAssignees(assignees: List<ExAssignee2Answer>) {
        exAssignees.value = assignees
    }

    fun onImageRemoved(image: Image) {
        ImageRemoveUseCase(image, dbMetadata).run()
        val answer = questionAnswer.answer
        questionAnswer.modified = true
        // dirtyAt is set to the current time, and the answer is then saved, so the answer reads as
        // changed.
        answer.dirtyAt = System.currentTimeMillis()
        dbMetadata.putBlocking(answer)
        images.value = images.value - image
        updateSyncAnswer()
    }

    /**
     * The parameter shadows the rootViewModel property. The signed-in user must exist because of
     * the !!, and the finished email intent is pushed to rootViewModel.intents.
     */
    fun sendAnswerEmail(rootViewModel: ObservationViewModel) {
        val user = rootViewModel.syncManager.accountManager.user!!
        val userName = user.emailUserName
        val singleObs =rootViewModel.config.observationsSingle

        val subject = "$singleObs Noted by $userName on ${rootViewModel.project.name}: ${rootViewModel.category.name}"
        val body = "View the $singleObs here: ${rootViewModel.shareManager.shareURL(questionAnswer.answer)}\n\n" +
                "Come back to this link at anytime to see the most current status on this $singleObs.\n\n$userName"

        rootViewModel.intents.onNext(rootViewModel.emailIntentMessage(subject, body))
    }

    /**
     * Builds the same kind of email as sendAnswerEmail, but the link comes from the assign manager
     * and points to the assigned issue.
     */
    fun sendAssignAnswerEmail(rootViewModel: ObservationViewModel) {
        val user = rootViewModel.syncManager.accountManager.user!!
        val userName = user.emailUserName

        val subject = "$userName has assigned you an issue from: ${rootViewModel.config.appName}, ${rootViewModel.project.name}, ${rootViewModel.category.name}"
        val body = "See your assigned issue here: ${rootViewModel.assignExternalManager.assignURL(questionAnswer.answer)}\n\n" +
                "Come back to this link at anytime to see the most current status on " +
                "this assigned issue.\n\n$userName"

        rootViewModel.intents.onNext(rootViewModel.emailIntentMessage(subject, body))
    }


    /**
     * PENDING_REVIEW always opens PENDING_REVIEW. PENDING_APPROVE opens PENDING_APPROVE on a tap
     * and PENDING_REVIEW on a swipe. Any other value opens PENDING_REVIEW when a live assignee
     * exists, otherwise ISSUE.
     */
    fun onFollowUpClick(isSwiped: Boolean = false) {
        val state =
            if (initialStateOfMiddleBtn == AnswerValue.PENDING_REVIEW) {
                ExpandedState.PENDING_REVIEW
            }
            else if (initialStateOfMiddleBtn == AnswerValue.PENDING_APPROVE && !isSwiped) {
                ExpandedState.PENDING_APPROVE
            }
            else if (initialStateOfMiddleBtn == AnswerValue.PENDING_APPROVE && isSwiped) {
                ExpandedState.PENDING_REVIEW
            }
            else {
                if (questionAnswer.answer.internalAssignes.any{ !it.isDeleted } || questionAnswer.answer.externalAssignes.any{ !it.isDeleted}) {
                    ExpandedState.PENDING_REVIEW
                }
                else {
                    ExpandedState.ISSUE
                }
            }
        // This passes through onExpandClick, so its toggle rules apply: tapping while
        // PENDING_APPROVE is already open moves to PENDING_REVIEW.
        onExpandClick(state)
    }

    private fun updateSyncAnswer() {
        rootViewModel.updateSyncAnswer(questionAnswer.answer)
    }

    val currentAnswerStatusBeforeEmailing : Int get() {
        // The code is -3 when the answer has no local id yet.
        if (questionAnswer.answer._id == null)
            return -3
        // The row must exist, because of the !!. The code is -1 when dirtyAt is null. A dirty
        // answer gives 11 without a server id and 12 with one.
        val answer = db.getBlocking<Answer>(Answer::class.java, AnswerTable.idQuery(questionAnswer.answer._id!!))!!
        return when {
            answer.dirtyAt == null -> -1
            answer.id == null -> 11    // NEW ANSWER
            else -> 12 // Answer is dirty
        }
    }

    fun copyQuestion() {
        rootViewModel.copyQuestion(questionAnswer.answer.externalQuestionId)
    }

    /**
     * Asks the root view model again on every read; nothing is cached here.
     */
    val allowQuestionCopy: Boolean get() = rootViewModel.getAllowQuestionCopy()

    fun saveAllowQuestionCopy() {
        rootViewModel.saveAllowQuestionCopy()
    }

    /**
     * Matches the text anywhere in each suggestion, ignoring case; a null text returns the whole
     * list.
     */
    fun getSuggestionListStartWith(text: String?) =
        if (text != null)
            rootViewModel.expandedPositionPartyObserved.value.filter { it.contains(text, ignoreCase = true) }
        else
            rootViewModel.expandedPositionPartyObserved.value
}
