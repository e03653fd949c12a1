/*
 * Drives the screen for one toolbox talk. It loads the topic, talk and project rows from the
 * database using ids passed in a bundle. It binds live lists of images, signatures paired with
 * their images, and notes into Variables for the view. User actions such as adding or removing
 * notes, images and signatures, saving, submitting and emailing are handed to use cases. Most
 * actions then call updateSyncField, which pushes the talk to the sync helper unless the talk is
 * temporary. The companion object can insert a new talk row first and then build the view model
 * around its local id.
 */
package com.elrilix.whitelabel.viewmodel

import android.util.Log

import com.elrilix.whitelabel.analytics.Analytics
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.db.DbMetadataHelper
import com.elrilix.whitelabel.db.ImageTable
import com.elrilix.whitelabel.db.ProjectTable
import com.elrilix.whitelabel.db.SignatureTable
import com.elrilix.whitelabel.db.ToolboxNoteTable
import com.elrilix.whitelabel.db.ToolboxTalkTable
import com.elrilix.whitelabel.db.ToolboxTopicTable
import com.elrilix.whitelabel.domain.db.ImageAddUseCase
import com.elrilix.whitelabel.domain.db.ImageRemoveUseCase
import com.elrilix.whitelabel.domain.db.SignatureAddUseCase
import com.elrilix.whitelabel.domain.db.SignatureRemoveUseCase
import com.elrilix.whitelabel.domain.toolbox_talk.EnsureToolboxTalkUseCase
import com.elrilix.whitelabel.domain.toolbox_talk.MarkCreatedDeletedToolboxNoteUseCase
import com.elrilix.whitelabel.domain.toolbox_talk.SyncToolboxNotesWithDBUseCase
import com.elrilix.whitelabel.domain.toolbox_talk.UpdateToolboxTalkUseCase
import com.elrilix.whitelabel.extensions.getBlocking
import com.elrilix.whitelabel.extensions.getListAsObservable
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.extensions.getOneListAsObservable
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.emailIntentMessage
import com.elrilix.whitelabel.model.Author
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.ImageOwnerType
import com.elrilix.whitelabel.model.Project
import com.elrilix.whitelabel.model.Signature
import com.elrilix.whitelabel.model.SignatureImage
import com.elrilix.whitelabel.model.SignatureOwnerType
import com.elrilix.whitelabel.model.ToolboxNote
import com.elrilix.whitelabel.model.ToolboxTalk
import com.elrilix.whitelabel.model.ToolboxTopic
import com.elrilix.whitelabel.synchelper.SyncHelper
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.elrilix.whitelabel.syncmanager.ActiveScreen
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.util.Config
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.LocationService
import com.elrilix.whitelabel.util.ShareManager
import com.elrilix.whitelabel.util.uniqueClientKey
import com.elrilix.whitelabel.util.Variable
import com.pushtorefresh.storio.sqlite.StorIOSQLite

import javax.inject.Inject

import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.onError
import rx.schedulers.Schedulers

/**
 * The bundle must hold all three KEY_ values. Kotlin runs init blocks and property initializers in
 * the order they appear, so injection at 71 happens before the second init block reads db.
 */
class ToolboxTalkViewModel(bundle: JvmBundle) : ViewModel(bundle) {
    @Inject lateinit var accountManager: AccountManager
    @Inject lateinit var analytics: Analytics
    @Inject lateinit var config: Config
    @Inject lateinit var db: StorIOSQLite
    @Inject lateinit var dbMetadata: DbMetadataHelper
    @Inject lateinit var locationService: LocationService
    @Inject lateinit var shareManager: ShareManager
    @Inject lateinit var syncHelper: SyncHelper
    @Inject lateinit var syncManager: SyncManager

    init {
        DaggerService.getAppComponent().inject(this)
    }

    override val title get() = Config.TOOLBOX_TALKS_DISPLAY

    /**
     * Set to true only by updateSyncField for a non-temporary talk. It decides whether the
     * subscribe block in updateToolboxTalk calls updateSyncField again.
     */
    private var modified = false
    /**
     * Set to true by submitForApproval and to false by saveAndFinishLater, before the shared
     * update path runs.
     */
    var updatedToolboxTalk = false

    val notes: Variable<List<ToolboxNote>> = Variable(listOf())
    val images: Variable<List<Image>> = Variable(listOf())
    val signatures: Variable<List<SignatureImage>> = Variable(listOf())
    /**
     * Starts true. checkObservationSyncStatus sets it to false while the sync graph holds a
     * TOOLBOX_TALK node for this talk.
     */
    val talkSynchStatus: Variable<Boolean> = Variable(true)

