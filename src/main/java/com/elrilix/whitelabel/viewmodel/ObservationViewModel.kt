/*
 * Holds the state behind one observation screen: the observation, its project and category, the
 * questions with their answers, images, signatures, observation notes and the suggestions for the
 * names of observed parties. The constructor loads these with blocking database reads and then
 * wires reactive streams. The streams push database changes into Variable fields and react to
 * changes of the expanded position and the search text. Edits are kept in memory on QuestionAnswer
 * objects until onQuestionAnswered or onObservationAnswered writes them through dbMetadata on an
 * io scheduler. After writing, these methods mark the affected root object for sync through
 * syncHelper. Every stream subscribed here with takeUntil(instanceDestroyedSubject) stops when the
 * instance is destroyed.
 */
package com.elrilix.whitelabel.viewmodel

import android.content.SharedPreferences
import android.util.Log
import com.elrilix.whitelabel.analytics.Analytics
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.db.AnswerTable
import com.elrilix.whitelabel.db.CategoryTable
import com.elrilix.whitelabel.db.CorrectiveActionTable
import com.elrilix.whitelabel.db.DbMetadataHelper
import com.elrilix.whitelabel.db.ExternalUserTable
import com.elrilix.whitelabel.db.ImageTable
import com.elrilix.whitelabel.db.InternalUserTable
import com.elrilix.whitelabel.db.IssueTable
import com.elrilix.whitelabel.db.NoteTable
import com.elrilix.whitelabel.db.ObservationNoteTable
import com.elrilix.whitelabel.db.ObservationTable
import com.elrilix.whitelabel.db.PartyObservedAnswerTable
import com.elrilix.whitelabel.db.PartyObservedTable
import com.elrilix.whitelabel.db.ProjectTable
import com.elrilix.whitelabel.db.SignatureTable
import com.elrilix.whitelabel.domain.db.ImageAddUseCase
import com.elrilix.whitelabel.domain.db.ObservationNoteCreateUseCase
import com.elrilix.whitelabel.domain.db.SignatureAddUseCase
import com.elrilix.whitelabel.domain.db.SignatureRemoveUseCase
import com.elrilix.whitelabel.domain.observation.EnsureObservationUseCase
import com.elrilix.whitelabel.domain.observation.QueryQuestionAnswerUseCase
import com.elrilix.whitelabel.extensions.getBlocking
import com.elrilix.whitelabel.extensions.getListAsObservable
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.extensions.getOneAsObservable
import com.elrilix.whitelabel.extensions.age
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.emailIntentMessage
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.AnswerValue
import com.elrilix.whitelabel.model.Category
import com.elrilix.whitelabel.model.CorrectiveAction
import com.elrilix.whitelabel.model.ExternalUser
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.ImageOwnerType
import com.elrilix.whitelabel.model.InternalUser
import com.elrilix.whitelabel.model.Issue
import com.elrilix.whitelabel.model.MinimalProject
import com.elrilix.whitelabel.model.Note
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.model.ObservationNote
import com.elrilix.whitelabel.model.PartyObserved
import com.elrilix.whitelabel.model.PartyObservedAnswer
import com.elrilix.whitelabel.model.Project
import com.elrilix.whitelabel.model.QuestionAnswer
import com.elrilix.whitelabel.model.Signature
import com.elrilix.whitelabel.model.SignatureImage
import com.elrilix.whitelabel.model.SignatureOwnerType
import com.elrilix.whitelabel.synchelper.SyncHelper
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.elrilix.whitelabel.syncmanager.ActiveScreen
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.util.AssignExternalManager
import com.elrilix.whitelabel.util.CombineTakeFirst
import com.elrilix.whitelabel.util.Config
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.LocationService
import com.elrilix.whitelabel.util.QuestionSwipePrefsUtil
import com.elrilix.whitelabel.util.ShareManager
import com.elrilix.whitelabel.util.Variable
import com.elrilix.whitelabel.util.uniqueClientKey
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import com.pushtorefresh.storio.sqlite.operations.put.PutResult
import com.pushtorefresh.storio.sqlite.operations.put.PutResults
import java.util.ArrayList
import java.util.Date
import javax.inject.Inject
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.BehaviorSubject
import rx.lang.kotlin.onError
import rx.schedulers.Schedulers

/**
 * The constructor reads its ids from the bundle, so build instances through the companion create
 * functions, which put the keys the init block expects.
 */
class ObservationViewModel(bundle: JvmBundle) : ViewModel(bundle) {
    @Inject lateinit var db: StorIOSQLite
    @Inject lateinit var dbMetadata: DbMetadataHelper
    @Inject lateinit var shareManager: ShareManager
    @Inject lateinit var assignExternalManager: AssignExternalManager
    @Inject lateinit var locationService: LocationService
    @Inject lateinit var sharedPrefs: SharedPreferences
    @Inject lateinit var syncManager: SyncManager
    @Inject lateinit var config: Config
    @Inject lateinit var syncHelper: SyncHelper
    @Inject lateinit var analytics: Analytics
    @Inject lateinit var accountManager: AccountManager

    /**
     * Active internal users only; kept current by the database stream in init.
     */
    val internalUsers = Variable(emptyList<InternalUser>())
    val externalUsers = Variable(emptyList<ExternalUser>())
    /**
     * The list the screen shows after the search filter. It is a subset of unfilteredQuestions, in
     * the same order, and shares the same QuestionAnswer objects.
     */
    var questions: ArrayList<QuestionAnswer> = ArrayList()
    /**
     * Set to the same list object as questions on each filter pass.
     */
    var questionsVariable: Variable<List<QuestionAnswer>> = Variable(emptyList())
    val expandedPositionImages = Variable(emptyList<Image>())
    /**
     * Reset to null on every emission of the expanded position or of answerUpdates.
     */
    val expandedPositionAnswer = Variable(null)
    /**
     * Autofill names for the observed-party field: stored remote names merged with the names saved
     * locally in SharedPreferences, without duplicates.
     */
    val expandedPositionPartyObserved = Variable(emptyList<String>())
    val signatures = Variable(emptyList<SignatureImage>())
    val observationNotes = Variable(emptyList<ObservationNote>())
    val showObservationNotes = Variable(true)
    /**
     * Observation notes removed from the screen but not yet marked deleted in the database;
     * onObservationAnswered writes them.
     */
    var deletedObservationNotes: MutableList<ObservationNote> = ArrayList()
    val hasUnSynchronizedAnswer = Variable(false)
    /**
     * Index into questions, not unfilteredQuestions; -1 means no question is expanded.
     */
    val expandedPosition = Variable(-1)
    val search = Variable("")
    /**
     * Mirror of the string set stored under KEY_PARTY_SET. Each change is written back to
     * SharedPreferences.
     */
    var partyObservedTextLocalSet: Set<String> = emptySet()
    private val partyObservedTextRemoteList = Variable(emptyList<String>())

