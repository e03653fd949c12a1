package com.elrilix.whitelabel.viewmodel

import android.content.ContentResolver
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.util.Log
import android.util.Patterns
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.db.AnswerTable
import com.elrilix.whitelabel.db.DbMetadataHelper
import com.elrilix.whitelabel.db.ExternalUserTable
import com.elrilix.whitelabel.domain.assign.LinkAssigneeToAnswerUseCase
import com.elrilix.whitelabel.domain.assign_external.AddAssignExternalUserUseCase
import com.elrilix.whitelabel.domain.assign_external.RemoveAssignExternalUserUseCase
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.getListAsObservable
import com.elrilix.whitelabel.extensions.getOneAsObservable
import com.elrilix.whitelabel.extensions.observableFromBlock
import com.elrilix.whitelabel.extensions.stringOrNull
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.AnswerValue
import com.elrilix.whitelabel.model.ExternalUser
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.syncmanager.ActiveScreen
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.CombinePair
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

/**
 * Assigns external contacts (ExternalUser rows) to one answer. Candidates are the stored external
 * users plus the device's contacts once READ_CONTACTS is granted; a typed email nobody has can be
 * added as a new contact. Like AssignInternalViewModel, picks are kept in pending lists and written
 * (ExternalUser + ExAssignee2Answer rows, answer status) only by updateAnswer.
 */
class AssignExternalViewModel(bundle: JvmBundle) : ViewModel(bundle) {
    companion object {
        const val KEY_TAG = "AssignExternalVM"

        const val KEY_ANSWER_ID = "AssignExternalViewModel.answerId"
        const val KEY_QUESTION_ID = "AssignExternalViewModel.questionId"
        const val KEY_OBSERVATION_ID = "AssignExternalViewModel.observationId"
        const val KEY_SET_ID = "AssignExternalViewModel.setId"

        /**
         * All four ids are read back with long_ by findAssignedUsers and updateAnswer to query the
         * answer again, so every one must be put here.
         */
        fun create(answer: Answer): AssignExternalViewModel = AssignExternalViewModel(JvmBundle()
            .put(KEY_ANSWER_ID, answer._id)
            .put(KEY_OBSERVATION_ID, answer.observationId)
            .put(KEY_QUESTION_ID, answer.externalQuestionId)
            .put(KEY_SET_ID, answer.setId))

        /**
         * Same user when a server id or a local id matches; users stored nowhere yet (device
         * contacts, new contacts) are told apart by email.
         */
        private fun isSameUser(a: ExternalUser, b: ExternalUser): Boolean =
            (a.id != null && a.id == b.id) || (a._id != null && a._id == b._id) ||
                    (a.id == null && a._id == null && b.id == null && b._id == null && a.email.equals(b.email, true))
    }

    @Inject lateinit var syncManager: SyncManager
    @Inject lateinit var db: StorIOSQLite
    @Inject lateinit var dbMetadata: DbMetadataHelper
    @Inject lateinit var contentResolver: ContentResolver

    private val storedExternalUsers = Variable<List<ExternalUser>>(listOf())
    private val deviceContacts = Variable<List<ExternalUser>>(listOf())
    val assignedUsers = Variable<List<ExternalUser>>(listOf())
    val dataSuggested = Variable<List<ExternalUser>>(listOf())
    /**
     * This is the raw typed text. It is trimmed at each place it is used, never when stored.
     */
    val usersSearch = Variable("")
    val hasErrorEmail = Variable(false)
    val hasUniqueEmail = Variable(false)
    /**
     * Set by the first answer that findAssignedUsers receives. Until then updateAnswer leaves the
     * pending lists unwritten.
     */
    lateinit var answer: Answer
    /**
     * Pending changes since the last write. Only finalAddUsers and finalDeleteUsers write them to
     * the database, and they clear the lists afterwards.
     */
    private var addExternalUsers = listOf<ExternalUser>()
    private var deleteExternalUsers = listOf<ExternalUser>()

    override val title: String
        get() = "External User Assignment"

