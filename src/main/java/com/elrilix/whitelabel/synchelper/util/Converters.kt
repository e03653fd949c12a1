package com.elrilix.whitelabel.synchelper.util

import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.CorrectiveAction
import com.elrilix.whitelabel.model.DirtyStateDbModel
import com.elrilix.whitelabel.model.ExAssignee2Answer
import com.elrilix.whitelabel.model.FileAttachment
import com.elrilix.whitelabel.model.FileAttachmentOwnerType
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.InAssignee2Answer
import com.elrilix.whitelabel.model.Lesson
import com.elrilix.whitelabel.model.Note
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.model.ObservationNote
import com.elrilix.whitelabel.model.PartyObservedAnswer
import com.elrilix.whitelabel.model.Report
import com.elrilix.whitelabel.model.ReportField
import com.elrilix.whitelabel.model.ReportField2MultiAnswer
import com.elrilix.whitelabel.model.Signature
import com.elrilix.whitelabel.model.Sketch
import com.elrilix.whitelabel.model.ToolboxNote
import com.elrilix.whitelabel.model.ToolboxTalk
import com.elrilix.whitelabel.synchelper.db.IDBScanHelper
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.model.SynchronizationType

/**
 * Turns stored rows into sync graph items. Each item keeps its own type and points at its owner by
 * local and server id: a report field at its report, a note at its answer, an image at the
 * signature, sketch, answer, lesson, report field or toolbox talk it belongs to. Roots have no
 * owner, except an answer, which belongs to its observation. Rows of other tables give null;
 * a Synchronization is returned as it is.
 */
private fun DirtyStateDbModel.toSynchronization(name: String? = null,
                                                time: Long = System.currentTimeMillis()): Synchronization? {
    // Synchronization is matched first, so an item that is already converted comes back with its
    // own name and time, and the arguments are ignored.
    return when (this) {
        is Synchronization -> this
        is Report -> Synchronization(this, SynchronizationType.REPORT, null, null, null, name, time)
        is ToolboxTalk -> Synchronization(this, SynchronizationType.TOOLBOX_TALK, null, null, null, name, time)
        is Observation -> Synchronization(this, SynchronizationType.OBSERVATION, null, null, null, name, time)
        is Lesson -> Synchronization(this, SynchronizationType.LESSON, null, null, null, name, time)
        is Answer -> Synchronization(this, SynchronizationType.ANSWER,
                SynchronizationType.OBSERVATION, observationId, externalObservationId, name, time)
        is ReportField -> Synchronization(this, SynchronizationType.REPORT_FIELD,
                SynchronizationType.REPORT, reportId, externalReportId, name, time)
        is ReportField2MultiAnswer -> Synchronization(this, SynchronizationType.MULTI_ANSWER,
                SynchronizationType.REPORT_FIELD, localReportFieldId, reportFieldId, name, time)
        is Signature -> Synchronization(this, SynchronizationType.SIGNATURE,
                SynchronizationType.fromSignatureOwner(ownerType), ownerId, null, name, time)
        is Sketch -> Synchronization(this, SynchronizationType.SKETCH,
                SynchronizationType.fromSketchOwner(ownerType), ownerId, null, name, time)
        is Image -> Synchronization(this, SynchronizationType.IMAGE,
                SynchronizationType.fromImageOwner(ownerType), ownerId, null, name, time)
        is FileAttachment -> Synchronization(this, SynchronizationType.FILE_ATTACHMENT,
                when (ownerType) {
                    // The when must cover every FileAttachmentOwnerType, so a new owner type will
                    // not compile until it is mapped here.
                    FileAttachmentOwnerType.REPORT_FIELD -> SynchronizationType.REPORT_FIELD
                }, ownerId, null, name, time)
        is Note -> Synchronization(this, SynchronizationType.NOTE,
                SynchronizationType.ANSWER, answerId, externalAnswerId, name, time)
        is CorrectiveAction -> Synchronization(this, SynchronizationType.CORRECTIVE_ACTION,
                SynchronizationType.ANSWER, answerId, externalAnswerId, name, time)
        is PartyObservedAnswer -> Synchronization(this, SynchronizationType.PARTY_OBSERVED_ANSWER,
                SynchronizationType.ANSWER, answerId, externalAnswerId, name, time)
        is InAssignee2Answer -> Synchronization(this, SynchronizationType.INTERNAL_ASSIGNEE,
                SynchronizationType.ANSWER, localAnswerId, answerId, name, time)
        is ExAssignee2Answer -> Synchronization(this, SynchronizationType.EXTERNAL_ASSIGNEE,
                SynchronizationType.ANSWER, localAnswerId, answerId, name, time)
        is ObservationNote -> Synchronization(this, SynchronizationType.OBSERVATION_NOTE,
                SynchronizationType.OBSERVATION, answerId, externalObservationId, name, time)
        is ToolboxNote -> Synchronization(this, SynchronizationType.TOOLBOX_NOTE,
                SynchronizationType.TOOLBOX_TALK, answerId, externalAnswerId, name, time)
        else -> null
    }
}