    /**
     * These subjects start with a value, so a combineLatest over them can emit as soon as the
     * position emits; onNext forces a re-query.
     */
    private val signatureUpdates = BehaviorSubject(Unit)
    private val imageUpdates = BehaviorSubject(Unit)
    private val answerUpdates = BehaviorSubject(Unit)

    val observationSynchStatus = Variable(true)
    val externalProjectId: Long
    val project: Project
    val observation: Observation
    val category: Category
    /**
     * Every question of the observation, including copies added by copyQuestion. filterQuestions
     * rebuilds questions from this list.
     */
    var unfilteredQuestions: MutableList<QuestionAnswer>

    /**
     * The current account's user id. Image visibility and the unsynchronised-answer check compare
     * against it, so it must be set before those run.
     */
    private var userId: Long? = null

    /**
     * The order matters here: queryQuestions reads observation and category, so those must be
     * assigned first. The expanded-question lookup searches questions, which stays empty until
     * filterQuestions has run.
     */
    init {
        DaggerService.appComponent.inject(this)
        // Clears the ids of answers recorded as swiped, so each new instance starts with no swipe
        // history.
        QuestionSwipePrefsUtil().clear(sharedPrefs)

        db
                .getListAsObservable(InternalUser::class.java, InternalUserTable.ALL_USERS)
                .map { it.filter { (it as InternalUser).isActive } }
                .onBackpressureDrop()
                .bindTo(internalUsers)

        db
                .getListAsObservable(ExternalUser::class.java, ExternalUserTable.ALL_USERS)
                .map { it.filter { !(it as ExternalUser).isDeleted } }
                .onBackpressureDrop()
                .bindTo(externalUsers)

        // The external project id is required; a bundle without it throws here.
        externalProjectId = bundle.long_(KEY_EXTERNAL_PROJECT_ID)!!
        project = db.getBlocking(Project::class.`java`, ProjectTable.externalIdQuery(externalProjectId))!!
        observation = queryObservation(
                bundle.long_(KEY_OBSERVATION_ID),
                bundle.long_(KEY_EXTERNAL_OBSERVATION_ID))
        category = observation.category
        unfilteredQuestions = queryQuestions(externalProjectId, observation.questions)
        observationNotes.value = db.getListBlocking(
                ObservationNote::class.java,
                ObservationNoteTable.answerQuery(observation._id, observation.id))

        // Fills questions for the first time; with the initial empty search this copies every
        // question.
        filterQuestions(search.value)

        // Builds the remote list of observed-party names. Deleted or unnamed entries are dropped.
        // Entries with a user are kept only when that user is the current account; entries without
        // a user are always kept.
        db
                .getListAsObservable(PartyObserved::class.`java`, PartyObservedTable.ACTIVE_QUERY)
                .map{
                    it.filter {
                        it.isDeleted.not() && it.name.isNotEmpty()
                    }

                }
                .map{
                    it.filter{
                        if(it.user != null){
                            it.user == accountManager.user?.id
                        }else{ // check old partyObserved,  no need to filter
                            true
                        }
                    }
                }
                .map { it.map{ it.name }}
                .onBackpressureDrop()
                .bindTo(partyObservedTextRemoteList)

        // Whenever the remote names change, rereads the local set from SharedPreferences and puts
        // remote names first. For example, remote [A, B] and local {B, C} give [A, B, C].
        partyObservedTextRemoteList.asObservable()
                .onBackpressureDrop()
                .takeUntil(instanceDestroyedSubject)
                .subscribe{
                    partyObservedTextLocalSet = sharedPrefs.getStringSet(KEY_PARTY_SET, emptySet())!!
                    val partyAutofillMix: MutableList<String> = ArrayList()
                    partyAutofillMix.addAll(it)
                    partyAutofillMix.addAll(partyObservedTextLocalSet)
                    expandedPositionPartyObserved.value = partyAutofillMix.distinct()
                }

        // Restores which question is open when the screen was opened for one. A question matches
        // when its local question id equals the requested one and its answer set id equals the
        // given set id. If no set id was passed, nothing matches and the position becomes -1.
        val expandedQuestion = bundle.long_(KEY_EXPANDED_QUESTION)
        if(expandedQuestion != null) {
            val answerSetId = bundle.long_(KEY_ANSWER_SET_ID)
            expandedPosition.value = questions.indexOfFirst {
                val qId = it.question._id
                qId != null &&
                    qId == expandedQuestion &&
                    it.answer.setId.let { setId ->
                            answerSetId != null
                        && setId == answerSetId
                    }
            }
        }

        userId = syncManager.accountManager.user?.id
        // Runs after userId is set, because answers are checked against flags of other users.
        checkUnSynchronizedAnswers()

        // Saves the question the user just left. scan keeps (current, previous) starting from (-1,
        // -1), and the previous index is passed on. Moving -1 → 3 → 5 yields -1, -1, 3, so only
        // question 3 is saved, when 5 opens. Negative indexes are filtered out.
        expandedPosition
                .asObservable()
                .onBackpressureDrop()
                .scan(Pair(-1, -1)) { pair, integer -> Pair(integer, pair.first)   }
                .map { it.second }
                .filter { it >= 0 }
                .takeUntil(instanceDestroyedSubject)
                .subscribe { onQuestionAnswered(it) }

        // Loads the images of the expanded question's answer, re-querying whenever the position
        // changes or imageUpdates fires. No position, or an answer not yet stored, gives an empty
        // list. Images are kept when the current user owns them or they are not marked invisible.
        Observable
                .combineLatest(expandedPosition.asObservable(),
                              imageUpdates,
                              CombineTakeFirst())
                .flatMap { uniquePosition ->
                    if (uniquePosition < 0 || questions[uniquePosition].answer._id == null) {
                        Observable.just(emptyList())
                    } else {
                        db
                                .getListAsObservable(
                                        Image::class.java,
                                        ImageTable.ownerQueryIgnoreDeleted(ImageOwnerType.ANSWER, questions[uniquePosition].answer._id!!))
                                .map { it.filter { (it as Image).user?.id == userId || it.isVisible != false || (it.user?.id != userId && it.isVisible == true) } }
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                    }
                }
                .onBackpressureDrop()
                .takeUntil(instanceDestroyedSubject)
                .bindTo(expandedPositionImages)

        // Pushes null into expandedPositionAnswer whenever the position or answerUpdates emits.
        Observable
                .combineLatest(expandedPosition.asObservable(),
                               answerUpdates,
                               CombineTakeFirst())
                .flatMap { Observable.just(null) }
                .onBackpressureDrop()
                .takeUntil(instanceDestroyedSubject)
                .bindTo(expandedPositionAnswer)

        // Keeps signatures in step with the database. For each signature list the stream switches
        // to a query for their images and waits until the number of images equals the number of
        // signatures. It then pairs each signature with the image whose ownerId is its local id. A
        // newer signature list cancels the image query of the previous one.
        db
                .getListAsObservable(
                        Signature::class.java,
                        SignatureTable.ownerQueryIgnoreDeleted(SignatureOwnerType.OBSERVATION, observation._id!!))
                .subscribeOn(Schedulers.io())
                .onBackpressureDrop()
                .takeUntil(instanceDestroyedSubject)
                .switchMap { signatures ->
                    db
                            .getListAsObservable(
                                    Image::class.java,
                                    ImageTable.ownersQueryIgnoreDeleted(ImageOwnerType.SIGNATURE, signatures.map { (it as Signature)._id!! }))
                            .filter { it.size == signatures.size }
                            .map { images ->
                                signatures
                                        .map { signature -> SignatureImage(signature as Signature, images.first{ image -> (image as Image).ownerId == signature._id } as Image) }
                            }
                    }
                .observeOn(AndroidSchedulers.mainThread())
                .onBackpressureDrop()
                .bindTo(signatures)

        // Each change of the search text re-filters questions.
        search.asObservable()
                .onBackpressureDrop()
                .takeUntil(instanceDestroyedSubject)
                .subscribe{ onSearchChanged(it) }

        checkObservationSyncStatus()
    }