    val externalProjectId = bundle.long(KEY_PROJECT_ID)!!
    val topic: ToolboxTopic // this is readonly

    val talk: ToolboxTalk // this is mutable
    val project: Project
    val summary: String
    val importance: String
    val consider: String
    val discussion: String

    /**
     * Every lookup is forced with !!, so construction throws if the topic, talk or project row is
     * missing. The talk is looked up by its local id and the other two by their external ids.
     */
    init {
        val externalTalkId = bundle.long(KEY_TALK_ID)!!
        topic = db.getBlocking(ToolboxTopic::class.java, ToolboxTopicTable.externalIdQuery(bundle.long(KEY_TOPIC_ID)!!))!!
        talk = db.getBlocking(ToolboxTalk::class.java, ToolboxTalkTable.idQuery(externalTalkId))!!
        project = db.getBlocking(Project::class.java, ProjectTable.externalIdQuery(externalProjectId))!!
        summary = topic.summary
        importance = topic.importance
        consider = topic.consider
        discussion = topic.discussion

        db.getListAsObservable(Image::class.java, ImageTable.ownerQueryIgnoreDeleted(ImageOwnerType.TOOLBOX_TALK, externalTalkId))
                .subscribeOn(Schedulers.io())
                .takeUntil(instanceDestroyedSubject)
                .observeOn(AndroidSchedulers.mainThread())
                .bindTo(images)

        // switchMap replaces the inner image query on each new signature list, so images for an
        // older list stop arriving. Each image is paired with the signature whose _id equals its
        // ownerId. first throws if no signature matches, and a signature with a null _id fails at
        // the !!.
        db.getListAsObservable(Signature::class.java, SignatureTable.ownerQueryIgnoreDeleted(SignatureOwnerType.TOOLBOX_TALK, externalTalkId))
                .subscribeOn(Schedulers.io())
                .takeUntil(instanceDestroyedSubject)
                .observeOn(AndroidSchedulers.mainThread())
                .switchMap { signatures ->
                    db.getListAsObservable(Image::class.java, ImageTable.ownersQueryIgnoreDeleted(ImageOwnerType.SIGNATURE, signatures.map { it._id!! }))
                            .map { it.map { SignatureImage(signatures.first { signature -> signature._id == it.ownerId }, it) } }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .bindTo(signatures)

        // Also starts the sync-status binding through checkObservationSyncStatus.
        loadNotes()
    }

    private fun loadNotes() {
        // Notes are matched by both the talk's local _id and its external id, so notes can be
        // found whether or not the talk has synced.
        db.getOneListAsObservable(ToolboxNote::class.java, ToolboxNoteTable.answerQuery(talk._id, talk.id))
                .takeUntil(instanceDestroyedSubject)
                .onError { it.printStackTrace() }
                .observeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .bindTo(notes)
        checkObservationSyncStatus()
    }

    /**
     * Each emitted snapshot of the sync graph becomes a single boolean. onBackpressureDrop
     * discards snapshots that arrive while the binding is still busy.
     */
    private fun checkObservationSyncStatus() {
        syncHelper.rootSyncGraph
                .onBackpressureDrop()
                .takeUntil(instanceDestroyedSubject)
                .subscribeOn(Schedulers.io())
                .map {
                    it.none { it.type == SynchronizationType.TOOLBOX_TALK &&
                            ((talk._id != null && it.localId == talk._id ) ||
                            (talk.id != null && it.externalId == talk.id)) }
                }
                .bindTo(talkSynchStatus)
    }

    /**
     * Works on a copy of the talk and a fresh blocking query of its notes. A temporary talk with
     * no notes gives -2. Any note with dirtyAt set gives 11 when the talk has no external id and
     * 12 otherwise. For example, talk.id = null and one note with dirtyAt = 5 gives 11. Every
     * other case returns -1.
     */
    fun getCurrentToolboxTalksStatusBeforeEmailing() : Int {
        val talk = talk.copy()
        val notes = db.getListBlocking(ToolboxNote::class.java, ToolboxNoteTable.answerQuery(talk._id, talk.id))
        if(talk.temporary && notes.isEmpty()) {
            return -2
        }

        if(null != notes.firstOrNull { it.dirtyAt != null }) {
            return if (talk.id == null) 11 else 12
        }

        return -1
    }

    fun submitForApproval() {
        updatedToolboxTalk = true
        updateToolboxTalk(true)
    }

    fun saveAndFinishLater() {
        updatedToolboxTalk = false
        updateToolboxTalk(false)
    }

    /**
     * When notes already exist, they are persisted and the talk is ensured before appending. The
     * new note is only added in memory, with null ids, empty text and the current user as author.
     * user!! throws if nobody is logged in.
     */
    fun addToolboxNote() {
        Log.d(TAG, "addToolboxNote, notes = ${notes.value}")
        if(notes.value.isNotEmpty()) {
            saveAndFinishLater()
            ensureTalk()
        }

        val author = accountManager.user!!.let { Author(it.id, it.username, it.firstName, it.lastName, it.companyName) }
        notes.value = notes.value + ToolboxNote(
                null,
                null,
                null,
                true,
                null,
                author,
                talk._id,
                talk.id,
                false,
                ISO8601Date(System.currentTimeMillis()),
                ISO8601Date(System.currentTimeMillis()),
                "")
        updateSyncField()
    }

    fun removeToolboxNote(position: Int) {
        Log.d(TAG, "removeToolboxNote at $position")
        // Flags the note in place, and a bad position throws. saveAndFinishLater then rewrites
        // notes.value, and the map step at 220 drops deleted notes from the list.
        notes.value[position].isDeleted = true
        saveAndFinishLater()
        updateSyncField()
    }

    private fun updateToolboxTalk(isSubmitForApproval: Boolean) {
        Log.d(TAG, "updateToolboxTalk")
        // notes.value is replaced by the use case's result before any filtering, so later steps
        // see that result.
        notes.value = SyncToolboxNotesWithDBUseCase(talk, notes.value, db).run()
        // Notes with empty text, such as a just-added blank note, are left out of marking and of
        // the approval update.
        val filteredNotes = notes.value.filter { it.text.length > 0 }
        filteredNotes.forEach{
            Log.d(TAG, "notes value with: ${it._id} ${it.id} ${it.text}")
        }
        // Owned content must be marked visible before the query below, so that the submitted talk
        // includes it.
        if(isSubmitForApproval) {
            makeAllContentVisible()
        }
        // A new subscription is made on every call and lives until the instance is destroyed. Each
        // non-null result runs the marking use case with the filteredNotes snapshot taken above.
        // It then drops deleted notes from notes.value and passes filteredNotes on to subscribe.
        db.getOneListAsObservable(ToolboxNote::class.java, ToolboxNoteTable.answerQuery(talk._id, talk.id))
                .onError { it.printStackTrace() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .takeUntil(instanceDestroyedSubject)
                .filter { it != null }
                .map {
                    MarkCreatedDeletedToolboxNoteUseCase(talk, filteredNotes, it!!, isSubmitForApproval, dbMetadata).run()
                    notes.value = notes.value.filter { !it.isDeleted }
                    filteredNotes

                }
                .subscribe({
                    if(modified) {
                        updateSyncField()
                    }
                    if(isSubmitForApproval) {
                        // Only the Signature records go to the update, without their images,
                        // together with the current images list.
                        val approvedSignatures = signatures.value.map { it.signature }
                        UpdateToolboxTalkUseCase(talk, it, approvedSignatures,
                                images.value, locationService, dbMetadata).run()
                    }
                })
    }

    private fun updateSyncField() {
        // Temporary talks are never pushed to the sync helper and never set modified.
        if(!talk.temporary) {
            modified = true
            syncHelper.updateRootObject(talk)
        }
    }

    /**
     * Only items whose owner or author id equals the logged-in user's id, and that are not yet
     * visible, are changed. Those become visible and get dirtyAt set to now. A null user id leaves
     * everything unchanged. Images are written here with errors printed, while notes are changed
     * only in memory.
     */
    private fun makeAllContentVisible() {
        val user = accountManager.user
        images.value = images.value.map {
            if(user?.id != null && it.user?.id == user.id && it.isVisible != true){
                it.isVisible = true
                it.dirtyAt = System.currentTimeMillis()
            }
            it
        }

        dbMetadata.putListAsObservable(images.value)
                .subscribe({ }, { it.printStackTrace() })

        notes.value = notes.value.map {
            if(user?.id != null && it.author?.id == user.id && it.isVisible != true){
                it.isVisible = true
                it.dirtyAt = System.currentTimeMillis()
            }
            it
        }
    }

    /***********************
     * Images
     ***********************/
    fun onImageAdded(filename: String) {
        // Must run before talk._id is read, because the id is forced with !! on the next line.
        ensureTalk()
        ImageAddUseCase(dbMetadata, accountManager, locationService.currentLocation.value, filename,
                talk._id!!, ImageOwnerType.TOOLBOX_TALK, true).run()
        updateSyncField()
    }

    fun onImageRemoved(image: Image) {
        ImageRemoveUseCase(image, dbMetadata).run()
        // Stamping dirtyAt and writing the talk with putBlocking makes the talk row change along
        // with the image removal.
        talk.dirtyAt = System.currentTimeMillis()
        dbMetadata.putBlocking(talk)
        updateSyncField()
    }

    /***********************
     * Signatures
     ***********************/
    fun onSignatureAdded(filename: String, name: String) {
        ensureTalk()
        // The signature starts with null ids and is owned by the talk's local _id.
        SignatureAddUseCase(Signature(null, null, System.currentTimeMillis(), name, talk._id,
                                SignatureOwnerType.TOOLBOX_TALK, null),
                dbMetadata, accountManager, locationService.currentLocation.value, filename)
                .run()
        updateSyncField()
    }

    fun onSignatureRemoved(signature: SignatureImage) {
        SignatureRemoveUseCase(signature, dbMetadata).run()
        talk.dirtyAt = System.currentTimeMillis()
        dbMetadata.putBlocking(talk)
        updateSyncField()
    }

    fun onSignatureRemoved(position: Int) {
        // Positions at or past the end are ignored. A negative position is not checked and would
        // throw.
        if(position >= signatures.value.size) {
            return
        }

        onSignatureRemoved(signatures.value[position])
    }

    /***********************
     * Email
     ***********************/
    fun sendEmail() {
        ensureTalk()
        val userName = accountManager.user!!.emailUserName
        val talkName = config.toolboxTalksSingle
        // For example, talkName "Toolbox Talk", topic "Ladders", user "user1" and project "Site A"
        // give "Toolbox Talk: Ladders by user1 from Site A".
        val subject = "$talkName: ${topic.name} by $userName from ${project.name}"
        val content = "" +
                "Here's the link to the $talkName: ${shareManager.shareURL(talk)}\n\n" +
                userName
        // The view receives the email message through the intents stream.
        intents.onNext(emailIntentMessage(subject, content))
    }

    private fun ensureTalk() {
        EnsureToolboxTalkUseCase(talk, locationService, dbMetadata).run()
    }

    /***********************
     * Lifecycle
     ***********************/
    override fun onActivated() {
        // Activation starts location updates and registers this screen with the sync manager.
        // onDeactivated undoes both steps in the reverse order.
        super.onActivated()
        locationService.start()
        syncManager.setActiveScreen(ActiveScreen.TOOLBOX_TALK)
    }

    override fun onDeactivated() {
        super.onDeactivated()
        syncManager.clearActiveScreen()
        locationService.stop()
    }

    /**
     * Stopping before starting restarts the service even if it is already running.
     */
    fun restartLocationService(){
        locationService.stop()
        locationService.start()
    }

    companion object {
        const val TAG = "ToolboxTalkViewModel"
        const val KEY_TOPIC_ID = "ToolboxTalkViewModel.topicId"
        const val KEY_TALK_ID = "ToolboxTalkViewModel.talkId"
        const val KEY_PROJECT_ID = "ToolboxTalkViewModel.projectId"

        /**
         * talkId is the talk's local _id, because init looks it up with idQuery and not
         * externalIdQuery.
         */
        fun create(externalProjectId: Long, externalTopicId: Long, talkId: Long): ToolboxTalkViewModel =
                ToolboxTalkViewModel(JvmBundle().put(KEY_PROJECT_ID, externalProjectId)
                        .put(KEY_TOPIC_ID, externalTopicId)
                        .put(KEY_TALK_ID, talkId))

        /**
         * The parameters here are ordered topic, then project, while the other overload takes
         * project first. Callers must keep them straight.
         */
        fun create(dbMetadata: DbMetadataHelper, accountManager: AccountManager,
                   externalTopicId: Long, externalProjectId: Long): ToolboxTalkViewModel {
            val talkId = createToolboxTalk(dbMetadata, accountManager, externalTopicId, externalProjectId)._id!!
            return create(externalProjectId, externalTopicId, talkId)
        }

        /**
         * All three dates share one instant: the current time plus the offset reported by
         * dbMetadata. The talk starts with null ids and a fresh client key.
         */
        private fun createToolboxTalk(dbMetadata: DbMetadataHelper, accountManager: AccountManager,
                                      topicId: Long, projectId: Long): ToolboxTalk =
                accountManager.user!!.id.let { authorId ->
                    (System.currentTimeMillis() + dbMetadata.currentOffsetFromManager).let { now ->
                        ToolboxTalk(null,
                                null,
                                null,
                                false,
                                ISO8601Date(now),
                                ISO8601Date(now),
                                ISO8601Date(now),
                                null,
                                uniqueClientKey(),
                                projectId,
                                topicId,
                                authorId,
                                false,
                                null,
                                null,
                                null,
                                null,
                                true)
                    }.also {
                        // The row is written before the talk is returned, and the caller then
                        // reads _id with !!.
                        dbMetadata.putBlocking(it)
                    }
                }
    }
}
