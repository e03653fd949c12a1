/*
 * Collects the records that sit below a set of root sync items, running one database query per
 * child kind and turning each result into Synchronization entries. Each getChild method reads the
 * local and external ids of one parent type from the list it is given and queries the matching
 * table. It then emits the converted children placed ahead of that list, so the output still holds
 * the whole input. Calls therefore chain: a step only finds children whose parents an earlier step
 * already added, so REPORT entries lead to report fields, which lead to multi answers, and
 * observations lead to answers, which lead to notes and assignees.
 */
package com.elrilix.whitelabel.synchelper.db.root

import com.elrilix.whitelabel.db.AnswerTable
import com.elrilix.whitelabel.db.CorrectiveActionTable
import com.elrilix.whitelabel.db.ExAssignee2AnswerTable
import com.elrilix.whitelabel.db.FileAttachmentTable
import com.elrilix.whitelabel.db.ImageTable
import com.elrilix.whitelabel.db.InAssignee2AnswerTable
import com.elrilix.whitelabel.db.NoteTable
import com.elrilix.whitelabel.db.ObservationNoteTable
import com.elrilix.whitelabel.db.PartyObservedAnswerTable
import com.elrilix.whitelabel.db.ReportField2MultiAnswerTable
import com.elrilix.whitelabel.db.ReportFieldTable
import com.elrilix.whitelabel.db.SignatureTable
import com.elrilix.whitelabel.db.SketchTable
import com.elrilix.whitelabel.db.ToolboxNoteTable
import com.elrilix.whitelabel.extensions.getOneListAsObservable
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.CorrectiveAction
import com.elrilix.whitelabel.model.DirtyStateDbModel
import com.elrilix.whitelabel.model.ExAssignee2Answer
import com.elrilix.whitelabel.model.FileAttachment
import com.elrilix.whitelabel.model.FileAttachmentOwnerType
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.ImageOwnerType
import com.elrilix.whitelabel.model.InAssignee2Answer
import com.elrilix.whitelabel.model.Note
import com.elrilix.whitelabel.model.ObservationNote
import com.elrilix.whitelabel.model.PartyObservedAnswer
import com.elrilix.whitelabel.model.ReportField
import com.elrilix.whitelabel.model.ReportField2MultiAnswer
import com.elrilix.whitelabel.model.Signature
import com.elrilix.whitelabel.model.SignatureOwnerType
import com.elrilix.whitelabel.model.Sketch
import com.elrilix.whitelabel.model.SketchOwnerType
import com.elrilix.whitelabel.model.ToolboxNote
import com.elrilix.whitelabel.synchelper.db.DBScanHelper
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.elrilix.whitelabel.synchelper.util.convertTo
import com.elrilix.whitelabel.util.UseCase
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import rx.Observable

/**
 * Every query helper below reads from this db, and each one emits its new children first and then
 * the list it was given, in that order.
 */
abstract class BaseLoadRootUseCase(private val db: StorIOSQLite, private val dbScanHelper: DBScanHelper) : UseCase<DirtyStateDbModel, Observable<List<Synchronization>>> {
    /**
     * Subclasses supply a database handle through this, while the helpers in this class query the
     * constructor's db.
     */
    abstract fun getDb(): StorIOSQLite

    // Items of the given type; a missing id is mapped to -1
    private fun List<Synchronization>.getLocalChildIds(type: SynchronizationType) =
            filter { it.type == type }.map { it.localId ?: -1 }

    /**
     * This matches getLocalChildIds but reads external ids. For REPORT entries (local 5, external
     * null) and (local null, external 12), the local ids are [5, -1] and the external ids are [-1,
     * 12]. The -1 keeps both lists the same length and in entry order.
     */
    private fun List<Synchronization>.getExternalChildIds(type: SynchronizationType) =
            filter { it.type == type }.map { it.externalId ?: -1 }

    /**
     * Finds the report fields of every REPORT entry, matched by either its local or its external
     * id. Entries of other types in rootList pass through unchanged after the new fields.
     */
    internal fun getChildReportField(rootList: List<Synchronization>) =
            db.getOneListAsObservable<ReportField>(ReportFieldTable.reportQuery(rootList.getLocalChildIds(SynchronizationType.REPORT),
                    rootList.getExternalChildIds(SynchronizationType.REPORT)))
                    .flatMap { Observable.just(it.convertTo<Synchronization>() + rootList) }

    /**
     * Loads two levels in one call. First it loads the signatures owned by parentType entries,
     * then their images through getChildImage, whose result already holds images followed by
     * signatures. rootList is appended last, giving images, signatures, rootList. Owners are
     * selected by local id only, so a parent known only by external id adds -1 here.
     */
    internal fun getChildSignature(rootList: List<Synchronization>, parentType: SynchronizationType, signatureType: SignatureOwnerType) =
            db.getOneListAsObservable<Signature>(SignatureTable.ownersQueryIgnoreDeleted(signatureType, rootList.getLocalChildIds(parentType)))
                    .flatMap { getChildImage(it.convertTo(), SynchronizationType.SIGNATURE, ImageOwnerType.SIGNATURE) }
                    .flatMap { Observable.just(it + rootList) }

    /**
     * Mirrors getChildSignature for sketches and their images, producing images, sketches, then
     * rootList.
     */
    internal fun getChildSketch(rootList: List<Synchronization>, parentType: SynchronizationType, sketchType: SketchOwnerType) =
            db.getOneListAsObservable<Sketch>(SketchTable.ownersQueryIgnoreDeleted(sketchType, rootList.getLocalChildIds(parentType)))
                    .flatMap { getChildImage(it.convertTo(), SynchronizationType.SKETCH, ImageOwnerType.SKETCH) }
                    .flatMap { Observable.just(it + rootList) }