    companion object {
        /**
         * Prefix for every bundle and preference key, so keys from different view models cannot
         * collide.
         */
        const val KEY_TAG = "ObservationViewModel"
        const val KEY_EXTERNAL_PROJECT_ID = "$KEY_TAG.externalProjectId"
        const val KEY_OBSERVATION_ID = "$KEY_TAG.observationId"
        const val KEY_EXTERNAL_OBSERVATION_ID = "$KEY_TAG.externalObservationId"
        const val KEY_EXPANDED_QUESTION = "$KEY_TAG.expandedQuestion"
        const val KEY_ANSWER_SET_ID = "$KEY_TAG.answerSetId"
        const val KEY_EXPANDED_POSITION = "$KEY_TAG.expandedPosition"
        const val KEY_PARTY_SET = "$KEY_TAG.partyObservedNamesSet"

        /**
         * Starts a new observation. It looks up the category by external id, stores a fresh
         * Observation and opens the view model on its local id. Throws when the project has no id
         * or the category is not found.
         */
        fun create(db: StorIOSQLite, dbMetadata: DbMetadataHelper, project: Project, externalCategoryId: Long): ObservationViewModel {
            val category = queryCategory(db, externalCategoryId)
            val observation = createObservation(dbMetadata, project.id!!, project.name, category)
            return ObservationViewModel.create(observation._id, project.id!!, null, null, null)
        }

        /**
         * Both expandedQuestion and setId must be given for a question to open expanded. Null
         * values are put into the bundle as they are.
         */
        fun create(observationId: Long?, externalProjectId: Long, externalObservationId: Long?, expandedQuestion: Long? = null, setId: Long? = null): ObservationViewModel {
            return ObservationViewModel(JvmBundle()
                    .put(KEY_OBSERVATION_ID, observationId)
                    .put(KEY_EXTERNAL_PROJECT_ID, externalProjectId)
                    .put(KEY_EXTERNAL_OBSERVATION_ID, externalObservationId)
                    .put(KEY_EXPANDED_QUESTION, expandedQuestion)
                    .put(KEY_ANSWER_SET_ID, setId))
        }

        private fun queryCategory(db: StorIOSQLite, id: Long): Category {
            return db.getBlocking(Category::class.`java`, CategoryTable.externalIdQuery(id))!!
        }

        /**
         * The creation time is the device clock plus the offset held by dbMetadata. For example,
         * 1000 ms on the device with an offset of 200 stores 1200. The observation is written
         * right away so that it gets a local _id before create() uses it.
         */
        private fun createObservation(dbMetadata: DbMetadataHelper, projectId: Long, projectName: String, category: Category): Observation {
            val observation = Observation(
                null,
                null,
                null,
                null,
                ISO8601Date(System.currentTimeMillis() + dbMetadata.currentOffsetFromManager),
                null,
                MinimalProject(projectId, projectName),
                category,
                uniqueClientKey(),
                false,
                null,
                null,
                null,
                null,
                emptyList(),
                true)

            dbMetadata.putBlocking(observation)
            return observation
        }
    }

    override val title: String get() {
        return Config.OBSERVATION_DISPLAY
    }

    /**
     * Writes the expanded question's pending edits before the position is stored, so state saved
     * here does not hold edits that exist only in memory.
     */
    override fun saveState(): JvmBundle {
        if(expandedPosition.value >= 0) {
           onQuestionAnswered(expandedPosition.value)
        }

        return super
                .saveState()
                .put(KEY_EXPANDED_POSITION, expandedPosition.value)
    }

    override fun restoreState(bundle: JvmBundle) {
        super
                .restoreState(bundle)

        // The saved bundle must contain the position; a bundle from elsewhere without it throws.
        expandedPosition.value = bundle.int_(KEY_EXPANDED_POSITION)!!
    }

    /**
     * Location starts here and stops in onDeactivated, so answers saved while the screen is active
     * can record coordinates.
     */
    override fun onActivated() {
        super
                .onActivated()
        locationService.start()
        syncManager.setActiveScreen(ActiveScreen.OBSERVATION)
        syncManager.fetchInternalUsers()
    }

    override fun onDeactivated() {
        super
                .onDeactivated()
        syncManager.clearActiveScreen()
        locationService.stop()
    }

    /**
     * Stop and start location service
     */
    fun restartLocationService(){
        locationService.stop()
        locationService.start()
    }

