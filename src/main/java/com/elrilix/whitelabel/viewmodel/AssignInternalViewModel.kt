/*
 * Backs a screen for choosing which internal users are assigned to one answer. It loads the active
 * internal users other than the signed-in account and derives the already assigned users from the
 * answer's non-deleted internal assignees. It also filters a suggestion list by search text.
 * Toggling a user edits the assigned list in memory and queues an add or a delete. The queued
 * changes are written only when updateAnswer runs, which applies adds, then deletes, and stamps
 * the answer, marking it pending review when anyone stays assigned.
 */
package com.elrilix.whitelabel.viewmodel

import android.util.Log
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.db.AnswerTable
import com.elrilix.whitelabel.db.DbMetadataHelper
import com.elrilix.whitelabel.db.InternalUserTable
import com.elrilix.whitelabel.domain.assign.LinkAssigneeToAnswerUseCase
import com.elrilix.whitelabel.domain.assign_internal.AddAssignInternalUserUseCase
import com.elrilix.whitelabel.domain.assign_internal.RemoveAssignInternalUserUseCase
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.getOneAsObservable
import com.elrilix.whitelabel.extensions.getOneListAsObservable
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.AnswerValue
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.model.InternalUser
import com.elrilix.whitelabel.syncmanager.ActiveScreen
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.CombineTakeFirst3
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.Variable
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import javax.inject.Inject
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.filterNotNull
import rx.lang.kotlin.onError
import rx.schedulers.Schedulers

class AssignInternalViewModel(bundle: JvmBundle) : ViewModel(bundle) {
    companion object {
        const val KEY_TAG = "AssignInternal"

        const val KEY_ANSWER_ID = "AssignInternalViewModel.answerId"
        const val KEY_QUESTION_ID = "AssignInternalViewModel.questionId"
        const val KEY_OBSERVATION_ID = "AssignInternalViewModel.observationId"
        const val KEY_SET_ID = "AssignInternalViewModel.setId"

        fun create(): AssignInternalViewModel = AssignInternalViewModel(JvmBundle())
        /**
         * Stores the four values that AnswerTable.query later uses to reload this answer; the
         * no-argument create leaves them unset.
         */
        fun create(answer: Answer): AssignInternalViewModel = AssignInternalViewModel(JvmBundle()
            .put(KEY_ANSWER_ID, answer._id)
            .put(KEY_OBSERVATION_ID, answer.observationId)
            .put(KEY_QUESTION_ID, answer.externalQuestionId)
            .put(KEY_SET_ID, answer.setId))
    }

    @Inject lateinit var syncManager: SyncManager
    @Inject lateinit var db: StorIOSQLite
    @Inject lateinit var dbMetadata: DbMetadataHelper

    /**
     * Active internal users except the signed-in one, fed by the database query in init; the
     * suggestion filter and the assignee matching both read from this list.
     */
    private val allInternalUsers = Variable<List<InternalUser>>(listOf())
    val assignedUsers = Variable<List<InternalUser>>(listOf())
    val dataSuggested = Variable<List<InternalUser>>(listOf())
    val usersSearch = Variable("")
    lateinit var answer: Answer
    /**
     * Queued changes applied by finalAddUsers and finalDeleteUsers; the add and delete methods
     * keep a user out of both lists at once, matching by equality.
     */
    private var addExternalUsers = listOf<InternalUser>()
    private var deleteExternalUsers = listOf<InternalUser>()

    override val title: String
        get() = "Internal User Assignment"