    init {
        // Must run before the subscriptions below, which read db at once.
        DaggerService.appComponent.inject(this)

        // Any change to the search text, the stored users or the device contacts re-runs the
        // filter. Device contacts whose email a stored user already has are left out.
        Observable.combineLatest(
            usersSearch.asObservable(),
            storedExternalUsers.asObservable(),
            deviceContacts.asObservable(),
            CombineTakeFirst3()
        ).onBackpressureDrop()
            .onError { it.printStackTrace() }
            .takeUntil(instanceDestroyedSubject)
            .map { search ->
                (storedExternalUsers.value + deviceContacts.value.filter { contact ->
                    storedExternalUsers.value.none { it.email.equals(contact.email, true) }
                }).filter { user -> matchesSearch(user, search.trim()) }
            }
            .map { it.sortedBy { user -> user.email.toLowerCase() } }
            .bindTo(dataSuggested)

        // A format error is reported only when nothing matches the text; the add button is
        // offered for a well-formed email that no known or assigned user has.
        Observable.combineLatest(usersSearch.asObservable(), dataSuggested.asObservable(), CombinePair())
            .onBackpressureDrop()
            .takeUntil(instanceDestroyedSubject)
            .subscribe {
                val email = it.first.trim()
                val isEmail = Patterns.EMAIL_ADDRESS.matcher(email).matches()
                // For example, "bob@" with no matches sets the error, and "bo" matching a stored
                // user does not. Empty text never sets it.
                hasErrorEmail.value = email.isNotEmpty() && it.second.isEmpty() && !isEmail
                // Assigned users are included, so a new contact still pending blocks a second add
                // of the same email. The check ignores case.
                hasUniqueEmail.value = isEmail &&
                        (storedExternalUsers.value + deviceContacts.value + assignedUsers.value).none { user -> user.email.equals(email, true) }
            }

        db.getListAsObservable(ExternalUser::class.java, ExternalUserTable.ALL_USERS)
            .onBackpressureDrop()
            .map { it.filter { user: ExternalUser -> !user.isDeleted } }
            .takeUntil(instanceDestroyedSubject)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ users ->
                // The assigned list is read once, from the first load of the users.
                if (!this::answer.isInitialized) findAssignedUsers(users)
                storedExternalUsers.value = users
            }, UsersLoadErrorHandler)
    }

    /**
     * An empty search matches every user, because every string contains the empty string. Null
     * names or company never match.
     */
    private fun matchesSearch(user: ExternalUser, search: String): Boolean =
        user.email.contains(search, true) ||
                user.firstName?.contains(search, true) == true ||
                user.lastName?.contains(search, true) == true ||
                user.company?.contains(search, true) == true

    /**
     * Assigned users are looked up only in the snapshot passed in. A link to a user missing from
     * it is not shown.
     */
    private fun findAssignedUsers(externalUsers: List<ExternalUser>) {
        db.getOneAsObservable(Answer::class.java, AnswerTable.query(
            bundle.long_(KEY_ANSWER_ID),
            bundle.long_(KEY_QUESTION_ID),
            bundle.long_(KEY_OBSERVATION_ID),
            bundle.long_(KEY_SET_ID)
        ))
            .onBackpressureDrop()
            .onError { it.printStackTrace() }
            .filterNotNull()
            .map {
                // From here on, this::answer is initialized. Later user loads then skip this
                // lookup, and updateAnswer writes the pending lists.
                answer = it

                Log.d(KEY_TAG, "received answer: $it")

                LinkAssigneeToAnswerUseCase(db, it).run()

                // A link whose user is not stored (or is deleted) is dropped.
                it.externalAssignes
                    .filter { !it.isDeleted }
                    .mapNotNull { assignee ->
                        externalUsers.firstOrNull { user ->
                            (user.id != null && user.id == assignee.userId) || (user._id != null && user._id == assignee.localUserId)
                        }
                    }
                    .sortedBy { user -> user.email.toLowerCase() }
            }
            .bindTo(assignedUsers)
    }

    private fun addAssignedUser(user: ExternalUser) {
        Log.d(KEY_TAG, "addAssignedUser user: $user")

        // Pending adds and deletes cancel each other out; the database is untouched until
        // updateAnswer.
        assignedUsers.value = (assignedUsers.value + user).sortedBy { it.email.toLowerCase() }
        // There is no duplicate check here. onToggleAssignedUser checks assignedUsers first, but
        // addNewContact does not.
        addExternalUsers += user
        deleteExternalUsers = deleteExternalUsers.filterNot { isSameUser(it, user) }
    }

    fun deleteAssignedUser(user: ExternalUser) {
        // Removes every entry that isSameUser matches, not only the first.
        assignedUsers.value = assignedUsers.value.filterNot { isSameUser(it, user) }
        Log.d(KEY_TAG, "deleteAssignedUser: ${assignedUsers.value.size}")

        // A user picked in this session only is simply forgotten; a stored link is soft-deleted
        // by updateAnswer.
        if (addExternalUsers.any { isSameUser(it, user) }) {
            addExternalUsers = addExternalUsers.filterNot { isSameUser(it, user) }
        } else {
            deleteExternalUsers += user
        }
    }

    fun onToggleAssignedUser(user: ExternalUser) {
        if (assignedUsers.value.any { isSameUser(it, user) }) {
            deleteAssignedUser(user)
        } else {
            addAssignedUser(user)
        }
    }

    /**
     * Assigns the typed email as a new contact owned by the signed-in user; sync fills in the rest.
     */
    fun addNewContact() {
        val email = usersSearch.value.trim()
        // Blank text adds nothing.
        if (email.isEmpty()) return
        // The !! throws NullPointerException when no user is signed in.
        addAssignedUser(ExternalUser(email, syncManager.accountManager.user!!.id))
    }

    /**
     * Reads the device's contacts that have an email, one candidate per address, with name,
     * company and phone from the contact's other data rows.
     */
    fun onContactsPermissionGranted() {
        // Both contacts queries run on the io scheduler. Only the assignment to deviceContacts
        // runs on the main thread.
        observableFromBlock<List<ContactItem>> { it.onNext(queryDeviceContacts()) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .takeUntil(instanceDestroyedSubject)
            .subscribe({ contacts ->
                val ownerId = syncManager.accountManager.user?.id ?: -1L
                deviceContacts.value = contacts
                    .distinctBy { it.email.toLowerCase() }
                    .map { ExternalUser(it.firstName ?: it.name, it.lastName, it.email, it.company, it.phone, ownerId) }
            }, UsersLoadErrorHandler)
    }

    private fun queryDeviceContacts(): List<ContactItem> {
        val emails = mutableListOf<Pair<Long, ContactItem>>()
        contentResolver.query(Email.CONTENT_URI, arrayOf(Email.CONTACT_ID, Email.DISPLAY_NAME, Email.ADDRESS), null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                val name = cursor.stringOrNull(Email.DISPLAY_NAME)
                val email = cursor.stringOrNull(Email.ADDRESS)
                if (name != null && email != null) {
                    // A contact with two addresses gives two entries with the same contact id.
                    emails += cursor.getLong(cursor.getColumnIndexOrThrow(Email.CONTACT_ID)) to ContactItem(name, email)
                }
            }
        }
        // With no emails, the second query is skipped.
        if (emails.isEmpty()) return listOf()

        val details = mutableMapOf<Long, ContactItem>()
        // GIVEN_NAME and FAMILY_NAME are the DATA2 and DATA3 columns, and COMPANY and NUMBER are
        // DATA1, so this projection covers all four. Rows for every contact come back and are
        // joined by CONTACT_ID.
        contentResolver.query(Data.CONTENT_URI, arrayOf(Data.CONTACT_ID, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3),
            "${Data.MIMETYPE} IN (?, ?, ?)",
            arrayOf(StructuredName.CONTENT_ITEM_TYPE, Organization.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE), null)?.use { cursor ->
            while (cursor.moveToNext()) {
                val contactId = cursor.getLong(cursor.getColumnIndexOrThrow(Data.CONTACT_ID))
                // The empty name and email are placeholders. Only the four detail fields of this
                // item are used.
                val item = details[contactId] ?: ContactItem("", "")
                // The first row of each kind wins.
                details[contactId] = when (cursor.stringOrNull(Data.MIMETYPE)) {
                    StructuredName.CONTENT_ITEM_TYPE -> if (item.firstName != null || item.lastName != null) item
                        else item.copy(firstName = cursor.stringOrNull(StructuredName.GIVEN_NAME), lastName = cursor.stringOrNull(StructuredName.FAMILY_NAME))
                    Organization.CONTENT_ITEM_TYPE -> item.copy(company = item.company ?: cursor.stringOrNull(Organization.COMPANY))
                    else -> item.copy(phone = item.phone ?: cursor.stringOrNull(Phone.NUMBER))
                }
            }
        }

        return emails.map { (contactId, item) ->
            val detail = details[contactId]
            // A contact with no detail rows keeps its name and email, with all details null.
            item.copy(firstName = detail?.firstName, lastName = detail?.lastName, company = detail?.company, phone = detail?.phone)
        }
    }

    private fun finalAddUsers() {
        for (user in addExternalUsers) {
            // A contact not yet on the server is marked dirty so sync posts it before its link.
            if (user.id == null) {
                user.dirtyAt = System.currentTimeMillis()
            }
            // Each user is written in turn on the caller's thread, before updateAnswer returns.
            val result = AddAssignExternalUserUseCase(user, answer, db, dbMetadata).run()

            Log.d(KEY_TAG, "addAssignedUser: $result")
        }
        // Cleared so a second updateAnswer does not write the same links again.
        addExternalUsers = listOf()
    }

    private fun finalDeleteUsers() {
        for (user in deleteExternalUsers) {
            RemoveAssignExternalUserUseCase(user, answer, db, dbMetadata).run()
        }
        // Cleared for the same reason: a second updateAnswer must not remove the links again.
        deleteExternalUsers = listOf()
    }

    /**
     * Cold stream: the answer is re-queried and written when a caller subscribes. The pending adds
     * and removes are written first, synchronously. Any remaining assignee moves the answer to
     * PENDING_REVIEW; with none, only updatedAt changes.
     */
    fun updateAnswer(): Observable<Answer> {
        val observable = db.getOneAsObservable(Answer::class.java, AnswerTable.query(
            bundle.long_(KEY_ANSWER_ID),
            bundle.long_(KEY_QUESTION_ID),
            bundle.long_(KEY_OBSERVATION_ID),
            bundle.long_(KEY_SET_ID)
        ))
            .subscribeOn(Schedulers.io())
            .filterNotNull()
            .map {
                answer = it

                // Decided from the list in memory at subscription time, not from the stored links.
                if (assignedUsers.value.isNotEmpty()) {
                    answer.copy(
                        updatedAt = ISO8601Date(System.currentTimeMillis()),
                        answer = AnswerValue.PENDING_REVIEW
                    )
                } else {
                    answer.copy(updatedAt = ISO8601Date(System.currentTimeMillis()))
                }
            }
            .doOnNext {
                // Written on the io thread before the answer is delivered on the main thread.
                dbMetadata.putBlocking(it)
            }
            .observeOn(AndroidSchedulers.mainThread())

        // The link writes happen even if the returned stream is never subscribed. Before the first
        // answer load, the pending lists stay queued.
        if (this::answer.isInitialized) {
            finalAddUsers()
            finalDeleteUsers()
        }

        return observable
    }

    override fun onActivated() {
        super.onActivated()
        // Marks the observation screen as active while this screen is shown. onDeactivated clears
        // it.
        syncManager.setActiveScreen(ActiveScreen.OBSERVATION)
    }

    override fun onDeactivated() {
        super.onDeactivated()
        syncManager.clearActiveScreen()
    }
}