    /**
     * Prefers the local id. The external id is used only when there is no local id; when both are
     * null, or no row matches, this throws.
     */
    private fun queryObservation(id: Long?, externalId: Long?): Observation {
        return when(id) {
            null -> db.getBlocking(Observation::class.`java`, ObservationTable.externalIdQuery(externalId!!))!!
            else -> db.getBlocking(Observation::class.`java`, ObservationTable.idQuery(id))!!
        }
    }

    /**
     * Builds the question and answer pairs from projectId and the ids listed on the observation.
     * The result is mutable so that copyQuestion can insert copies.
     */
    private fun queryQuestions(projectId: Long, observationQuestions: List<Long>): MutableList<QuestionAnswer> {
        return QueryQuestionAnswerUseCase(
                db,
                locationService,
                syncManager.accountManager,
                observation,
                category,
                projectId,
                observationQuestions).run().toMutableList()
    }

    /**
     * Returns an error message when the open question's answer is ISSUE_RESOLVED but it has no
     * corrective action. Returns null when the check passes or no question is open.
     */
    fun validateExpanded(): String? {
        if (expandedPosition.value >= 0) {
            val question = questions[expandedPosition.value]

            if (question
                            .answer
                            .answer == AnswerValue.ISSUE_RESOLVED
                    && question.correctiveActions.isEmpty()) {
                return "Please enter a corrective action on the selected question before continuing."
            }
        }
        return null
    }

    /**
     * Gives the answer a left swipe would set on a question. While a search is active the index is
     * shifted by one, so pos 2 reads questions[3]. YES and ISSUE_RESOLVED become PENDING_REVIEW
     * when anyone is assigned and FOLLOW_UP_REQUIRED otherwise. NA becomes FOLLOW_UP_REQUIRED,
     * both pending states become PENDING_REVIEW, and any other value or an index out of range
     * gives null.
     */
    fun getSwipeLeftNextAnswer(pos: Int): AnswerValue? {
        val next = pos + (if (search.value.isNullOrEmpty()) 0 else 1)
        val answer: AnswerValue?
        if (next < questions.size && next >= 0) {
            val question = questions[next]
            when (question.answer.answer) {
                AnswerValue.YES -> {
                    answer = if (question
                                    .answer
                                    .hasInternalAssignees()
                            || question
                                    .answer
                                    .hasExternalAssignees()) {
                        AnswerValue.PENDING_REVIEW
                    } else {
                        AnswerValue.FOLLOW_UP_REQUIRED
                    }
                }
                AnswerValue.NA -> {
                    answer = AnswerValue.FOLLOW_UP_REQUIRED
                }
                AnswerValue.PENDING_APPROVE -> {
                    answer = AnswerValue.PENDING_REVIEW
                }
                AnswerValue.PENDING_REVIEW -> {
                    answer = AnswerValue.PENDING_REVIEW
                }
                AnswerValue.ISSUE_RESOLVED -> {
                    answer = if (question
                                    .answer
                                    .hasInternalAssignees()
                            || question
                                    .answer
                                    .hasExternalAssignees()) {
                        AnswerValue.PENDING_REVIEW
                    } else {
                        AnswerValue.FOLLOW_UP_REQUIRED
                    }
                }
                else -> {
                    answer = null
                }
            }
        } else {
            answer = null
        }

        return answer
    }

    /**
     * Uses the same search-dependent shift as getSwipeLeftNextAnswer. Returns null for an index
     * outside questions.
     */
    fun getQuestionCurrentAnswer(pos: Int): AnswerValue? {
        val next = pos + (if (search.value.isNullOrEmpty()) 0 else 1)
        if (next < questions.size && next >= 0) {
            val question = questions[next]
            return question.answer.answer
        } else {
            return null
        }
    }