    init {
        DaggerService.appComponent.inject(this)

        // Re-runs whenever the search text, the user list or the assigned list changes, until the
        // instance is destroyed; CombineTakeFirst3 passes on only the search text, so the filter
        // reads the user list from the variable.
        Observable.combineLatest(
            usersSearch.asObservable(),
            allInternalUsers.asObservable(),
            assignedUsers.asObservable(),
            CombineTakeFirst3()
        ).onBackpressureDrop()
            .onError { it.printStackTrace() }
            .takeUntil(instanceDestroyedSubject)
            .map { search ->
                allInternalUsers.value.filter { user: InternalUser ->
                    user.firstName.contains(search, true) ||
                            user.lastName.contains(search, true) ||
                            user.companyName.contains(search, true)
                }
            }
            .map {
                // Case-insensitive order, e.g. "alice" sorts before "Bob".
                it.sortedBy { user: InternalUser ->
                    user.firstName.toLowerCase()
                }
            }
            .bindTo(dataSuggested)

        // Every new user list also triggers findAssignedUsers, which receives the list directly
        // because the bindTo below has not stored it yet.
        db.getOneListAsObservable(InternalUser::class.java, InternalUserTable.ALL_USERS)
            .onBackpressureDrop()
            .onError { it.printStackTrace() }
            .map {
                // The !! throws if the account has no user, so this needs a signed-in user; the
                // current user can then never be suggested or matched as an assignee.
                it.filter { user: InternalUser ->
                    user.id != syncManager.accountManager.user!!.id
                }
            }
            .map {
                // Inactive users are dropped here, so an inactive assignee also drops out of
                // assignedUsers.
                it.filter { user: InternalUser -> user.isActive }
            }
            .doOnNext { internal2Users ->
                findAssignedUsers(internal2Users)
            }
            .bindTo(allInternalUsers)
    }

    /**
     * Reloads the answer from the bundle keys and maps its non-deleted internal assignees to users
     * in the given list, copying each assignment's createdAt onto the user. Assignees with no
     * matching user are dropped by filterNotNull. Each call starts a new subscription whose result
     * replaces assignedUsers.
     */
    private fun findAssignedUsers(internalUsers: List<InternalUser>) {
        val answerId = bundle.long_(KEY_ANSWER_ID)
        val questionId = bundle.long_(KEY_QUESTION_ID)
        val observationId = bundle.long_(KEY_OBSERVATION_ID)
        val setId = bundle.long_(KEY_SET_ID)

        db.getOneAsObservable(Answer::class.java, AnswerTable.query(
            answerId,
            questionId,
            observationId,
            setId
        ))
            .onBackpressureDrop()
            .onError { it.printStackTrace() }
            .filterNotNull()
            .map {
                // Setting answer here is what lets updateAnswer apply queued changes; until the
                // first answer arrives, isInitialized stays false.
                answer = it

                Log.d(KEY_TAG, "received answer: $it")

                LinkAssigneeToAnswerUseCase(db, it).run()

                it.internalAssignes
                    .filter { !it.isDeleted }
                    .map {
                        internalUsers.firstOrNull { user: InternalUser ->
                            user.id == it.user
                        }?.copy(
                            createdAt = it.createdAt
                        )
                    }
            }
            .map {
                it.filterNotNull()
            }
            .map {
                it.sortedBy { user: InternalUser ->
                    user.firstName.toLowerCase()
                }
            }
            .bindTo(assignedUsers)
    }

    /**
     * Shows the user as assigned at once and queues the add; cancelling a queued delete means
     * toggling off and then on again leaves no net change for that user.
     */
    private fun addAssignedUser(user: InternalUser) {
        Log.d(KEY_TAG, "addAssignedUser user: $user")

        // Sorted by raw firstName, which is case-sensitive, unlike the lowercase sort in the
        // database pipelines.
        assignedUsers.value = (assignedUsers.value + user).sortedBy { it.firstName }
        addExternalUsers += user

        if (deleteExternalUsers.contains(user)) {
            deleteExternalUsers -= user
        }
    }

    /**
     * Runs AddAssignInternalUserUseCase for each queued user on the calling thread; a true result
     * appends the user to assignedUsers, and validateAnswer then stamps the answer.
     */
    private fun finalAddUsers() {
        Log.d("TEST_ANSWER","finalAddUsers: ")
        for (user in addExternalUsers) {
            val result = AddAssignInternalUserUseCase(
                user,
                answer,
                db,
                dbMetadata).run()

            Log.d(KEY_TAG, "addAssignedUser: $result")

            if (result) {
                assignedUsers.value = (assignedUsers.value + user).sortedBy { internalUser ->
                    internalUser.firstName
                }
            }
        }

        validateAnswer()
    }

