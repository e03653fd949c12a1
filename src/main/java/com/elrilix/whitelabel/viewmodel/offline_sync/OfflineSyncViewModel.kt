/*
 * Turns the sync helper's root graph into the rows of the sync manager screen, and opens the
 * stored record behind a selected row. After injection, `init` subscribes to the graph, keeps only
 * root-type items sorted by time, and merges them with the current `listData`, keeping rows that
 * dropped out and flagging them as synchronized. The result is bound to `listData` on the main
 * thread. `onSyncRowSelected` loads the matching entity by local id, or by external id when the
 * local id is null, and publishes it through the matching event `Variable`.
 */
package com.elrilix.whitelabel.viewmodel.offline_sync

import android.util.Log

import com.elrilix.whitelabel.analytics.Analytics
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.db.AnswerTable
import com.elrilix.whitelabel.db.LessonTable
import com.elrilix.whitelabel.db.ObservationTable
import com.elrilix.whitelabel.db.QuestionTable
import com.elrilix.whitelabel.db.ReportTable
import com.elrilix.whitelabel.db.ToolboxTalkTable
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.getBlocking
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.Lesson
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.model.Question
import com.elrilix.whitelabel.model.Report
import com.elrilix.whitelabel.model.ToolboxTalk
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.elrilix.whitelabel.synchelper.util.Roots
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.Config
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.Variable
import com.elrilix.whitelabel.viewmodel.ViewModel
import com.pushtorefresh.storio.sqlite.StorIOSQLite

import javax.inject.Inject

import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.onError
import rx.schedulers.Schedulers

class OfflineSyncViewModel(bundle: JvmBundle) : ViewModel(bundle) {

    @Inject lateinit var db: StorIOSQLite
    @Inject lateinit var analytics: Analytics
    @Inject lateinit var config: Config
    @Inject lateinit var syncManager: SyncManager

    override val title: String = "SYNC MANAGER"
    /**
     * Current rows; `findListChanges` reads its value as the previous list when merging each new
     * emission, so it also holds the previous state.
     */
    val listData = Variable<List<SyncIssueRowViewModel>>(emptyList())

    //event observers
    val openReport = Variable<Report?>(null)
    val openToolbox = Variable<ToolboxTalk?>(null)
    val openLesson = Variable<Lesson?>(null)
    val openObservation = Variable<Observation?>(null)
    val openAnswer = Variable<Answer?>(null)
    val openQuestion = Variable<Question?>(null)

    companion object {
        fun create() = OfflineSyncViewModel(JvmBundle())

        const val KEY_TAG = "OfflineSyncView"
    }

    init {
        // Must run before the subscription below, since that reads the lateinit `syncManager` and
        // would throw an uninitialized-property exception before injection.
        DaggerService.appComponent.inject(this)

        // Emissions that arrive faster than they are consumed are dropped, and the subscription
        // ends when `instanceDestroyedSubject` emits; null lists are filtered out before mapping.
        syncManager.syncHelper.rootSyncGraph
                .onBackpressureDrop()
                .takeUntil(instanceDestroyedSubject)
                .subscribeOn(Schedulers.io())
                .filter { it != null }
                .onError { it.printStackTrace() }
                .doOnNext {
                    Log.d(KEY_TAG, "live data update!!! ${it.size}")
                    for (synchronization in it) {
                        Log.d(KEY_TAG, "live data: $synchronization")
                    }
                }
                .map { input -> processInputList(input) }
                .map { findListChanges(it) }
                .onError { it.printStackTrace() }
                .observeOn(AndroidSchedulers.mainThread())
                .bindTo(listData)
    }

    /**
     * Items whose type is not in `Roots.roots` produce no row; the rest are sorted ascending by
     * time, so times 30, 10, 20 become 10, 20, 30.
     */
    private fun processInputList(input: List<Synchronization>): MutableList<SyncIssueRowViewModel> {
        val list = mutableListOf<SyncIssueRowViewModel>()
        input.forEach {
            if (it.type in Roots.roots) {
                list += SyncIssueRowViewModel(it)
            }
        }
        list.sortBy { it.time }
        return list
    }

