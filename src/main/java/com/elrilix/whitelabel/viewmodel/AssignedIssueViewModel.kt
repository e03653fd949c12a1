/*
 * Backs a screen for one answer (an assigned issue). It loads that answer and its question,
 * category, images, notes, corrective actions, party-observed answers and user lists from the
 * StorIO SQLite database into observable Variables, and lets the user edit notes, actions, images
 * and severity. Each edit calls updateSyncAnswer, which marks the view model as modified and hands
 * the answer to syncHelper. Leaving the screen through submitForApproval, saveAndFinishLater or
 * onBackPressed runs updateIssue, which writes changed and deleted items plus a copied answer
 * through dbMetadata before navigating up. The modified flag and the two deleted-item lists carry
 * state between these calls.
 */
package com.elrilix.whitelabel.viewmodel

import android.content.SharedPreferences
import android.util.Log

import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.db.AnswerTable
import com.elrilix.whitelabel.db.CategoryTable
import com.elrilix.whitelabel.db.CorrectiveActionTable
import com.elrilix.whitelabel.db.DbMetadataHelper
import com.elrilix.whitelabel.db.ExternalUserTable
import com.elrilix.whitelabel.db.ImageTable
import com.elrilix.whitelabel.db.InternalUserTable
import com.elrilix.whitelabel.db.NoteTable
import com.elrilix.whitelabel.db.PartyObservedAnswerTable
import com.elrilix.whitelabel.db.QuestionTable
import com.elrilix.whitelabel.domain.assign.LinkAssigneeToAnswerUseCase
import com.elrilix.whitelabel.domain.assigned_issue.AnswerMakeContentVisibleUseCase
import com.elrilix.whitelabel.domain.db.CorrectiveActionCreateUseCase
import com.elrilix.whitelabel.domain.db.ImageAddUseCase
import com.elrilix.whitelabel.domain.db.ImageRemoveUseCase
import com.elrilix.whitelabel.domain.db.NoteCreateUseCase
import com.elrilix.whitelabel.extensions.getBlocking
import com.elrilix.whitelabel.extensions.getListAsObservable
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.extensions.getOneAsObservable
import com.elrilix.whitelabel.extensions.getOneListAsObservable
import com.elrilix.whitelabel.extensions.age
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.AnswerValue
import com.elrilix.whitelabel.model.Category
import com.elrilix.whitelabel.model.CorrectiveAction
import com.elrilix.whitelabel.model.ExternalUser
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.ImageOwnerType
import com.elrilix.whitelabel.model.InternalUser
import com.elrilix.whitelabel.model.Note
import com.elrilix.whitelabel.model.PartyObservedAnswer
import com.elrilix.whitelabel.model.Question
import com.elrilix.whitelabel.synchelper.SyncHelper
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.elrilix.whitelabel.syncmanager.ActiveScreen
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.CombinePair
import com.elrilix.whitelabel.util.Config
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.LocationService
import com.elrilix.whitelabel.util.ShareManager
import com.elrilix.whitelabel.util.SubmittedAnswersUtil
import com.elrilix.whitelabel.util.Variable
import com.pushtorefresh.storio.sqlite.StorIOSQLite

import javax.inject.Inject

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.filterNotNull
import rx.lang.kotlin.onError
import rx.schedulers.Schedulers

class AssignedIssueViewModel(bundle: JvmBundle) : ViewModel(bundle) {
    /**
     * Set by onImageAdded so that makeAllContentVisible still pushes the answer to sync when only
     * an image changed.
     */
    private var anyImageAdded = false

    @Inject lateinit var dbMetadata: DbMetadataHelper
    @Inject lateinit var syncManager: SyncManager
    @Inject lateinit var syncHelper: SyncHelper
    @Inject lateinit var locationService: LocationService
    @Inject lateinit var shareManager: ShareManager
    @Inject lateinit var sharedPrefs: SharedPreferences
    @Inject lateinit var db: StorIOSQLite
    @Inject lateinit var config: Config

    /**
     * Becomes true through updateSyncAnswer; any true value makes updateIssue persist the answer
     * even if no note or action changed.
     */
    private var modified = false
    private var isSubmitForApproval = false

