/*
 * Reads and writes the sync-related tables through StorIO, mostly with blocking calls, and turns
 * domain records into Synchronization entries with display titles. Larger loads go to four use
 * cases, each built with the database and this helper. loadDirtyDataWithParents chains two of
 * them, so each list from the dirty scan feeds the parent lookup. Each entity type has a lookup by
 * Synchronization item, a lookup by local or external id, and a put. saveToRoots and getFromRoots
 * treat type plus local id as the key of a Synchronization row.
 */
package com.elrilix.whitelabel.synchelper.db

import android.util.Log

import com.elrilix.whitelabel.db.AnswerTable
import com.elrilix.whitelabel.db.FormTable
import com.elrilix.whitelabel.db.LessonTable
import com.elrilix.whitelabel.db.ObservationTable
import com.elrilix.whitelabel.db.QuestionTable
import com.elrilix.whitelabel.db.ReportFieldTable
import com.elrilix.whitelabel.db.ReportTable
import com.elrilix.whitelabel.db.SynchronizationTable
import com.elrilix.whitelabel.db.ToolboxTalkTable
import com.elrilix.whitelabel.db.ToolboxTopicTable
import com.elrilix.whitelabel.extensions.getBlocking
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.extensions.getOneListAsObservable
import com.elrilix.whitelabel.extensions.putBlocking
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.DirtyStateDbModel
import com.elrilix.whitelabel.model.Form
import com.elrilix.whitelabel.model.FormFieldType
import com.elrilix.whitelabel.model.Lesson
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.model.Question
import com.elrilix.whitelabel.model.Report
import com.elrilix.whitelabel.model.ReportField
import com.elrilix.whitelabel.model.ToolboxTalk
import com.elrilix.whitelabel.model.ToolboxTopic
import com.elrilix.whitelabel.synchelper.db.dirty.LoadDirtyDataUseCase
import com.elrilix.whitelabel.synchelper.db.parent.LoadParentsUseCase
import com.elrilix.whitelabel.synchelper.db.root.LoadRootWithChildsUseCase
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.elrilix.whitelabel.synchelper.util.convertRootTo
import com.pushtorefresh.storio.sqlite.StorIOSQLite

import rx.Observable

class DBScanHelper(val db: StorIOSQLite) : IDBScanHelper {

    companion object {

        const val KEY_TAG = "DBScanHelper"
    }

    private val loadDirtyDataUseCase = LoadDirtyDataUseCase(db, this)
    private val loadParentUseCase = LoadParentUseCase(db, this)
    private val loadParentsUseCase = LoadParentsUseCase(db, this)
    private val loadRootWithChildsUseCase = LoadRootWithChildsUseCase(db, this)

    override fun loadDirtyDataWithParents(): Observable<List<Synchronization>> {
        // The dirty scan takes no input, so null is passed; flatMap runs the parent lookup on each
        // emitted list, and the caller receives the lists that lookup produces.
        return loadDirtyDataUseCase.execute(null)
                .flatMap { loadParentsUseCase.execute(it) }
    }

    override fun loadParentItem(obj: DirtyStateDbModel): DirtyStateDbModel? {
        return loadParentUseCase.execute(obj)
    }

    override fun loadRootWithChildItems(obj: DirtyStateDbModel): Observable<List<Synchronization>> {
        return loadRootWithChildsUseCase.execute(obj)
    }

    /**
     * Uses the same table query as the id-based overload, with both ids taken from the
     * Synchronization item.
     */
    override fun getReport(item: Synchronization): Report? {
        return db.getBlocking<Report>(ReportTable.idOrExternalIdQuery(item.localId, item.externalId))
    }

    override fun getReport(localId: Long?, externalId: Long?): Report? {
        return db.getBlocking(ReportTable.idOrExternalIdQuery(localId, externalId))
    }

    override fun putReport(report: Report) {
        db.putBlocking(report)
    }

    override fun getReportWithTitle(report: Report): Synchronization? {
        // The form supplies the name passed as the first title argument, and its fields decide
        // which report field holds the title text.
        val form = db.getBlocking<Form>(FormTable.externalIdOptionalQuery(report.externalFormId))
        // text of the report field that corresponds to the form's title field
        val titleText = db.getListBlocking<ReportField>(ReportFieldTable.reportQuery(report._id, report.id))
                .filter { field -> field?.externalFieldId == form?.fields?.firstOrNull { it.type == FormFieldType.REPORT_TITLE }?.id }
                .firstOrNull()?.text
        // The third argument is the report's creation date formatted as a simple string; if the
        // form is not found, the name argument is null.
        return report.convertRootTo(form?.name, titleText, report.createdAt.toSimpleString())
    }

