/*
 * Loads the lessons not marked deleted and marks each one's synchronised flag from the lesson-type
 * entries of the root synchronization graph, then publishes the result as the unfiltered list.
 * Rows are narrowed by a description search plus optional type, category and priority selections,
 * and any selector change is signalled on additionalFilterUpdated. Dependencies are injected in
 * init before any stream is started, because every stream reads them. Lessons are deleted by
 * flagging them and writing them back rather than removing the row, and activation requests a
 * lessons fetch.
 */
package com.elrilix.whitelabel.viewmodel

import android.util.Log
import com.elrilix.whitelabel.analytics.Analytics
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.db.DbMetadataHelper
import com.elrilix.whitelabel.db.LessonTable
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.emailIntentMessage
import com.elrilix.whitelabel.extensions.getListAsObservable
import com.elrilix.whitelabel.model.Lesson
import com.elrilix.whitelabel.model.LessonCategory
import com.elrilix.whitelabel.model.LessonType
import com.elrilix.whitelabel.synchelper.SyncHelper
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.CombineNull3
import com.elrilix.whitelabel.util.CombinePair
import com.elrilix.whitelabel.util.Config
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.ShareManager
import com.elrilix.whitelabel.util.Variable
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import javax.inject.Inject
import rx.Observable
import rx.schedulers.Schedulers

class LessonListViewModel(
        bundle: JvmBundle
) : FilterableListViewModel<Lesson>(bundle) {

    companion object {

        const val KEY_TAG = "LessonListVM"

        fun create(): LessonListViewModel
                = LessonListViewModel(bundle = JvmBundle())

    }

    @Inject
    lateinit var db: StorIOSQLite

    @Inject
    lateinit var dbMetadata: DbMetadataHelper

    @Suppress("unused")
    @Inject
    lateinit var analytics: Analytics

    @Inject
    lateinit var syncHelper: SyncHelper

    @Inject
    lateinit var syncManager: SyncManager

    @Inject
    lateinit var shareManager: ShareManager

    @Inject
    lateinit var config: Config

    override var title: String = "Lessons"

    /**
     * Case-sensitive substring match on the description, so an empty filter value keeps every
     * lesson.
     */
    override val searchFilter: (lesson: Lesson, filterValue: String) -> Boolean = { lesson, filterValue ->
        lesson.description.contains(filterValue)
    }

    /**
     * A null selection puts no limit on that field; with type null, category X and priority 3,
     * lessons of any type with category X and priority 3 pass.
     */
    override val additionalFilter: (lesson: Lesson) -> Boolean = { lesson ->
        (type.value == null || lesson.type == type.value) &&
                (category.value == null || lesson.category == category.value) &&
                (priority.value == null || lesson.priority == priority.value)
    }

    val types = LessonType.values()
    val categories = LessonCategory.values()
    /**
     * Inclusive range, giving the ten choices 1 through 10.
     */
    val priorities = (1..10).toList()

    val type = Variable<LessonType?>(null)
    val category = Variable<LessonCategory?>(null)
    val priority = Variable<Int?>(null)

    private val lessonSynchronizationData = Variable<List<Synchronization>>(mutableListOf())

    private val initialUnfilteredList = Variable<List<Lesson>>(mutableListOf())

    init {
        // Must run first: config, db and the sync helpers are lateinit and are read by the next
        // lines, which would throw if they were still unset.
        DaggerService.appComponent.inject(this)
        title = config.lessonsLearnedDisplay
        getInitialLessons()
        getRootSync()
        initSynchronizationListeners()

        // Emits null on additionalFilterUpdated whenever any of the three selectors changes, until
        // the instance is destroyed.
        Observable.combineLatest(
                type.asObservable(),
                category.asObservable(),
                priority.asObservable(),
                CombineNull3()
        ).takeUntil(instanceDestroyedSubject)
                .subscribe({ _ -> additionalFilterUpdated.onNext(null) })
    }

    /**
     * combineLatest waits until both sources have emitted, then reruns whenever either changes.
     */
    private fun initSynchronizationListeners() {
        Observable.combineLatest(
                lessonSynchronizationData.asObservable(),
                initialUnfilteredList.asObservable(),
                CombinePair()
        ).subscribe { (synchronizations, lessons) ->
            if (lessons.isNotEmpty()) {
                Log.d(KEY_TAG, "not empty initial list data, we should update list")
                // A lesson with no matching sync entry counts as synchronised: a lesson with _id 5
                // and synchronised false becomes true if no entry has localId 5.
                lessons.filter { !it.synchronised }.forEach { modifiedLesson ->
                    val currentSynchronization = synchronizations.firstOrNull { it.localId == modifiedLesson._id }
                    modifiedLesson.synchronised = currentSynchronization?.isSynchronized ?: true
                }

                // Applies each sync status to the matching item in the list currently held, before
                // that list is replaced below.
                synchronizations.forEach { synchronization ->
                    unfilteredListData.value
                            .firstOrNull { it._id == synchronization.localId }
                            ?.synchronised = synchronization.isSynchronized
                }

                unfilteredListData.value = lessons
            } else {
                Log.d(KEY_TAG, "empty initial list data while init, nothing to do...")
                unfilteredListData.value = lessons
            }
        }
    }

    /**
     * Keeps only LESSON entries, and drops graph emissions that arrive while downstream cannot yet
     * accept them.
     */
    private fun getRootSync() {
        syncHelper.rootSyncGraph
                .onBackpressureDrop()
                .takeUntil(instanceDestroyedSubject)
                .subscribeOn(Schedulers.io())
                .map { list -> list.filter { it.type == SynchronizationType.LESSON } }
                .bindTo(lessonSynchronizationData)
    }

    private fun getInitialLessons() {
        db.getListAsObservable(
                Lesson::class.java,
                LessonTable.NOT_DELETED_QUERY)
                .takeUntil(instanceDestroyedSubject)
                .bindTo(initialUnfilteredList)
    }

    /**
     * Soft delete: the lesson is flagged and stamped with the current time in milliseconds,
     * written synchronously, and only then removed from the sync graph.
     */
    fun deleteLesson(lesson: Lesson) {
        Log.d(KEY_TAG, "deleteLesson")

        lesson.apply {
            isDeleted = true
            dirtyAt = System.currentTimeMillis()
        }

        dbMetadata.putBlocking(lesson)
        syncHelper.removeRootObject(lesson)
    }

    fun sendLessonEmail(lesson: Lesson) {
        // Throws if no user is signed in.
        val user = syncManager.accountManager.user!!
        val emailUserName = user.emailUserName

        intents.onNext(emailIntentMessage(
                "Here's a lesson.",
                "Lesson URL: ${shareManager.shareURL(lesson)} \n\n" +
                        emailUserName
        ))
    }

    override fun onActivated() {
        super.onActivated()
        syncManager.fetchLessons()
    }

    /**
     * True when the lesson has no sync entry or its entry is synchronised, false only when an
     * entry exists and is not synchronised.
     */
    fun lessonSynchronizationStatus(data: Lesson)
            = lessonSynchronizationData.value.firstOrNull {
        it.localId == data._id
    }.let {
        it == null || it.isSynchronized
    }
}