    override var title: String = Config.OBSERVATION_DISPLAY
    /**
     * Set by submitForApproval and saveAndFinishLater so that onBackPressed does not run
     * updateIssue a second time or clear the submitted mark.
     */
    var updatedIssue = false

    val internalUsers: Variable<List<InternalUser>> = Variable(emptyList())
    val externalUsers: Variable<List<ExternalUser>> = Variable(emptyList())
    val question: Variable<Question?> = Variable(null)
    val answer: Variable<Answer?> = Variable(null)
    var hasUnSynchronizedAnswer: Variable<Boolean> = Variable(false)
    var categoryName = ""
    val reference: Variable<CharSequence?> = Variable(null)
    val severity: Variable<Int?> = Variable(null)
    val answerStatus: Variable<AnswerValue?> = Variable(null)
    val images: Variable<List<Image>> = Variable(emptyList())
    val notes: Variable<List<Note>> = Variable(emptyList())
    /**
     * Holds removed or emptied notes until updateIssue stores them with isDeleted set; it is
     * cleared after each save.
     */
    var deletedNotes = mutableListOf<Note>()
    val actions: Variable<List<CorrectiveAction>> = Variable(emptyList())
    var deletedActions = mutableListOf<CorrectiveAction>()
    val readOnlyPartyObservedAnswers: Variable<List<PartyObservedAnswer>> = Variable(emptyList())
    val submittedAnswersUtil = SubmittedAnswersUtil()

    /**
     * The bang operators make construction throw if create or another caller left one of these
     * keys out of the bundle.
     */
    val answerId = bundle.long(KEY_ANSWER_ID)!!
    val answerExternalId = bundle.long(KEY_ANSWER_EXTERNAL_ID)!!
    @Suppress("unused")
    val answerSetId = bundle.long(KEY_ANSWER_SET_ID)!!

    val questionId = bundle.long(KEY_QUESTION_ID)!!
    val questionExternalId = bundle.long(KEY_QUESTION_EXTERNAL_ID)!!
    var category: Category? = null
    var userId: Long? = null
    /**
     * Items written by this user stay visible in loadData's filters even when they are hidden.
     */
    private val answerOwnerId: Long?

    companion object {

        const val KEY_TAG = "AssignedIssue"

        const val KEY_ANSWER_ID = "ObservationViewModel.answerId"
        const val KEY_ANSWER_EXTERNAL_ID = "ObservationViewModel.answerExternalId"

        const val KEY_ANSWER_SET_ID = "ObservationViewModel.answerSetId"

        const val KEY_QUESTION_ID = "ObservationViewModel.questionId"
        const val KEY_QUESTION_EXTERNAL_ID = "ObservationViewModel.questionExternalId"

        // Packs local and external ids of the answer and question, plus the question's category
        // id, into the bundle that the constructor and init read back.
        fun create(answer: Answer, question: Question): AssignedIssueViewModel {
            return AssignedIssueViewModel(JvmBundle()
                    .put(KEY_ANSWER_ID, answer._id)
                    .put(KEY_ANSWER_EXTERNAL_ID, answer.id)
                    .put(KEY_ANSWER_SET_ID, answer.setId)
                    .put(KEY_QUESTION_ID, question._id)
                    .put(KEY_QUESTION_EXTERNAL_ID, question.id)
                    .put(KEY_CATEGORY_ID, question.categoryId))
        }

        const val KEY_CATEGORY_ID = "ObservationViewModel.categoryId"
    }

    init {
        DaggerService.appComponent.inject(this)

        // A missing key gives -1, and the same value is tried as both local and external category
        // id.
        val categoryId = bundle.long(KEY_CATEGORY_ID, -1L)
        category = db.getBlocking(Category::class.java,
                CategoryTable.idOrExternalIdQuery(categoryId, categoryId))

        userId = syncManager.accountManager.user?.id

        answerOwnerId = db.getBlocking(Answer::class.java, AnswerTable.idQuery(answerId))?.user

        // If the sync scan reports this answer as already synchronized, the local "submitted" mark
        // kept in shared preferences is dropped.
        val dbSynch = syncHelper.dbScanHelper.getFromRoots(answerId, answerExternalId, SynchronizationType.ANSWER)
        if (dbSynch != null && dbSynch.isSynchronized) {
            submittedAnswersUtil.removeAnswerLocalIdFromSet(sharedPrefs, answerId)
        }

        loadData()

        // Falls back to the question's category when the bundle's category id found nothing;
        // categoryName stays empty if neither lookup succeeds.
        if (category != null) {
            categoryName = category!!.name
        } else {
            val questionDa = db.getBlocking(Question::class.java,
                    QuestionTable.idQuery(questionId))
            if (questionDa != null) {
                val categoryDa = db.getBlocking(Category::class.java,
                        CategoryTable.idOrExternalIdQuery(questionDa.categoryId, questionDa.categoryId))
                if (categoryDa != null)
                    categoryName = categoryDa.name
            }
        }
    }