    /**
     * Writes one question's in-memory edits. A note, action or party entry whose text was cleared
     * and that has a database id is queued for deletion. Entries with text are written only when
     * they differ from what is stored. When the answer is already stored, the chain deletes
     * entries first and then updates the linked issue. It then saves the answer, records a swipe,
     * creates the new entries and marks the answer for sync. The chain runs on the io scheduler,
     * so the method returns before the writes finish.
     */
    fun onQuestionAnswered(position: Int, isSwiped: Boolean = false) {
        if (position >= questions.size) {
            return
        }

        val questionAnswer = questions[position]
        val answer = questionAnswer.answer
        val notes = questionAnswer.notes
        val actions = questionAnswer.correctiveActions
        val partyObservedAnswers = questionAnswer.partyObservedAnswers

        // The deleted lists live on the QuestionAnswer, so deletions queued here survive until a
        // later save succeeds.
        questionAnswer.deletedNotes.addAll(notes.filter { it.text.isEmpty() && it._id != null })
        val deleteNotes = questionAnswer.deletedNotes.filter { it._id != null }.toMutableList()

        questionAnswer.deletedActions.addAll(actions.filter { it.text.isEmpty() && it._id != null })
        val deleteActions = questionAnswer.deletedActions.filter { it._id != null }.toMutableList()

        questionAnswer.deletedPartyObservedAnswers.addAll(partyObservedAnswers.filter { it.text.isEmpty() && it._id != null })
        val deleteParty = questionAnswer.deletedPartyObservedAnswers.filter { it._id != null }.toMutableList()

        val createActions = actions.filter { !it.text.isEmpty() }
        val createNotes = notes.filter { !it.text.isEmpty() }
        val createPartyObserved = partyObservedAnswers.filter { it.text.isNotEmpty() }

        // The stored rows are compared by equality (indexOf), so an entry whose fields all match a
        // stored row counts as unchanged and is skipped.
        val previousNote = db.getListBlocking(
                Note::class.`java`,
                NoteTable.answerQuery(answer._id, answer.id)
        )
        val previousActions = db.getListBlocking(
                CorrectiveAction::class.`java`,
                CorrectiveActionTable.answerQuery(answer._id, answer.id)
        )
        val previousPartyObservedAnswer = db.getListBlocking(
            PartyObservedAnswer::class.`java`,
            PartyObservedAnswerTable.answerQuery(answer._id, answer.id)
        )

        // only entries that are not stored yet
        val createdUpdatedActions = createActions.filter { previousActions.indexOf(it) == -1 }
        val createdUpdatedNotes = createNotes.filter { previousNote.indexOf(it) == -1 }

        // update, insert Model, keep unique partyObservedAnswer (get from keyBoard)
        val createUpdatedPartyObserved = createPartyObserved.filter { partyObserved ->
            (previousPartyObservedAnswer.indexOf(partyObserved) == -1) &&
            previousPartyObservedAnswer.none {
                // partyObserved is not the "same in local before save" and not just being created
                partyObserved.createdAt == it.createdAt && partyObserved.text == it.text
            }
        }
        // doing swap when need
        createUpdatedPartyObserved.map {
            db.getBlocking(PartyObserved::class.java, PartyObservedTable.partyObservedNameQuery(it.text))
        }.toList().let{ searchedResult -> // link the stored party observed with the same name, if any
            createUpdatedPartyObserved.forEach {
                it.partyObserved ?: it.apply {
                    partyObserved = searchedResult.find { text -> text?.name == it.text }
                    isDeleted = partyObserved?.isDeleted ?: false
                }
                // in the case that partyObserved exist in database
                if(it.partyObserved != null && it.text.isNotEmpty() && it.partyObserved?.name != it.text){
                    removePartyObservedSuggestion(it.partyObserved?.name)
                    savePartyObservedSuggestion(it.text)
                }
            }
        }

        Log.d("ObservationViewModel", "previousPartyObservedAnswer: $previousPartyObservedAnswer")
        Log.d("ObservationViewModel", "partyObservedAnswers: $createPartyObserved")
        Log.d("ObservationViewModel", "createdUpdatedPartyObserved: $createUpdatedPartyObserved")
        Log.d("ObservationViewModel", "deletedPartyObserved: $deleteParty")

        val hasNoteChanges = deleteNotes.isNotEmpty() || createdUpdatedNotes.isNotEmpty()
        val hasActionChanges = deleteActions.isNotEmpty() || createdUpdatedActions.isNotEmpty()

        // Makes sure the observation exists in the database before answers that point to it are
        // written.
        ensureObservation()

        var dbObservable: Observable<Any?> = Observable
                .just<Any?>(true)
                .subscribeOn(Schedulers.io())
        // Only an answer already stored can own stored notes, actions, parties or an issue, so a
        // new answer skips the delete and issue steps.
        if (answer._id != null) {
            dbObservable = dbObservable
                    .flatMap {
                        dbMetadata
                                .putListAsObservable(deleteAll(deleteNotes, answer))
                                .onError { it.printStackTrace() }
                                .doOnNext { deleteNotes.clear() }
                    }
                    .flatMap { onQuestionAnswered_deleteActions(deleteActions, answer, it) }
                    .flatMap { onQuestionAnswered_deletePartyObserved(deleteParty, answer, it) }
                    .flatMap { onQuestionAnswered_issue(answer, it) }
                    .flatMap<Any?> { onQuestionAnswered_issueSave(answer, it) }
        }
        dbObservable
                .flatMap{ onQuestionAnswered_save(answer, it) }
                .doOnNext{ onQuestionAnswered_swipe(isSwiped, answer, it) }
                .flatMap{ onQuestionAnswered_create(createdUpdatedNotes, answer, it) }
                .flatMap{ onQuestionAnswered_createActions(createdUpdatedActions, answer, it) }
                .flatMap{ onQuestionAnswered_createParty(createUpdatedPartyObserved, answer, it) }
                .doOnNext{ updateSyncAnswer(answer) }
                .subscribe()
    }

    /**
     * Changes the notes in place and returns the same objects, so callers holding them also see
     * isDeleted, answerId and dirtyAt.
     */
    private fun deleteAll(list: List<Note>, answer: Answer): List<Note> {
        return list.map {
            it.isDeleted = true
            it.answerId = answer._id
            it.dirtyAt = System.currentTimeMillis()
            return@map it
        }
    }

    /**
     * Soft-deletes corrective actions by marking them deleted and dirty instead of removing rows.
     * On success it empties the caller's list. The incoming put result is only what the chain
     * passes on.
     */
    private fun onQuestionAnswered_deleteActions(list: MutableList<CorrectiveAction>, answer: Answer, it: PutResults<*>): Observable<PutResults<CorrectiveAction>> {
        return dbMetadata
                .putListAsObservable(
                        list.map {
                            it.isDeleted = true
                            it.answerId = answer._id
                            it.dirtyAt = System.currentTimeMillis()
                            return@map it
                        })
                .onError { it.printStackTrace() }
                .doOnNext {
                    list.clear()
                }
    }

    /**
     * Does for observed-party answers what onQuestionAnswered_deleteActions does for corrective
     * actions: marks them deleted and dirty, then empties the list after the write.
     */
    private fun onQuestionAnswered_deletePartyObserved(
        list: MutableList<PartyObservedAnswer>,
        answer: Answer,
        it: PutResults<*>
    ): Observable<PutResults<PartyObservedAnswer>> {
        return dbMetadata
            .putListAsObservable(
                list.map {
                    it.isDeleted = true
                    it.answerId = answer._id
                    it.dirtyAt = System.currentTimeMillis()
                    return@map it
                })
            .onError { it.printStackTrace() }
            .doOnNext {
                list.clear()
            }
    }

    /**
     * An issue can only be looked up by the answer's external id; an answer without one passes
     * null on.
     */
    private fun onQuestionAnswered_issue(answer: Answer, it: PutResults<*>): Observable<out Issue?> {
        return when(answer.id) {
            null -> Observable.just(null)
            else -> db.getOneAsObservable(Issue::class.`java`, IssueTable.answerQuery(answer.id!!))
        }
    }

    /**
     * Clears resolvedAt while the answer is FOLLOW_UP_REQUIRED, PENDING_APPROVE or PENDING_REVIEW.
     * For any other answer it keeps the existing resolvedAt, or stamps the current time when there
     * is none, and saves the issue. With no issue nothing is written and null is passed on.
     */
    private fun onQuestionAnswered_issueSave(answer: Answer, issue: Issue?): Observable<*> {
        if (issue != null) {
            var date: ISO8601Date? = null
            if (answer.answer != AnswerValue.FOLLOW_UP_REQUIRED
                    && answer.answer != AnswerValue.PENDING_APPROVE
                    && answer.answer != AnswerValue.PENDING_REVIEW) {
                date = issue.resolvedAt
                if (date == null) {
                    date = ISO8601Date(Date())
                }
            }
            issue.resolvedAt = date
            return dbMetadata.putAsObservable(issue)
        } else {
            return Observable.just(null)
        }
    }