/**
 * Converts the rows to graph items without titles; rows of tables outside the sync graph are
 * left out. The type argument is always Synchronization.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Synchronization> List<DirtyStateDbModel>.convertTo(): List<T> =
        mapNotNull { it.toSynchronization() as T? }

/**
 * Without its own JVM name this would clash with the extension above, which also compiles to a
 * static convertTo(List).
 */
@JvmName("convertListTo")
fun convertTo(items: List<DirtyStateDbModel>): List<Synchronization> = items.convertTo()

/**
 * A root row becomes a titled root item, read through [dbScanHelper] (e.g. a report gets its
 * form name and title field); any other row is converted as by [convertTo].
 */
fun DirtyStateDbModel.convertRootTo(dbScanHelper: IDBScanHelper): Synchronization? {
    // Only the five root types are titled through the database. A null from a titled call is
    // returned as it is.
    return when (this) {
        is Report -> dbScanHelper.getReportWithTitle(this)
        is ToolboxTalk -> dbScanHelper.getToolboxTalkWithTitle(this)
        is Observation -> dbScanHelper.getObservationWithTitle(this)
        is Answer -> dbScanHelper.getAnswerWithTitle(this)
        is Lesson -> dbScanHelper.getLessonWithTitle(this)
        else -> toSynchronization()
    }
}

/**
 * This and the extension above both compile to convertRootTo(DirtyStateDbModel, IDBScanHelper), so
 * one of them needs another JVM name.
 */
@JvmName("convertRootObjectTo")
fun convertRootTo(obj: DirtyStateDbModel, dbScanHelper: IDBScanHelper): Synchronization? = obj.convertRootTo(dbScanHelper)

/**
 * Rows that convert to null are dropped, so the result can be shorter than the input.
 */
fun List<DirtyStateDbModel>.convertRootTo(dbScanHelper: IDBScanHelper): List<Synchronization> =
        mapNotNull { it.convertRootTo(dbScanHelper) }

/**
 * Builds the item with the name shown in the sync list: the subtitle (e.g. the report's title
 * field) when there is one, else the title followed by the date, e.g. "Daily Log - 05/03/2021".
 * The item's time is the row's creation time where the row has one.
 */
fun DirtyStateDbModel.convertRootTo(title: String?, subtitle: String?, date: String? = null): Synchronization? {
    // An empty subtitle counts as none. E.g. an empty subtitle with title "Daily Log" and no date
    // gives "Daily Log". With no title and no date, joinToString gives "" and the name is null.
    val name = subtitle?.takeIf { it.isNotEmpty() }
            ?: listOfNotNull(title, date).joinToString(" - ").takeIf { it.isNotEmpty() }
    // Lessons and child rows have no creation time here, so they take the current time.
    val createdAt = when (this) {
        is Report -> createdAt
        is ToolboxTalk -> createdAt
        is Observation -> createdAt
        is Answer -> createdAt
        else -> null
    }
    // Date.time is in milliseconds, the same unit as System.currentTimeMillis().
    return toSynchronization(name, createdAt?.time ?: System.currentTimeMillis())
}