    fun restartLocationService() {
        locationService.stop()
        locationService.start()
    }

    /**
     * Marks the answer as submitted in shared preferences and sets both flags before updateIssue,
     * so updateIssue takes the approval branch and forces PENDING_APPROVE.
     */
    fun submitForApproval() {
        submittedAnswersUtil.addAnswerLocalIdToSet(sharedPrefs, answerId)
        updatedIssue = true
        isSubmitForApproval = true
        updateIssue()
        navigateUp()
    }

    /**
     * Saves without submitting: the submitted mark is removed and updateIssue keeps the current
     * status unless it is already PENDING_APPROVE.
     */
    fun saveAndFinishLater() {
        updatedIssue = true
        submittedAnswersUtil.removeAnswerLocalIdFromSet(sharedPrefs, answerId)
        updateIssue()
        navigateUp()
    }

    /**
     * Always consumes the back press and navigates up; it saves only if neither submit nor
     * save-later has already run.
     */
    fun onBackPressed(): Boolean {
        if (!updatedIssue) {
            // If you backout without submitting the answer, remove it from the answer set
            submittedAnswersUtil.removeAnswerLocalIdFromSet(sharedPrefs, answerId)
            updateIssue()
        }
        navigateUp()
        return true
    }

    /**
     * Items whose text was cleared but that have a local _id are treated as deletions; cleared
     * items without an _id were never stored and are simply dropped.
     */
    fun updateIssue() {
        // Find notes/actions where text is empty and it is an existing remote object
        deletedNotes.addAll(notes.value.filter { it.text.isEmpty() && it._id != null })
        // Filters the list again because removeNote and removeAction may have added items that
        // have no _id yet.
        deletedNotes = deletedNotes.filter { it._id != null }.toMutableList()
        deletedActions.addAll(actions.value.filter { it.text.isEmpty() && it._id != null })
        deletedActions = deletedActions.filter { it._id != null }.toMutableList()

        actions.value = actions.value.filter { it.text.isNotEmpty() }
        notes.value = notes.value.filter { it.text.isNotEmpty() }

        // Find out if an answer's note/action has actually been modified
        val dbActionsForAnswer = db.getListBlocking(CorrectiveAction::class.java,
                CorrectiveActionTable.answerQuery(answerId, answerExternalId))
        val dbNotesForAnswer = db.getListBlocking(Note::class.java, NoteTable.answerQuery(answerId, answerExternalId))

        // An item counts as modified when no equal object is in the database list; membership uses
        // the type's equals, so changing only text makes it differ.
        val modifiedActions = actions.value.filter { it !in dbActionsForAnswer }
        val modifiedNotes = notes.value.filter { it !in dbNotesForAnswer }
        val modifiedNotesActions = !(deletedActions.isEmpty() && deletedNotes.isEmpty() && modifiedActions.isEmpty() && modifiedNotes.isEmpty())

        // Nothing is written unless an edit called updateSyncAnswer, this is a submit, or a note
        // or action differs from the database.
        if (modified || isSubmitForApproval || modifiedNotesActions) {
            if (isSubmitForApproval) {
                // If we are submitting for approval, make all content visible
                makeAllContentVisible(modifiedNotesActions)
            } else {
                // Otherwise keep the stored visibility of each item; new items stay hidden
                modifiedActions.map {
                    val dbAction = dbActionsForAnswer.find { da -> da._id == it._id }
                    // isSubmitForApproval is always false in this branch, so stored items keep
                    // their database visibility and new items get false.
                    it.isVisible = if (dbAction != null && !isSubmitForApproval) dbAction.isVisible else isSubmitForApproval
                    it.answerId = answer.value!!._id
                    it.dirtyAt = System.currentTimeMillis()
                    it
                }.also { dbMetadata.putListAsObservable(it)
                        .onError { it.printStackTrace() }.subscribe({  }, {  }) }
                modifiedNotes.map {
                    val dbNote = dbNotesForAnswer.find { da -> da._id == it._id }
                    it.isVisible = if (dbNote != null && !isSubmitForApproval) dbNote.isVisible else isSubmitForApproval
                    it.answerId = answer.value!!._id
                    it.dirtyAt = System.currentTimeMillis()
                    it
                }.also { dbMetadata.putListAsObservable(it)
                        .onError { it.printStackTrace() }.subscribe({  }, {  }) }
            }

            // Update deleted actions, insert them, as they are old deleted items now (isDeleted == true)
            deletedActions.map {
                // Deleted items are written back rather than removed, flagged isDeleted and with a
                // fresh dirtyAt so sync can pick them up.
                it.isDeleted = true
                it.answerId = answer.value!!._id
                it.dirtyAt = System.currentTimeMillis()
                it
            }.also {
                dbMetadata.putListAsObservable(it)
                        .onError { it.printStackTrace() }
                        .subscribe({  }, {  })
            }
            deletedNotes.map {
                it.isDeleted = true
                it.answerId = answer.value!!._id
                it.dirtyAt = System.currentTimeMillis()
                it
            }.also {
                dbMetadata.putListAsObservable(it)
                        .onError { it.printStackTrace() }
                        .subscribe({  }, {  })
            }

            // Submitting for approval, or an answer already pending approval, ends up as PENDING_APPROVE
            var status = if (!isSubmitForApproval) {
                // For example, an answer stored as PENDING_APPROVE that is saved with "finish
                // later" stays PENDING_APPROVE; any other status keeps the answer's own value.
                if (answerStatus.value!! != AnswerValue.PENDING_APPROVE) answer.value!!.answer else AnswerValue.PENDING_APPROVE
            } else {
                AnswerValue.PENDING_APPROVE
            }
            answer.value!!.answer = status
            answerStatus.value = status

            val gps = locationService.currentLocation.value

            // The copy bundles live and deleted items together with the current GPS fix; lat, lng,
            // age and radius are null without a fix, and a null or empty reference becomes "".
            val updatedAnswer = answer.value!!.copy(dirtyAt = System.currentTimeMillis(),
                    answer = status,
                    severity = severity.value!!,
                    correctiveActions = actions.value.asSequence().plus(deletedActions.asSequence()).toList(),
                    partyObservedAnswerList = readOnlyPartyObservedAnswers.value,
                    photos = images.value,
                    notes = notes.value.asSequence().plus(deletedNotes.asSequence()).toList(),
                    lat = gps?.latitude,
                    lng = gps?.longitude,
                    locationAge = gps?.let { it.age() },
                    locationRadius = gps?.accuracy?.toDouble(),
                    reference = if (this.reference.value.isNullOrEmpty()) "" else this.reference.value.toString())

            updatedAnswer.submitForApproval = isSubmitForApproval

            // Cleared before the blocking write so that a later updateIssue does not mark the same
            // items again.
            deletedNotes.clear()
            deletedActions.clear()

            dbMetadata.putBlocking(updatedAnswer)

            updateSyncAnswer()
        }
    }

