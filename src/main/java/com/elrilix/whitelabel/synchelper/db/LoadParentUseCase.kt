/*
 * Finds the database row that owns a changed item. execute turns the request into a
 * Synchronization through convertRootTo with the DBScanHelper and logs it. loadParentItem then
 * picks a table from the owner type and looks the owner up by local id or external id. The result
 * is that parent as a DirtyStateDbModel, or null when there are no owner ids or the owner type has
 * no branch.
 */
package com.elrilix.whitelabel.synchelper.db

import android.util.Log
import com.elrilix.whitelabel.db.AnswerTable
import com.elrilix.whitelabel.db.LessonTable
import com.elrilix.whitelabel.db.ObservationTable
import com.elrilix.whitelabel.db.ReportFieldTable
import com.elrilix.whitelabel.db.ReportTable
import com.elrilix.whitelabel.db.SignatureTable
import com.elrilix.whitelabel.db.SketchTable
import com.elrilix.whitelabel.db.ToolboxTalkTable
import com.elrilix.whitelabel.extensions.getBlocking
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.DirtyStateDbModel
import com.elrilix.whitelabel.model.Lesson
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.model.Report
import com.elrilix.whitelabel.model.ReportField
import com.elrilix.whitelabel.model.Signature
import com.elrilix.whitelabel.model.Sketch
import com.elrilix.whitelabel.model.ToolboxTalk
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.elrilix.whitelabel.synchelper.util.convertRootTo
import com.elrilix.whitelabel.util.UseCase
import com.pushtorefresh.storio.sqlite.StorIOSQLite

/**
 * Takes a DirtyStateDbModel and returns its parent. db serves every parent lookup, while
 * dbScanHelper is passed only to convertRootTo.
 */
class LoadParentUseCase(
        val db: StorIOSQLite,
        private val dbScanHelper: DBScanHelper
) : UseCase<DirtyStateDbModel, DirtyStateDbModel?> {

    override fun execute(request: DirtyStateDbModel): DirtyStateDbModel? {
        // convertRootTo may give null, and loadParentItem then returns null before running any
        // query.
        val itemSync = convertRootTo(request, dbScanHelper)
        Log.d(KEY_TAG, "loadParentItem for $itemSync")
        return loadParentItem(itemSync)
    }

    private fun loadParentItem(value: Synchronization?): DirtyStateDbModel? {
        // When value itself is null, both safe calls yield null, so a missing Synchronization also
        // returns here along with one that has neither owner id. This is why the value!! below
        // cannot throw.
        if (value?.ownerId == null && value?.exOwnerId == null)
            return null

        var result: DirtyStateDbModel? = null
        // Each branch passes both ids, either of which may still be null, to the matching table's
        // idOrExternalIdQuery. Owner types without a branch fall into else and leave result null.
        when (value!!.ownerType) {
            SynchronizationType.REPORT ->
                result = getParentReport(value.ownerId, value.exOwnerId)

            SynchronizationType.REPORT_FIELD ->
                result = getParentReportField(value.ownerId, value.exOwnerId)

            SynchronizationType.SIGNATURE ->
                result = getParentSignature(value.ownerId, value.exOwnerId)

            SynchronizationType.SKETCH ->
                result = getParentSketch(value.ownerId, value.exOwnerId)

            SynchronizationType.TOOLBOX_TALK ->
                result = getParentToolboxTalk(value.ownerId, value.exOwnerId)

            SynchronizationType.ANSWER ->
                result = getParentAnswer(value.ownerId, value.exOwnerId)

            SynchronizationType.OBSERVATION ->
                result = getParentObservation(value.ownerId, value.exOwnerId)
            SynchronizationType.LESSON ->
                result = getParentLesson(value.ownerId, value.exOwnerId)
            else -> {
            }
        }

        return result
    }

    /**
     * Each getParent helper calls getBlocking on db for one model class with that table's
     * id-or-external-id query, and returns the found row or null.
     */
    private fun getParentSignature(id: Long?, exId: Long?): Signature? =
            getBlocking<Signature>(db, Signature::class.java, SignatureTable.idOrExternalIdQuery(id, exId))

    private fun getParentSketch(id: Long?, exId: Long?): Sketch? =
            getBlocking<Sketch>(db, Sketch::class.java, SketchTable.idOrExternalIdQuery(id, exId))

    private fun getParentReportField(id: Long?, exId: Long?): ReportField? =
            getBlocking<ReportField>(db, ReportField::class.java, ReportFieldTable.idOrExternalIdQuery(id, exId))

    private fun getParentReport(id: Long?, exId: Long?): Report? =
            getBlocking<Report>(db, Report::class.java, ReportTable.idOrExternalIdQuery(id, exId))

    private fun getParentToolboxTalk(id: Long?, exId: Long?): ToolboxTalk? =
            getBlocking<ToolboxTalk>(db, ToolboxTalk::class.java, ToolboxTalkTable.idOrExternalIdQuery(id, exId))

    private fun getParentAnswer(id: Long?, exId: Long?): Answer? =
            getBlocking<Answer>(db, Answer::class.java, AnswerTable.idOrExternalIdQuery(id, exId))

    /**
     * The return type here is inferred from getBlocking<Observation>, and the when branch stores
     * it in the DirtyStateDbModel? result just like the explicitly typed helpers.
     */
    private fun getParentObservation(id: Long?, exId: Long?) =
            getBlocking<Observation>(db, Observation::class.java, ObservationTable.idOrExternalIdQuery(id, exId))

    private fun getParentLesson(id: Long?, exId: Long?) =
            getBlocking<Lesson>(db, Lesson::class.java, LessonTable.idOrExternalIdQuery(id, exId))

    companion object {
        // Tag for the debug log written in execute.
        const val KEY_TAG = "LoadParent"
    }
}