    /**
     * Stamps the answer as dirty and records the current location: latitude, longitude, age and
     * accuracy. Without a location fix these fields become null. The severity is then normalised
     * and the answer saved.
     */
    private fun onQuestionAnswered_save(answer: Answer, it: Any?): Observable<PutResult> {
        val currentLocation = locationService.currentLocation.value
        answer.dirtyAt = System.currentTimeMillis()
        answer.lat = currentLocation?.latitude
        answer.lng = currentLocation?.longitude
        answer.locationAge = currentLocation?.age()
        answer.locationRadius = currentLocation?.accuracy?.toDouble()

        validateAnswer(answer)
        Log.d("CUSTOM-TRACE", "putting in DB: $answer")
        return dbMetadata.putAsObservable(answer)
    }

    /**
     * Runs after the save, so a new answer has its _id by the time its id is recorded as swiped.
     */
    private fun onQuestionAnswered_swipe(isSwiped: Boolean, answer: Answer, it: PutResult) {
        if (isSwiped) {
            QuestionSwipePrefsUtil().addId(sharedPrefs, answer._id!!)
        }
    }

    /**
     * New notes are marked visible and tied to the answer's local id, which the earlier save step
     * has set.
     */
    private fun onQuestionAnswered_create(list: List<Note>, answer: Answer, it: PutResult): Observable<PutResults<Note>> {
        return dbMetadata
                .putListAsObservable(list.map {
                    it.isVisible = true
                    it.answerId = answer._id
                    it.dirtyAt = System.currentTimeMillis()
                    return@map it
                })
                .onError { it.printStackTrace() }
    }

    /**
     * Same as onQuestionAnswered_create, for corrective actions.
     */
    private fun onQuestionAnswered_createActions(list: List<CorrectiveAction>, answer: Answer, it: PutResults<*>): Observable<PutResults<CorrectiveAction>> {
        return dbMetadata
                .putListAsObservable(list.map {
                    it.isVisible = true
                    it.answerId = answer._id
                    it.dirtyAt = System.currentTimeMillis()
                    return@map it
                })
                .onError { it.printStackTrace() }
    }

    /**
     * Same as onQuestionAnswered_create, for observed-party answers.
     */
    private fun onQuestionAnswered_createParty(
        list: List<PartyObservedAnswer>,
        answer: Answer,
        it: PutResults<*>
    ): Observable<PutResults<PartyObservedAnswer>> {
        return dbMetadata
            .putListAsObservable(list.map {
                it.isVisible = true
                it.answerId = answer._id
                it.dirtyAt = System.currentTimeMillis()
                return@map it
            })
            .onError { it.printStackTrace() }
    }

    /**
     * Any severity outside 1..3 becomes 1. For example, 0 and 4 both become 1, while 2 stays.
     */
    private fun validateAnswer(answer: Answer) {
        if (answer
                        .severity !in 1..3) {
            answer
                    .severity = 1
        }
    }

    /**
     * Only changes memory; the value is stored on the next save of that question.
     */
    fun onAssignToPicked(email: String, position: Int) {
        questions[position].assignedTo = email
    }

    /**
     * An image needs its owner's local id, so an answer not yet stored is first written with the
     * current location and dirtyAt cleared. A severity of 0 is normalised and saved again. The
     * image is then added, the answer marked for sync, and imageUpdates re-runs the image query.
     */
    fun onImageAdded(filename: String, position: Int) {
        ensureObservation()

        val currentLocation = locationService.currentLocation.value
        val answer = questions[position].answer
        questions[position].modified = true

        if (answer._id == null) {
            answer.dirtyAt = null
            answer.lat = currentLocation?.latitude
            answer.lng = currentLocation?.longitude
            answer.locationAge = currentLocation?.age()
            answer.locationRadius = currentLocation?.accuracy?.toDouble()
            dbMetadata.putBlocking(answer)
        }

        if (answer.severity == 0) {
            validateAnswer(answer)
            dbMetadata.putBlocking(answer)
        }

        ImageAddUseCase(
                dbMetadata,
                syncManager.accountManager,
                locationService.currentLocation.value,
                filename,
                answer._id!!,
                ImageOwnerType.ANSWER,
                true
        ).run()

        updateSyncAnswer(answer)
        imageUpdates.onNext(Unit)
    }

    /**
     * Stores a signature owned by this observation with the current time and the signer's name.
     * The stored observation must already have a local id, or the !! throws.
     */
    fun onSignatureAdded(filename: String, name: String) {
        ensureObservation()

        val currentLocation = locationService.currentLocation.value
        val signature = Signature(null, null, System.currentTimeMillis(), name, observation._id!!, SignatureOwnerType.OBSERVATION, null)

        SignatureAddUseCase(signature, dbMetadata, syncManager.accountManager, currentLocation, filename).run()

        signatureUpdates.onNext(Unit)
        updateSyncObservation()
    }

    /**
     * Removes the signature at the given index of the current list and marks the observation dirty
     * so the removal syncs. An index past the end does nothing.
     */
    fun onSignatureRemoved(position: Int) {
        if (position >= signatures.value.size) {
            return
        }

        val image = signatures.value[position]
        SignatureRemoveUseCase(image, dbMetadata).run()
        dbMetadata.putBlocking(observation.apply { dirtyAt = System.currentTimeMillis() })
        updateSyncObservation()
    }

    fun onSearchChanged(filter: String?) {
        filterQuestions(filter)
    }

    /**
     * Matching is a case-insensitive substring test on the question name. For example, "fire"
     * keeps "Fire exits clear". While a filter is active the observation notes are hidden. An
     * empty or null filter restores every question.
     */
    private fun filterQuestions(filter: String?) {
        questions.clear()
        if (!filter.isNullOrEmpty()) {
            showObservationNotes.value = false
            unfilteredQuestions.forEach{
                if (it.question.name.contains(filter.toString(), true)) {
                    questions.add(it)
                }
            }
        } else {
            showObservationNotes.value = true
            questions.addAll(unfilteredQuestions)
        }
        questionsVariable.value = questions
    }

    /**
     * Builds the share email and emits it as an intent. It requires a signed-in user; without one
     * the !! throws.
     */
    fun sendObservationEmail() {
        ensureObservation()
        val user = syncManager.accountManager.user
        val userName = user!!.emailUserName
        val observationSingle = config.observationsSingle

        val subject = "Here's an $observationSingle by $userName from ${project.name}: ${category.name}"
        val body = "Here's a link to the $observationSingle: ${shareManager.shareURL(observation)}\n\n" +
                "Come back to this link at anytime to see the most current information on this $observationSingle. " +
                "\n\n$userName"

        intents.onNext(emailIntentMessage(subject, body))
    }