    // Rows that dropped out of the new list are kept and flagged as synchronized
    private fun findListChanges(newList: MutableList<SyncIssueRowViewModel>): List<SyncIssueRowViewModel> {
        // Matching uses the custom equality of `SyncIssueRowViewModel`, meaning same type plus an
        // equal non-null local or external id. For example, old rows A and B with new rows B' and
        // C give removed [A], updated [B'], added [C], and the result is A, B', C. Removed rows
        // come first, so the result is not sorted by time.
        val removedList = listData.value.filter { model -> newList.none { it == model } }
        val updatedList = newList.filter { model -> listData.value.any { it == model } }
        val addedList = newList.filter { model -> listData.value.none { it == model } }
        // The removed rows stay in `listData`, so they are carried and re-flagged on every later
        // emission until a matching item comes back.
        removedList.forEach { it.syncStatus = true }
        return removedList + updatedList + addedList
    }

    /**
     * Looks up by local id when present, otherwise by external id. `externalId!!` throws if both
     * ids are null, and the trailing `!!` throws if no row matches. The other query helpers below
     * follow the same rule for their tables.
     */
    private fun queryReport(id: Long?, externalId: Long?): Report {
        return if (id != null) {
            db.getBlocking(Report::class.java, ReportTable.idQuery(id))!!
        } else {
            db.getBlocking(Report::class.java, ReportTable.externalIdQuery(externalId!!))!!
        }
    }

    private fun queryToolboxTalk(id: Long?, externalId: Long?): ToolboxTalk {
        return if (id != null) {
            db.getBlocking<ToolboxTalk>(ToolboxTalk::class.java, ToolboxTalkTable.idQuery(id))!!
        } else {
            db.getBlocking<ToolboxTalk>(ToolboxTalk::class.java, ToolboxTalkTable.externalIdQuery(externalId!!))!!
        }
    }

    private fun queryLesson(id: Long?, externalId: Long?): Lesson {
        return if (id != null) {
            db.getBlocking<Lesson>(Lesson::class.java, LessonTable.idQuery(id))!!
        } else {
            db.getBlocking<Lesson>(Lesson::class.java, LessonTable.externalIdQuery(externalId!!))!!
        }
    }

    private fun queryObservation(id: Long?, externalId: Long?): Observation {
        return if (id != null) {
            db.getBlocking(Observation::class.java, ObservationTable.idQuery(id))!!
        } else {
            db.getBlocking(Observation::class.java, ObservationTable.externalIdQuery(externalId!!))!!
        }
    }

    private fun queryAnswer(id: Long?, externalId: Long?): Answer {
        return if (id != null) {
            db.getBlocking(Answer::class.java, AnswerTable.idQuery(id))!!
        } else {
            db.getBlocking(Answer::class.java, AnswerTable.externalIdQuery(externalId!!))!!
        }
    }

    private fun queryQuestion(id: Long?, externalId: Long?): Question {
        return if (id != null) {
            db.getBlocking(Question::class.java, QuestionTable.idQuery(id))!!
        } else {
            db.getBlocking(Question::class.java, QuestionTable.externalIdQuery(externalId!!))!!
        }
    }

    /**
     * Only the REPORT, OBSERVATION, ANSWER, TOOLBOX_TALK and LESSON types open anything; any other
     * type is ignored. A missing record throws from the query helper.
     */
    fun onSyncRowSelected(data: Synchronization) {
        when (data.type) {
            SynchronizationType.REPORT -> {
                val report = queryReport(data.localId, data.externalId)
                openReport.value = report
            }
            SynchronizationType.OBSERVATION -> {
                val observation = queryObservation(data.localId, data.externalId)
                openObservation.value = observation
            }
            SynchronizationType.ANSWER -> {
                val answer = queryAnswer(data.localId, data.externalId)
                // Passing null as the local id forces a lookup by the answer's
                // `externalQuestionId`, which throws if that id is null. The question is published
                // before the answer.
                val question = queryQuestion(null, answer.externalQuestionId)
                openQuestion.value = question
                openAnswer.value = answer
            }
            SynchronizationType.TOOLBOX_TALK -> {
                val toolboxTalk = queryToolboxTalk(data.localId, data.externalId)
                openToolbox.value = toolboxTalk
            }
            SynchronizationType.LESSON -> {
                val lesson = queryLesson(data.localId, data.externalId)
                openLesson.value = lesson
            }
            else -> {
            }
        }
    }
}