    /**
     * Removes the user by id from the visible list, but queues the delete and cancels a queued add
     * by equality.
     */
    fun deleteAssignedUser(user: InternalUser) {
        assignedUsers.value = assignedUsers.value
            .filter { it.id != user.id }
            .sortedBy { assignedUser ->
                assignedUser.firstName
            }
        Log.d(KEY_TAG, "deleteAssignedUser: ${assignedUsers.value.size}")
        deleteExternalUsers += user

        if (addExternalUsers.contains(user)) {
            addExternalUsers -= user
        }
    }

    /**
     * Runs the remove use case for every queued user, ignoring its result, then stamps the answer
     * again.
     */
    private fun finalDeleteUsers() {
        Log.d("TEST_ANSWER","finalDeleteUsers:")
        for (user in deleteExternalUsers) {
            RemoveAssignInternalUserUseCase(
                user,
                answer,
                db,
                dbMetadata
            ).run()
        }

        validateAnswer()
    }

    /**
     * Writes a copy of the answer with updatedAt set to now. With at least one user assigned it
     * also sets PENDING_REVIEW, e.g. two assigned users give PENDING_REVIEW; with none, the answer
     * value is kept.
     */
    private fun validateAnswer() {
        val updatedAnswer = if (assignedUsers.value.isNotEmpty()){
             answer.copy(
                updatedAt = ISO8601Date(System.currentTimeMillis()),
                answer = AnswerValue.PENDING_REVIEW
            )
        }else{
            answer.copy(updatedAt = ISO8601Date(System.currentTimeMillis()))
        }

        Log.d(KEY_TAG, "updateAnswer: $updatedAnswer")

        dbMetadata.putBlocking(updatedAnswer)
    }

    /**
     * Applies the queued adds, then the deletes, right away, but only once answer has been loaded.
     * It returns a lazy stream: on subscription it reloads the answer on the io scheduler, stamps
     * it as validateAnswer does, saves it and delivers it on the main thread. Callers must
     * subscribe for that final write to happen.
     */
    fun updateAnswer(): Observable<Answer> {
        Log.d("TEST_ANSWER","updateAnswer: ")
        val answerId = bundle.long_(KEY_ANSWER_ID)
        val questionId = bundle.long_(KEY_QUESTION_ID)
        val observationId = bundle.long_(KEY_OBSERVATION_ID)
        val setId = bundle.long_(KEY_SET_ID)

        val observable = db.getOneAsObservable(Answer::class.java, AnswerTable.query(
            answerId,
            questionId,
            observationId,
            setId
        ))
            .subscribeOn(Schedulers.io())
            .filterNotNull()
            .map {
                answer = it

                if (assignedUsers.value.isNotEmpty()){
                    answer.copy(
                        updatedAt = ISO8601Date(System.currentTimeMillis()),
                        answer = AnswerValue.PENDING_REVIEW
                    )
                }else{
                    answer.copy(updatedAt = ISO8601Date(System.currentTimeMillis()))
                }
            }
            .doOnNext {
                dbMetadata.putBlocking(it)
            }
            .observeOn(AndroidSchedulers.mainThread())

        if (this::answer.isInitialized) {
            finalAddUsers()
            finalDeleteUsers()
        }

        return observable
    }

    /**
     * Membership is checked by id, so a copy with a different createdAt still counts as assigned.
     */
    fun onToggleAssignedUser(user: InternalUser) {
        if (assignedUsers.value.any { assignedUser: InternalUser ->
                assignedUser.id == user.id
            }) {
            deleteAssignedUser(user)
        } else {
            addAssignedUser(user)
        }
    }

    /**
     * Marks the observation screen active with the sync manager while this view model is active;
     * onDeactivated clears it.
     */
    override fun onActivated() {
        super.onActivated()
        syncManager.setActiveScreen(ActiveScreen.OBSERVATION)
    }

    override fun onDeactivated() {
        super.onDeactivated()
        syncManager.clearActiveScreen()
    }
}