    /**
     * Only an observation that the use case reports as newly ensured is marked for sync here.
     */
    private fun ensureObservation() {
        val ensured = EnsureObservationUseCase(
                dbMetadata,
                locationService,
                syncManager.accountManager,
                observation,
                unfilteredQuestions
        ).run()
        if (ensured) {
            updateSyncObservation()
        }
    }

    /**
     * Temporary observations are never handed to syncHelper.
     */
    private fun updateSyncObservation() {
        if (!observation.temporary) {
            syncHelper.updateRootObject(observation)
        }
    }

    fun updateSyncAnswer(answer: Answer) {
        syncHelper.updateRootObject(answer)
    }

    /**
     * Checks whether any answer has an unsynchronised flag of a user other than the current one
     */
    private fun checkUnSynchronizedAnswers(){
        // check if other users have any unsynchronized answers
        var isOtherUserUnsynchronized = false

        unfilteredQuestions.forEach {
                if(checkUnSynchronizedAnswer(it.answer)){
                    isOtherUserUnsynchronized = true
                }
            }

        hasUnSynchronizedAnswer.value = isOtherUserUnsynchronized
    }

    /**
     * Returns true if a user other than the current one has an unsynchronised flag on the answer
     */
    private fun checkUnSynchronizedAnswer(answer: Answer) : Boolean{
        if (answer.synchFlags.isNotEmpty()) {
            val potentialUser =
                answer.synchFlags.filter{it.userId != userId} // find user flags which are not current user
            if(potentialUser.any { it.synchronised == false } ){ // there are some unsynchronised.
                return true
            }
        }
        return false
    }

    /**
     * Tracks whether this observation is synchronized
     */
    private fun checkObservationSyncStatus(){
        syncHelper
            .getRootSyncGraph()
            .onBackpressureDrop()
            .takeUntil(instanceDestroyedSubject)
            .subscribeOn(Schedulers.io())
            .map {
                val synchronization =
                    it
                        .firstOrNull {
                            it.type == SynchronizationType.OBSERVATION
                                && ((observation._id != null && it.localId == observation._id)
                                || (observation.id != null && it.externalId == observation.id))
                        }
                synchronization?.isSynchronized != false
            }
            .bindTo(observationSynchStatus)
    }

    /**
     * Saves the expanded question and the observation notes.
     */
    fun onDetach(cleanDestroyForAnswerId: Long) {
        /**
         * Nothing is saved while the given answer is still on this screen
         */
        if(screenHasAnswerWithLocalId(cleanDestroyForAnswerId)){
            return
        }

        if (expandedPosition.value >= 0) {
            onQuestionAnswered(expandedPosition.value)
        }
        onObservationAnswered()
    }
    private fun screenHasAnswerWithLocalId(answerLocalId: Long) : Boolean{
        if(answerLocalId != -1L){
            return questions.indexOfFirst{ it.answer._id == answerLocalId} != -1
        }

        return false
    }




    /**
     * Re-triggers the answer stream when a question is open on reattach.
     */
    fun onAttach() {
        Log.d("ObservationViewModel", "onAttach with value: ${expandedPosition.value}")
        if (expandedPosition.value >= 0) {
            answerUpdates.onNext(Unit)
        }
    }

    /**
     * Returns -2 for a temporary observation with no stored answers. Returns 11 or 12 when any
     * stored answer has dirtyAt set: 11 if the observation has no external id, 12 if it has one.
     * Returns -1 otherwise.
     */
    fun getCurrentObservationStatusBeforeEmailing(): Int {
        val originObservation = observation.copy()

        db
                .getListBlocking(Answer::class.`java`, AnswerTable.observationQuery(originObservation._id, originObservation.id))
                .let { answers ->
                    if (originObservation.temporary && answers.isEmpty()) {
                        // nothing has changed on this unsaved observation
                        return -2
                    } else {
                        // there's unsaved data
                        answers.firstOrNull { it.dirtyAt != null }?.apply { return if (originObservation.id == null) 11 else 12 }
                    }
                }
        // no edit
        return -1
    }

    /**
     * Adds another empty answer set for a question. The new set id is one above the highest
     * existing one; sets 0 and 1 give 2. The copy is placed right after the last existing set of
     * that question, then the list is re-filtered and the new answer saved. Nothing happens
     * without a stored observation or an existing question.
     */
    fun copyQuestion(questionId: Long) {
        val samePastQuestions = unfilteredQuestions.filter { it.answer.externalQuestionId == questionId }
        if (samePastQuestions.isEmpty()) {
            return
        }

        // Computed but not read afterwards.
        val hasNaAnswer = samePastQuestions.any { it.answer.answer == AnswerValue.NA }

        if (observation._id != null) {
            Log.d("ObservationViewModel", "there are ${samePastQuestions.size} same questions")
            val emptyAnswer = QueryQuestionAnswerUseCase.generateEmptyAnswer(
                observation._id!!,
                questionId,
                locationService,
                syncManager.accountManager
            )
            val setId = samePastQuestions.map { it.answer.setId }.maxOrNull()!! + 1L
            emptyAnswer.setId = setId
            Log.d("ObservationViewModel", "copyQuestion setId: $setId")
            Log.d("ObservationViewModel", "copyQuestion emptyAnswer: $emptyAnswer")

            val newQuestion = QuestionAnswer(
                syncManager.accountManager.user!!, samePastQuestions[0].question, emptyAnswer,
                emptyList(), emptyList(), emptyList()
            )

            val lastQuestionIndex = unfilteredQuestions.indexOfLast { it.answer.externalQuestionId == questionId }
            Log.d("ObservationViewModel", "copyQuestion index of last original or copy source: $lastQuestionIndex")
            unfilteredQuestions.add(lastQuestionIndex + 1, newQuestion)
            Log.d("ObservationViewModel", "copyQuestion add new emptyQuestionAnswer: $newQuestion")
            filterQuestions(search.value)
            onQuestionAnswered(questions.indexOf(newQuestion))
            ensureObservation()
        }
    }

    fun getAllowQuestionCopy(): Boolean {
        return syncManager.accountManager.userFlagManager.allowQuestionCopy
    }

    fun saveAllowQuestionCopy() {
        syncManager.accountManager.userFlagManager.allowQuestionCopy = true
    }