    /**
     * Owners are picked from parentType entries by local id only. When the signature or sketch
     * helpers call this, rootList holds just the newly loaded signatures or sketches, not the
     * whole tree.
     */
    internal fun getChildImage(rootList: List<Synchronization>, parentType: SynchronizationType, imageType: ImageOwnerType) =
            db.getOneListAsObservable<Image>(ImageTable.ownersQuery(imageType, rootList.getLocalChildIds(parentType)))
                    .flatMap { Observable.just(it.convertTo<Synchronization>() + rootList) }

    /**
     * Attachments are looked up by the local ids of parentType entries together with the given
     * owner type. The id list comes before the owner type in this query, unlike the image and
     * signature queries.
     */
    internal fun getChildFileAttachment(rootList: List<Synchronization>, parentType: SynchronizationType, fileAttachmentOwnerType: FileAttachmentOwnerType) =
            db.getOneListAsObservable<FileAttachment>(FileAttachmentTable.ownersQuery(rootList.getLocalChildIds(parentType), fileAttachmentOwnerType))
                    .flatMap { Observable.just(it.convertTo<Synchronization>() + rootList) }

    /**
     * Needs REPORT_FIELD entries in rootList, so it only finds rows once getChildReportField has
     * added them. With no such entries, both id lists are empty.
     */
    internal fun getChildMultiAnswer(rootList: List<Synchronization>) =
            db.getOneListAsObservable<ReportField2MultiAnswer>(ReportField2MultiAnswerTable.reportFieldQuery(rootList.getLocalChildIds(SynchronizationType.REPORT_FIELD),
                    rootList.getExternalChildIds(SynchronizationType.REPORT_FIELD)))
                    .flatMap { Observable.just(it.convertTo<Synchronization>() + rootList) }

    /**
     * Notes here are tied to TOOLBOX_TALK entries, matched by local or external id.
     */
    internal fun getChildToolboxNote(rootList: List<Synchronization>) =
            db.getOneListAsObservable<ToolboxNote>(ToolboxNoteTable.answerQuery(rootList.getLocalChildIds(SynchronizationType.TOOLBOX_TALK),
                    rootList.getExternalChildIds(SynchronizationType.TOOLBOX_TALK)))
                    .flatMap { Observable.just(it.convertTo<Synchronization>() + rootList) }

    /**
     * Notes, corrective actions, parties observed and both assignee kinds all hang off ANSWER
     * entries. Each of these helpers therefore adds nothing until getChildAnswer has put answers
     * into the list.
     */
    internal fun getChildNote(rootList: List<Synchronization>) =
            db.getOneListAsObservable<Note>(NoteTable.answerQuery(rootList.getLocalChildIds(SynchronizationType.ANSWER),
                    rootList.getExternalChildIds(SynchronizationType.ANSWER)))
                    .flatMap { Observable.just(it.convertTo<Synchronization>() + rootList) }

    /**
     * Uses OBSERVATION entries directly, so it can run on the starting list without waiting for
     * answers.
     */
    internal fun getChildObservationNote(rootList: List<Synchronization>) =
            db.getOneListAsObservable<ObservationNote>(ObservationNoteTable.answerQuery(rootList.getLocalChildIds(SynchronizationType.OBSERVATION),
                    rootList.getExternalChildIds(SynchronizationType.OBSERVATION)))
                    .flatMap { Observable.just(it.convertTo<Synchronization>() + rootList) }

    internal fun getChildCorrectiveAction(rootList: List<Synchronization>) =
            db.getOneListAsObservable<CorrectiveAction>(CorrectiveActionTable.answerQuery(rootList.getLocalChildIds(SynchronizationType.ANSWER),
                    rootList.getExternalChildIds(SynchronizationType.ANSWER)))
                    .flatMap { Observable.just(it.convertTo<Synchronization>() + rootList) }

    internal fun getChildPartyObservedAnswer(rootList: List<Synchronization>) =
            db.getOneListAsObservable<PartyObservedAnswer>(PartyObservedAnswerTable.answerQuery(rootList.getLocalChildIds(SynchronizationType.ANSWER),
                    rootList.getExternalChildIds(SynchronizationType.ANSWER)))
                    .flatMap { Observable.just(it.convertTo<Synchronization>() + rootList) }

    internal fun getChildInternalAssignees(rootList: List<Synchronization>) =
            db.getOneListAsObservable<InAssignee2Answer>(InAssignee2AnswerTable.answerQuery(rootList.getLocalChildIds(SynchronizationType.ANSWER),
                    rootList.getExternalChildIds(SynchronizationType.ANSWER)))
                    .flatMap { Observable.just(it.convertTo<Synchronization>() + rootList) }

    /**
     * External assignee links, queried like the internal ones with both local and external answer
     * ids.
     */
    internal fun getChildExternalAssignees(rootList: List<Synchronization>) =
            db.getOneListAsObservable<ExAssignee2Answer>(ExAssignee2AnswerTable.answerQuery(rootList.getLocalChildIds(SynchronizationType.ANSWER),
                    rootList.getExternalChildIds(SynchronizationType.ANSWER)))
                    .flatMap { Observable.just(it.convertTo<Synchronization>() + rootList) }

    /**
     * Answers belong to OBSERVATION entries. This step supplies the ANSWER entries that the note,
     * corrective action, party observed and assignee helpers look for, so it has to run before
     * them.
     */
    internal fun getChildAnswer(rootList: List<Synchronization>) =
            db.getOneListAsObservable<Answer>(AnswerTable.observationQuery(rootList.getLocalChildIds(SynchronizationType.OBSERVATION),
                    rootList.getExternalChildIds(SynchronizationType.OBSERVATION)))
                    .flatMap { Observable.just(it.convertTo<Synchronization>() + rootList) }
}