    /**
     * Every stream posts to the main thread and binds one Variable; most of them stop at
     * instanceDestroyedSubject.
     */
    private fun loadData() {

        // Only active internal users are offered.
        db.getOneListAsObservable(InternalUser::class.java, InternalUserTable.ALL_USERS)
                .onBackpressureDrop()
                .onError { it.printStackTrace() }
                .takeUntil(instanceDestroyedSubject)
                .map { it.filter { it.isActive } }
                .observeOn(AndroidSchedulers.mainThread())
                .bindTo(internalUsers)

        db.getOneListAsObservable(ExternalUser::class.java, ExternalUserTable.ALL_USERS)
                .onBackpressureDrop()
                .onError { it.printStackTrace() }
                .takeUntil(instanceDestroyedSubject)
                .map { it.filter { !it.isDeleted } }
                .observeOn(AndroidSchedulers.mainThread())
                .bindTo(externalUsers)

        // Each emitted answer also links its assignee and copies severity, status and reference
        // into their Variables before answer itself is set.
        db.getOneAsObservable(Answer::class.java, AnswerTable.idQuery(answerId))
                .onBackpressureDrop()
                .onError { it.printStackTrace() }
                .takeUntil(instanceDestroyedSubject)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { it ->
                    if (it == null) return@doOnNext
                    LinkAssigneeToAnswerUseCase(db, it).run()
                    severity.value = it.severity
                    answerStatus.value = it.answer
                    reference.value = it.reference
                }
                .doOnNext { if (it != null) checkUnSynchronizedAnswer(it) }
                .bindTo(answer)

        // Images wait for the first non-null answer so the owner id can be read from it. Empty
        // lists are filtered out, so images is updated only when at least one image exists.
        Observable.combineLatest(
                db.getListAsObservable(Image::class.java, ImageTable.ownerQueryIgnoreDeleted(ImageOwnerType.ANSWER, answerId))
                        .doOnNext { Log.e("Robin", "assigned issues: images ${it.size}") },
                answer.asObservable().filterNotNull().take(1),
                CombinePair<List<Image>, Answer>())
                .onBackpressureDrop()
                .takeUntil(instanceDestroyedSubject)
                .onError { it.printStackTrace() }
                .observeOn(Schedulers.io())
                .filter { it.first.isNotEmpty() }
                .map {
                    val answerOwnerId = it.second?.user
                    // An image is kept if the current user or the answer owner added it, or if
                    // isVisible is true or null; only images explicitly marked invisible from
                    // other users are hidden.
                    it.first.filter { it.user?.id == userId || it.isVisible != false || it.user?.id == answerOwnerId }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .takeUntil(instanceDestroyedSubject)
                .bindTo(images)

        db.getOneAsObservable(Question::class.java, QuestionTable.idQuery(questionId))
                .onBackpressureDrop()
                .onError { it.printStackTrace() }
                .observeOn(AndroidSchedulers.mainThread())
                .bindTo(question)

        // Notes and actions use the same visibility rule as images, but with the owner id read in
        // init.
        db.getOneListAsObservable(Note::class.java, NoteTable.answerExternalQuery(answerExternalId))
                .onBackpressureDrop()
                .takeUntil(instanceDestroyedSubject)
                .onError { it.printStackTrace() }
                .observeOn(Schedulers.io())
                .map { it.filter { it.author?.id == userId || it.isVisible != false || it.author?.id == answerOwnerId } }
                .observeOn(AndroidSchedulers.mainThread())
                .bindTo(notes)

        db.getOneListAsObservable(CorrectiveAction::class.java, CorrectiveActionTable.answerExternalQuery(answerExternalId))
                .onBackpressureDrop()
                .takeUntil(instanceDestroyedSubject)
                .onError { it.printStackTrace() }
                .map { it.filter { it.author?.id == userId || it.isVisible != false || it.author?.id == answerOwnerId } }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .bindTo(actions)

        db.getOneListAsObservable(PartyObservedAnswer::class.java, PartyObservedAnswerTable.answerExternalQuery(answerExternalId))
                .onBackpressureDrop()
                .takeUntil(instanceDestroyedSubject)
                .onError { it.printStackTrace() }
                .map { it.filter { !it.isDeleted } }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .bindTo(readOnlyPartyObservedAnswers)

        // Subscriptions may still emit later; this only resets the flag after setup.
        modified = false
    }

    /**
     * Only flags from other users count, and the flag is set to true but never reset here.
     */
    private fun checkUnSynchronizedAnswer(answer: Answer) {
        if (answer.synchFlags.isNotEmpty()) {
            val nonOwnerSynchFlags = answer.synchFlags.filter { it.userId != userId }
            if (nonOwnerSynchFlags.any { !it.synchronised }) {
                hasUnSynchronizedAnswer.value = true
            }
        }
    }

    /**
     * Visibility is changed by AnswerMakeContentVisibleUseCase; a sync push follows only if notes,
     * actions or images changed.
     */
    private fun makeAllContentVisible(modifiedNotesActions: Boolean) {
        AnswerMakeContentVisibleUseCase(images, notes, actions, userId, dbMetadata).run()
        if (modifiedNotesActions || anyImageAdded) {
            updateSyncAnswer()
        }
    }

    /**
     * Requires a loaded answer with a non-null status; statuses not listed map to the not-answered
     * icon.
     */
    fun statusImage(): Int {
        return when (answer.value!!.answer!!) {
            AnswerValue.YES -> R.drawable.ic_question_check
            AnswerValue.FOLLOW_UP_REQUIRED -> R.drawable.ic_question_x
            AnswerValue.ISSUE_RESOLVED -> R.drawable.ic_question_resolved
            AnswerValue.PENDING_REVIEW -> R.drawable.ic_pending_review
            AnswerValue.PENDING_APPROVE -> R.drawable.ic_pending_approval
            else -> R.drawable.ic_not_answered
        }
    }

    /**
     * The image is stored with the current location, which may be null, for the loaded answer's
     * local id; the false argument is passed unchanged to the use case.
     */
    fun onImageAdded(filename: String) {
        anyImageAdded = true
        ImageAddUseCase(dbMetadata,
                syncManager.accountManager,
                locationService.currentLocation.value,
                filename,
                answer.value!!._id!!,
                ImageOwnerType.ANSWER,
                false)
                .run()

        updateSyncAnswer()
    }

    /**
     * pos indexes the filtered images list, so the same index is removed from it after the stored
     * image and answer are updated.
     */
    fun onImageRemoved(pos: Int) {
        val image = images.value[pos]
        ImageRemoveUseCase(image, dbMetadata).run()

        validateAnswer(answer.value!!)
        answer.value!!.dirtyAt = System.currentTimeMillis()

        dbMetadata.putBlocking(answer.value!!)

        images.value = images.value.filterIndexed { p, _ -> p != pos }

        updateSyncAnswer()
    }

    /**
     * Clamps an out-of-range severity to 1, for example 0 or 5 becomes 1 while 2 is kept.
     */
    private fun validateAnswer(answer: Answer) {
        if (answer.severity !in 1..3) answer.severity = 1
    }

    /**
     * The new note is appended to the list only; it reaches the database when updateIssue finds it
     * missing there.
     */
    fun addNote() {
        val me = syncManager.accountManager.user
        val newNote = NoteCreateUseCase(me, answer.value!!, false).run()
        notes.value += newNote
        
        updateSyncAnswer()
    }

    /**
     * The note is queued for deletion before it leaves the visible list; updateIssue later
     * discards it if it has no _id.
     */
    fun removeNote(position: Int) {
        val note = notes.value[position]
        deletedNotes.add(note)

        notes.value = notes.value.filterIndexed { i, _ -> i != position }
        
        updateSyncAnswer()
    }

    fun addAction() {
        val me = syncManager.accountManager.user
        val newAction = CorrectiveActionCreateUseCase(me, answer.value!!, false).run()
        actions.value += newAction

        updateSyncAnswer()
    }

    fun removeAction(position: Int) {
        val action = actions.value[position]
        deletedActions.add(action)

        actions.value = actions.value.filterIndexed { i, _ -> i != position }
        
        updateSyncAnswer()
    }

    // Check if any content exists with userId
    fun isAnswerValid(): Boolean {
        // A null author or user id is read as 0, so an item counts only if it has text (images
        // need none) and belongs to the current user; with a null userId nothing matches.
        return (actions.value.any { !it.text.isEmpty() && (it.author?.id ?: 0L) == userId })
                || (notes.value.any { !it.text.isEmpty() && (it.author?.id ?: 0L) == userId })
                || images.value.any { (it.user?.id ?: 0L) == userId }
    }

    /**
     * Does nothing before the answer has loaded; otherwise it marks the model as modified and
     * passes the answer to syncHelper.
     */
    private fun updateSyncAnswer() {
        Log.d(KEY_TAG, "updateAnswerRoot")
        if (answer.value != null) {
            modified = true
            syncHelper.updateRootObject(answer.value!!)
        }
    }

    /**
     * Location tracking runs only while the screen is active, so updateIssue and onImageAdded may
     * get no fix if the screen is not active.
     */
    override fun onActivated() {
        super.onActivated()
        locationService.start()
        syncManager.activeScreen = ActiveScreen.OBSERVATION
    }

    override fun onDeactivated() {
        super.onDeactivated()
        syncManager.clearActiveScreen()
        locationService.stop()
    }
}