    /**
     * Creates the note through the use case and appends it to the list shown.
     */
    fun addObservationNote() {
        val newObservationNote = ObservationNoteCreateUseCase(syncManager.accountManager.user, observation, true).run()
        observationNotes.value += newObservationNote
        updateSyncObservation()
    }

    /**
     * The note is queued for deletion and removed from the list shown. The database is only
     * changed in onObservationAnswered. An index outside the list throws.
     */
    fun removeObservationNote(position: Int) {
        deletedObservationNotes += observationNotes.value[position]
        observationNotes.value = observationNotes.value.filterIndexed{ index, _ -> index != position }
        updateSyncObservation()
    }

    /**
     * Mirrors onQuestionAnswered for observation notes. Notes whose text was cleared and that are
     * stored are soft-deleted, and notes whose text differs from the stored rows are written. When
     * nothing changed it returns without ensuring the observation or scheduling writes.
     */
    private fun onObservationAnswered() {
        Log.d("ObservationViewModel", "ObservationViewModel onObservationAnswered")
        var currentObservationNotes = observationNotes.value
        deletedObservationNotes.addAll(currentObservationNotes.filter { it.text.isEmpty() && it._id != null })
        val deleteNotes = ArrayList(deletedObservationNotes.filter { it._id != null })
        val createNotes = currentObservationNotes.filter { it.text.isNotEmpty() }
        val previousNotes = db.getListBlocking(
            ObservationNote::class.`java`,
            ObservationNoteTable.answerQuery(observation._id, observation.id)
        )
        val updateNotes = createNotes.filter { previousNotes.indexOf(it) == -1 }
        if (deleteNotes.isEmpty() && updateNotes.isEmpty()) return
        ensureObservation()
        Log.e("Taylor", "check and update")
        var dbObservable: Observable<Any?> = Observable
            .just<Any?>(true)
            .subscribeOn(Schedulers.io())
        if (observation._id != null) {
            dbObservable = dbObservable
                .flatMap<Any?> {
                    dbMetadata
                        .putListAsObservable(this.deleteNotes(deleteNotes))
                        .onError { it.printStackTrace() }
                        .doOnNext { deleteNotes.clear() }
                }
        }
        dbObservable
            .flatMap {
                dbMetadata
                    .putListAsObservable(this.createNotes(updateNotes))
                    .onError { it.printStackTrace() }
            }
            .doOnNext{ updateSyncObservation() }
            .subscribe()
    }

    /**
     * Marks the notes deleted and dirty, tied to the observation's local id, and returns the same
     * objects.
     */
    private fun deleteNotes(list: ArrayList<ObservationNote>): List<ObservationNote> {
        return list.map {
            it.isDeleted = true
            it.answerId = observation._id
            it.dirtyAt = System.currentTimeMillis()
            it
        }
    }

    /**
     * Marks the notes visible and dirty, tied to the observation's local id.
     */
    private fun createNotes(list: List<ObservationNote>): List<ObservationNote> {
        return list.map {
            it.isVisible = true
            it.answerId = observation._id
            it.dirtyAt = System.currentTimeMillis()
            return@map it
        }
    }

    /**
     * textValue not null, not empty
     */
    fun savePartyObservedSuggestion(textValue: String?){
        // Adds the name to the local set, writes the set with apply (an asynchronous write) and
        // appends it to the autofill list if it is missing. Null or empty text is ignored.
        if (textValue != null && textValue.isNotEmpty()) {
            partyObservedTextLocalSet += textValue
            sharedPrefs.edit().putStringSet(KEY_PARTY_SET, partyObservedTextLocalSet).apply()

            if(!expandedPositionPartyObserved.value.contains(textValue)){
                val currentAutofillList: MutableList<String> = ArrayList()
                currentAutofillList.addAll(expandedPositionPartyObserved.value)
                currentAutofillList.add(textValue)
                expandedPositionPartyObserved.value = currentAutofillList
            }
        }

    }

    /**
     * Removes a non-empty value from the local party observed suggestions
     */
    fun removePartyObservedSuggestion(textValue: String?){
        if (textValue != null && textValue.isNotEmpty()) {
            // The set field is read-only, so a mutable copy is made, the name removed and the copy
            // stored back.
            partyObservedTextLocalSet = partyObservedTextLocalSet.toMutableSet().apply { remove(textValue) }.toSet()
            sharedPrefs.edit().putStringSet(KEY_PARTY_SET, partyObservedTextLocalSet).apply()
            if(expandedPositionPartyObserved.value.contains(textValue)){
                val currentAutofillList: MutableList<String> = ArrayList()
                currentAutofillList.addAll(expandedPositionPartyObserved.value)
                currentAutofillList.remove(textValue)
                expandedPositionPartyObserved.value = currentAutofillList
            }
        }
    }

    /**
     * Removes the value from the local suggestions when only the current answer uses it
     * and the local suggestions contain it.
     *
     * @return True, when deleted;   False, Not able to delete
     */
    fun completelyRemovePartyObservedWithText(
        textValue: String,
        currentAnswerId: Long?
    ): Boolean {
        // Both checks must pass. For example, a name used by another answer, or one that exists
        // only remotely, stays.
        if (
            isOnlyOneAnswerHasPartyObservedTextValue(textValue, currentAnswerId) // one answer
                &&
            isPartyObservedLocalContainsValue(textValue) // If local contains
        ){
            removePartyObservedSuggestion(textValue)
            return true
        }
        return false
    }

    /**
     * True when no stored observed-party answer with non-empty text uses the name. It is also true
     * when exactly one does, belonging to the given answer and with client equal to the current
     * user id.
     */
    fun isOnlyOneAnswerHasPartyObservedTextValue(textValue: String, currentAnswerId: Long?): Boolean {
        return db
            .getListBlocking(
                PartyObservedAnswer::class.java,
                PartyObservedAnswerTable.partyObservedTextQuery(textValue)
            )
            .filter { it.text.isNotEmpty() }
            .let {
                it.isEmpty() || (
                    // a single answer that is the current one and belongs to the current user
                    it.size == 1 &&
                    it[0].answerId == currentAnswerId &&
                    it[0].client == accountManager.user?.id
                    )
            }
    }

    /**
     * Compares exactly, with case counting, against the latest remote names.
     */
    fun isPartyObservedRemoteContainsValue(textValue: String): Boolean {
        return partyObservedTextRemoteList.value.any{ it == textValue }
    }

    fun isPartyObservedLocalContainsValue(textValue: String): Boolean {
        return partyObservedTextLocalSet.contains(textValue)
    }
}