    override fun getToolboxTalkWithTitle(toolboxTalk: ToolboxTalk): Synchronization? {
        val toolboxTopic = db.getBlocking<ToolboxTopic>(ToolboxTopicTable.externalIdOptionalQuery(toolboxTalk.externalTopicId))
        // A missing topic gives a null title instead of stopping the conversion.
        return toolboxTalk.convertRootTo(toolboxTopic?.name, null)
    }

    override fun getObservationWithTitle(observation: Observation): Synchronization? {
        // An observation's title comes straight from its category, so no query is needed.
        return observation.convertRootTo(observation.category.name, null)
    }

    override fun getAnswerWithTitle(answer: Answer): Synchronization? {
        val question = db.getBlocking<Question>(QuestionTable.externalIdOptionalQuery(answer.externalQuestionId))
        return answer.convertRootTo(question?.name, null)
    }

    override fun getLessonWithTitle(lesson: Lesson): Synchronization? {
        // Example: a lesson with an empty description is titled with its category name, while a
        // non-empty description is used as is.
        return lesson.convertRootTo(lesson.description.takeIf { it.isNotEmpty() } ?: lesson.category.name, null)
    }

    override fun getToolboxTalk(item: Synchronization): ToolboxTalk? {
        return db.getBlocking<ToolboxTalk>(ToolboxTalkTable.idOrExternalIdQuery(item.localId, item.externalId))
    }

    override fun getToolboxTalk(localId: Long?, externalId: Long?): ToolboxTalk? {
        return db.getBlocking(ToolboxTalkTable.idOrExternalIdQuery(localId, externalId))
    }

    override fun putToolboxTalk(toolboxTalk: ToolboxTalk) {
        db.putBlocking(toolboxTalk)
    }

    override fun getObservation(item: Synchronization): Observation? {
        return db.getBlocking<Observation>(ObservationTable.idOrExternalIdQuery(item.localId, item.externalId))
    }

    override fun getObservation(localId: Long?, externalId: Long?): Observation? {
        return db.getBlocking(ObservationTable.idOrExternalIdQuery(localId, externalId))
    }

    override fun putObservation(observation: Observation) {
        db.putBlocking(observation)
    }

    override fun getAnswer(item: Synchronization): Answer? {
        return db.getBlocking<Answer>(AnswerTable.idOrExternalIdQuery(item.localId, item.externalId))
    }

    override fun getAnswer(localId: Long?, externalId: Long?): Answer? {
        return db.getBlocking(AnswerTable.idOrExternalIdQuery(localId, externalId))
    }

    override fun putAnswer(answer: Answer) {
        db.putBlocking(answer)
    }

    override fun getLesson(item: Synchronization): Lesson? {
        return db.getBlocking<Lesson>(LessonTable.idOrExternalIdQuery(item.localId, item.externalId))
    }

    override fun getLesson(localId: Long?, externalId: Long?): Lesson? {
        return db.getBlocking(LessonTable.idOrExternalIdQuery(localId, externalId))
    }

    override fun putLesson(lesson: Lesson) {
        db.putBlocking(lesson)
    }

    override fun fetchAllDirtyRoots(): Observable<List<Synchronization>> {
        // Emits every Synchronization row selected by the table's dirty-or-not-synchronized query,
        // as one list per emission.
        return db.getOneListAsObservable<Synchronization>(SynchronizationTable.isDirtyOrNotSynchronized())
    }

    override fun saveToRoots(item: Synchronization) {
        // Without a local id there is no key to match an existing row, so the item is not saved.
        val localId = item.localId ?: return

        db.getOneListAsObservable<Synchronization>(SynchronizationTable.typeIdQuery(item.type, localId)).subscribe {
            if (it.isEmpty()) {
                // No row exists yet for this type and local id, so the item is stored as a new
                // entry.
                db.putBlocking(item)
            } else {
                // Copying the stored row's _id makes the put overwrite that row instead of adding
                // a second entry for the same type and local id; only the first match is used.
                item._id = it.first()._id
                Log.d(KEY_TAG, "put to db item: $item")
                db.putBlocking(item)
            }
        }
    }

    override fun getFromRoots(id: Long, externalId: Long?, type: SynchronizationType): Synchronization? {
        // Finds the row by type and the given id, the same key that saveToRoots matches on.
        return db.getBlocking<Synchronization>(SynchronizationTable.typeIdQuery(type, id))
    }
}
