/*
 * Saves model objects through StorIOSQLite and records which fields changed. Before each save, the
 * public put methods fetch the stored copy of every object that has an _id and compare the two
 * field by field. For each field that differs, they write a MetaInfo entry under a server-style
 * key into the object's own metadata map, so the map is saved with the row. Single objects and
 * lists each have a blocking path and an Observable path; all four pick a branch by model type and
 * end in the matching put helper from the extensions package. Answers also get lastAnswerChanged
 * recomputed against the stored value.
 */
package com.elrilix.whitelabel.db

import android.content.SharedPreferences
import com.elrilix.whitelabel.extensions.getBlocking
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.extensions.getOneAsObservable
import com.elrilix.whitelabel.extensions.getOneListAsObservable
import com.elrilix.whitelabel.extensions.putAsObservable
import com.elrilix.whitelabel.extensions.putBlocking
import com.elrilix.whitelabel.extensions.putListAsObservable
import com.elrilix.whitelabel.extensions.putListBlocking
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.AnswerValue
import com.elrilix.whitelabel.model.CorrectiveAction
import com.elrilix.whitelabel.model.DbModel
import com.elrilix.whitelabel.model.ExAssignee2Answer
import com.elrilix.whitelabel.model.ExternalUser
import com.elrilix.whitelabel.model.FileAttachment
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.InAssignee2Answer
import com.elrilix.whitelabel.model.Lesson
import com.elrilix.whitelabel.model.MetaInfo
import com.elrilix.whitelabel.model.Note
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.model.ObservationNote
import com.elrilix.whitelabel.model.PartyObserved
import com.elrilix.whitelabel.model.PartyObservedAnswer
import com.elrilix.whitelabel.model.Report
import com.elrilix.whitelabel.model.ReportField
import com.elrilix.whitelabel.model.ReportField2MultiAnswer
import com.elrilix.whitelabel.model.Signature
import com.elrilix.whitelabel.model.Sketch
import com.elrilix.whitelabel.model.TimeCard
import com.elrilix.whitelabel.model.ToolboxNote
import com.elrilix.whitelabel.model.ToolboxTalk
import com.elrilix.whitelabel.util.TimeSyncManager
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import com.pushtorefresh.storio.sqlite.operations.put.PutResult
import com.pushtorefresh.storio.sqlite.operations.put.PutResults
import rx.Observable
import java.util.Date

/**
 * Both put paths change the objects they are given before saving them. Callers therefore see the
 * new metadata entries and lastAnswerChanged values on their own instances afterwards.
 * SharedPreferences is used here only to build the TimeSyncManager.
 */
class DbMetadataHelper(var db: StorIOSQLite, val sharedPrefs: SharedPreferences) {

    /**
     * Built once from the same preferences. Its currentOffset is read at the start of each timed
     * comparison rather than cached here.
     */
    private val timeSyncManager = TimeSyncManager(sharedPrefs)

    companion object {
        const val TAG = "DbMetadataHelper"
    }

    /**
     * Author id written into every MetaInfo entry. It stays -1 until a caller assigns it. Each
     * entry takes the value current at the moment of comparison, so assign it before saving.
     */
    var userId: Long = -1L

    /**
     * Read-through view of the manager's offset. Each access asks the manager again, so it matches
     * what the next timed comparison will add.
     */
    val currentOffsetFromManager: Long
        get() = timeSyncManager.currentOffset

    /**
     * with(obj) makes obj the receiver, so this below is obj and each when branch smart-casts it.
     * Because with and let are inline, a return inside a branch leaves this method with that
     * branch's chained Observable. The lookup runs on subscription; flatMap then compares and
     * calls the two-argument putAsObservable from the extensions package, not this method.
     */
    fun <T : DbModel> putAsObservable(obj: T): Observable<PutResult> = with(obj) {
        // With a null _id no stored row can be queried, so the whole when is skipped and obj is
        // saved with its metadata as given.
        _id?.let { id ->
            when (this) {
                is Observation -> {
                    // If the lookup emits null, let is skipped and obj is saved with no new
                    // entries. Inside let, it is the stored row and this is still obj.
                    return db.getOneAsObservable(Observation::class.java, ObservationTable.idQuery(id)).flatMap {
                        it?.let {
                            updateMetadata(this, it)
                        }
                            // Saves obj whether or not a stored row was found, so a first save
                            // goes through the same chain as an update.
                            putAsObservable(db, this)
                    }
                }
                is Answer -> {
                    // For answers, the stored row first feeds processAnswer, which sets
                    // lastAnswerChanged, and then the usual field comparison. updateAnswerMetadata
                    // does not read lastAnswerChanged, so the two calls do not depend on each
                    // other's order.
                    return db.getOneAsObservable(Answer::class.java, AnswerTable.idQuery(id)).flatMap {
                        processAnswer(this, it)
                        updateMetadata(this, it)
                        putAsObservable(db, this)
                    }
                }
                is ReportField -> {
                    // Report fields are stamped with the same offset-adjusted time as observations
                    // and answers, taken once per comparison.
                    return db.getOneAsObservable(ReportField::class.java, ReportFieldTable.idQuery(id)).flatMap {
                        it?.let {
                            updateMetadata(this, it)
                        }
                        putAsObservable(db, this)
                    }
                }
                is Lesson -> {
                    // Lessons are compared through the plain updateMetaInfo overload. Their
                    // entries hold only userId and no time, unlike the Observation, Answer,
                    // ReportField and ToolboxTalk branches.
                    return db.getOneAsObservable(Lesson::class.java, LessonTable.idQuery(id)).flatMap {
                        it?.let {
                            updateMetadata(this, it)
                        }
                        putAsObservable(db, this)
                    }
                }
                is ToolboxTalk -> {
                    // Toolbox talks get a timed entry, but their time omits the 500 ms subtraction
                    // that the Observation, Answer and ReportField comparisons apply.
                    return db.getOneAsObservable(ToolboxTalk::class.java, ToolboxTalkTable.idQuery(id)).flatMap {
                        it?.let {
                            updateMetadata(this, it)
                        }
                        putAsObservable(db, this)
                    }
                }
                is Image -> {
                    // Images are stamped without a time. A change of url is what records the image
                    // key.
                    return db.getOneAsObservable(Image::class.java, ImageTable.idQuery(id)).flatMap {
                        it?.let {
                            updateMetadata(this, it)
                        }
                        putAsObservable(db, this)
                    }
                }
                is FileAttachment -> {
                    // File attachment keys come from FileAttachmentTable constants rather than
                    // string literals. See updateFileAttachmentMetadata.
                    return db.getOneAsObservable(FileAttachment::class.java, FileAttachmentTable.idQuery(id)).flatMap {
                        it?.let {
                            updateMetadata(this, it)
                        }
                        putAsObservable(db, this)
                    }
                }
                is Signature -> {
                    // Only name, isDeleted and image are compared for signatures; changes to any
                    // other field write no entry.
                    return db.getOneAsObservable(Signature::class.java, SignatureTable.idQuery(id)).flatMap {
                        it?.let {
                            updateMetadata(this, it)
                        }
                        putAsObservable(db, this)
                    }
                }
                is Sketch -> {
                    // Sketches are compared on the same three fields, and with the same keys, as
                    // signatures.
                    return db.getOneAsObservable(Sketch::class.java, SketchTable.idQuery(id)).flatMap {
                        it?.let {
                            updateMetadata(this, it)
                        }
                        putAsObservable(db, this)
                    }
                }
                is Note -> {
                    // Notes record author under the user key and externalAnswerId under answer,
                    // without a time.
                    return db.getOneAsObservable(Note::class.java, NoteTable.idQuery(id)).flatMap {
                        it?.let {
                            updateMetadata(this, it)
                        }
                        putAsObservable(db, this)
                    }
                }
                is CorrectiveAction -> {
                    // Corrective actions use the same field list and keys as notes.
                    return db.getOneAsObservable(CorrectiveAction::class.java, CorrectiveActionTable.idQuery(id)).flatMap {
                        it?.let {
                            updateMetadata(this, it)
                        }
                        putAsObservable(db, this)
                    }
                }
                is InAssignee2Answer -> {
                    // Link rows between answers and assignees only track deleted, user and
                    // answerId.
                    return db.getOneAsObservable(InAssignee2Answer::class.java, InAssignee2AnswerTable.idQuery(id)).flatMap {
                        it?.let {
                            updateMetadata(this, it)
                        }
                        putAsObservable(db, this)
                    }
                }
                is ReportField2MultiAnswer -> {
                    // Link rows between report fields and multi-answers only track deleted and the
                    // two ids.
                    return db.getOneAsObservable(ReportField2MultiAnswer::class.java, ReportField2MultiAnswerTable.idQuery(id)).flatMap {
                        it?.let {
                            updateMetadata(this, it)
                        }
                        putAsObservable(db, this)
                    }
                }
                is ExAssignee2Answer -> {
                    // Here userId is recorded under external_contact rather than user.
                    return db.getOneAsObservable(ExAssignee2Answer::class.java, ExAssignee2AnswerTable.idQuery(id)).flatMap {
                        it?.let {
                            updateMetadata(this, it)
                        }
                        putAsObservable(db, this)
                    }
                }
                is ExternalUser -> {
                    return db.getOneAsObservable(ExternalUser::class.java, ExternalUserTable.idQuery(id)).flatMap {
                        it?.let {
                            updateMetadata(this, it)
                        }
                        putAsObservable(db, this)
                    }
                }
                is ObservationNote -> {
                    // Observation notes use the note keys, except that externalObservationId is
                    // stored under observation.
                    return db.getOneAsObservable(ObservationNote::class.java, ObservationNoteTable.idQuery(id)).flatMap {
                        it?.let {
                            updateMetadata(this, it)
                        }
                        putAsObservable(db, this)
                    }
                }
                is PartyObservedAnswer -> {
                    // Party-observed answers record a change of partyObserved under
                    // party_observed.
                    return db.getOneAsObservable(PartyObservedAnswer::class.java, PartyObservedAnswerTable.idQuery(id)).flatMap {
                        it?.let {
                            updateMetadata(this, it)
                        }
                        putAsObservable(db, this)
                    }
                }
                is PartyObserved -> {
                    // For party-observed rows, the metadata map itself is one of the compared
                    // fields. See updatePartyObservedMetadata.
                    return db.getOneAsObservable(PartyObserved::class.java, PartyObservedTable.idQuery(id)).flatMap {
                        it?.let {
                            updateMetadata(this, it)
                        }
                        putAsObservable(db, this)
                    }
                }
                is TimeCard -> {
                    return db.getOneAsObservable(TimeCard::class.java, TimeCardTable.idQuery(id)).flatMap {
                        it?.let {
                            updateMetadata(this, it)
                        }
                        putAsObservable(db, this)
                    }
                }
                else -> {}
            }
        }
        // Reached for a null _id or a type not listed above. No lookup happens and obj is saved as
        // given.
        return putAsObservable(db, this)
    }

    /**
     * Synchronous twin of putAsObservable. The lookup, comparison and save all run on the calling
     * thread, in that order, before it returns. A missing stored row skips only the comparison,
     * not the save. Nothing here catches exceptions, so a failure in getBlocking or putBlocking
     * reaches the caller.
     */
    fun <T : DbModel> putBlocking(obj: T) {
        // A null _id skips every branch and goes straight to the save at the end.
        obj._id?.let { id ->
            when (obj) {
                is Observation -> {
                    // When getBlocking gives null, the let is skipped and obj keeps its metadata
                    // unchanged.
                    db.getBlocking(Observation::class.java, ObservationTable.idQuery(id))?.let { n ->
                        updateMetadata(obj, n)
                    }
                }
                is Answer -> {
                    // Same answer handling as the Observable path: lastAnswerChanged is set from
                    // the stored answer, then the fields are compared.
                    db.getBlocking(Answer::class.java, AnswerTable.idQuery(id))?.let { n ->
                        processAnswer(obj, n)
                        updateMetadata(obj, n)
                    }
                }
                is ReportField -> {
                    // Report fields get the timed entries; the branches below for lessons, images
                    // and the rest get untimed ones, except toolbox talks.
                    db.getBlocking(ReportField::class.java, ReportFieldTable.idQuery(id))?.let { n ->
                        updateMetadata(obj, n)
                    }
                }
                is Lesson -> {
                    db.getBlocking(Lesson::class.java, LessonTable.idQuery(id))?.let { n ->
                        updateMetadata(obj, n)
                    }
                }
                is ToolboxTalk -> {
                    // Toolbox talks use the offset time without the 500 ms subtraction.
                    db.getBlocking(ToolboxTalk::class.java, ToolboxTalkTable.idQuery(id))?.let { n ->
                        updateMetadata(obj, n)
                    }
                }
                is Image -> {
                    db.getBlocking(Image::class.java, ImageTable.idQuery(id))?.let { n ->
                        updateMetadata(obj, n)
                    }
                }
                is FileAttachment -> {
                    // Compared on the file columns, location, owner and deletion, each keyed by
                    // its FileAttachmentTable constant.
                    db.getBlocking(FileAttachment::class.java, FileAttachmentTable.idQuery(id))?.let { n ->
                        updateMetadata(obj, n)
                    }
                }
                is Signature -> {
                    db.getBlocking(Signature::class.java, SignatureTable.idQuery(id))?.let { n ->
                        updateMetadata(obj, n)
                    }
                }
                is Sketch -> {
                    db.getBlocking(Sketch::class.java, SketchTable.idQuery(id))?.let { n ->
                        updateMetadata(obj, n)
                    }
                }
                is Note -> {
                    // n is the stored note. Only fields that differ from it produce entries.
                    db.getBlocking(Note::class.java, NoteTable.idQuery(id))?.let { n ->
                        updateMetadata(obj, n)
                    }
                }
                is CorrectiveAction -> {
                    db.getBlocking(CorrectiveAction::class.java, CorrectiveActionTable.idQuery(id))?.let { n ->
                        updateMetadata(obj, n)
                    }
                }
                is InAssignee2Answer -> {
                    db.getBlocking(InAssignee2Answer::class.java, InAssignee2AnswerTable.idQuery(id))?.let { n ->
                        updateMetadata(obj, n)
                    }
                }
                is ReportField2MultiAnswer -> {
                    db.getBlocking(ReportField2MultiAnswer::class.java, ReportField2MultiAnswerTable.idQuery(id))?.let { n ->
                        updateMetadata(obj, n)
                    }
                }
                is ExAssignee2Answer -> {
                    db.getBlocking(ExAssignee2Answer::class.java, ExAssignee2AnswerTable.idQuery(id))?.let { n ->
                        updateMetadata(obj, n)
                    }
                }
                is ExternalUser -> {
                    db.getBlocking(ExternalUser::class.java, ExternalUserTable.idQuery(id))?.let { n ->
                        updateMetadata(obj, n)
                    }
                }
                is ObservationNote -> {
                    db.getBlocking(ObservationNote::class.java, ObservationNoteTable.idQuery(id))?.let { n ->
                        updateMetadata(obj, n)
                    }
                }
                is PartyObservedAnswer -> {
                    db.getBlocking(PartyObservedAnswer::class.java, PartyObservedAnswerTable.idQuery(id))?.let { n ->
                        updateMetadata(obj, n)
                    }
                }
                is PartyObserved -> {
                    db.getBlocking(PartyObserved::class.java, PartyObservedTable.idQuery(id))?.let { n ->
                        updateMetadata(obj, n)
                    }
                }
                is TimeCard -> {
                    db.getBlocking(TimeCard::class.java, TimeCardTable.idQuery(id))?.let { n ->
                        updateMetadata(obj, n)
                    }
                }
                else -> {}
            }
        }
        // Runs in every case, after any comparison above has written into obj.
        putBlocking(db, obj)
    }

    /**
     * Pairs each incoming object with the stored object that has an equal _id, then compares the
     * pair. An incoming object with no match is left unchanged. Example: incoming _ids 1, 2 and 5
     * against stored rows 1 and 5 compare items 1 and 5, and item 2 gets no entries. Each lookup
     * is a linear search, so the work grows with incoming times stored count.
     */
    private fun <T : DbModel> updateMetadata(objects: List<T>, cur: List<T>) =
            objects.forEach {
                val c = cur.find { c -> c._id == it._id }
                c?.let { found -> updateMetadata(it, found) }
            }

    /**
     * The first element picks the branch, and the whole list is treated as that element's type, so
     * the list should hold a single model type. One query fetches the stored rows for all ids. The
     * list is compared in memory and then saved in one putListBlocking call. An empty list skips
     * the lookup and goes straight to the save.
     */
    fun <T : DbModel> putListBlocking(list: List<T>) {
        if (list.isNotEmpty()) {
            // Objects without an _id are left out of the query; they are still saved below, just
            // not compared. Example: _ids 4, null and 9 give ids 4 and 9.
            val ids = list.filter { it._id != null }.map { it._id!! }
            // Passed empty to every query below, so the query input comes from ids alone.
            val externalIds = emptyList<Long>()
            when (list[0]) {
                is Observation -> {
                    // Only list[0] was type-checked. This cast is not verified at runtime, so
                    // every element is assumed to be an Observation.
                    @Suppress("UNCHECKED_CAST")
                    (list as List<Observation>).let {
                        // A null result from getListBlocking skips the comparison for the whole
                        // list.
                        db.getListBlocking(Observation::class.java, ObservationTable.idsOrExternalIdsQuery(ids, externalIds))?.let { cur ->
                            updateMetadata(it, cur)
                        }
                    }
                }
                is Answer -> {
                    @Suppress("UNCHECKED_CAST")
                    (list as List<Answer>).let {
                        db.getListBlocking(Answer::class.java, AnswerTable.idsOrExternalIdsQuery(ids, externalIds))?.let { cur ->
                            try {
                                // processAnswers is wrapped so that an exception there is printed,
                                // and the metadata comparison and save still go ahead for the
                                // whole list.
                                processAnswers(it, cur)
                            } catch (t: Exception) {
                                t.printStackTrace()
                            }
                            // Runs after processAnswers here; the Observable path runs them in the
                            // opposite order, with the same result.
                            updateMetadata(it, cur)
                        }
                    }
                }
                is ReportField -> {
                    @Suppress("UNCHECKED_CAST")
                    (list as List<ReportField>).let {
                        // Stored rows come back in whatever order the query returns; pairing is by
                        // _id, not position.
                        db.getListBlocking(ReportField::class.java, ReportFieldTable.idsOrExternalIdsQuery(ids, externalIds))?.let { cur ->
                            updateMetadata(it, cur)
                        }
                    }
                }
                is Lesson -> {
                    @Suppress("UNCHECKED_CAST")
                    (list as List<Lesson>).let {
                        db.getListBlocking(Lesson::class.java, LessonTable.idsOrExternalIdsQuery(ids, externalIds))?.let { cur ->
                            updateMetadata(it, cur)
                        }
                    }
                }
                is ToolboxTalk -> {
                    @Suppress("UNCHECKED_CAST")
                    (list as List<ToolboxTalk>).let {
                        db.getListBlocking(ToolboxTalk::class.java, ToolboxTalkTable.idsOrExternalIdsQuery(ids, externalIds))?.let { cur ->
                            updateMetadata(it, cur)
                        }
                    }
                }
                is Image -> {
                    @Suppress("UNCHECKED_CAST")
                    (list as List<Image>).let {
                        db.getListBlocking(Image::class.java, ImageTable.idsOrExternalIdsQuery(ids, externalIds))?.let { cur ->
                            updateMetadata(it, cur)
                        }
                    }
                }
                is FileAttachment -> {
                    @Suppress("UNCHECKED_CAST")
                    (list as List<FileAttachment>).let {
                        db.getListBlocking(FileAttachment::class.java, FileAttachmentTable.idsOrExternalIdsQuery(ids, externalIds))?.let { cur ->
                            updateMetadata(it, cur)
                        }
                    }
                }
                is Signature -> {
                    @Suppress("UNCHECKED_CAST")
                    (list as List<Signature>).let {
                        db.getListBlocking(Signature::class.java, SignatureTable.idsOrExternalIdsQuery(ids, externalIds))?.let { cur ->
                            updateMetadata(it, cur)
                        }
                    }
                }
                is Sketch -> {
                    @Suppress("UNCHECKED_CAST")
                    (list as List<Sketch>).let {
                        db.getListBlocking(Sketch::class.java, SketchTable.idsOrExternalIdsQuery(ids, externalIds))?.let { cur ->
                            updateMetadata(it, cur)
                        }
                    }
                }
                is Note -> {
                    @Suppress("UNCHECKED_CAST")
                    (list as List<Note>).let {
                        db.getListBlocking(Note::class.java, NoteTable.idsOrExternalIdsQuery(ids, externalIds))?.let { cur ->
                            updateMetadata(it, cur)
                        }
                    }
                }
                is CorrectiveAction -> {
                    @Suppress("UNCHECKED_CAST")
                    (list as List<CorrectiveAction>).let {
                        db.getListBlocking(CorrectiveAction::class.java, CorrectiveActionTable.idsOrExternalIdsQuery(ids, externalIds))?.let { cur ->
                            updateMetadata(it, cur)
                        }
                    }
                }
                is InAssignee2Answer -> {
                    @Suppress("UNCHECKED_CAST")
                    (list as List<InAssignee2Answer>).let {
                        db.getListBlocking(InAssignee2Answer::class.java, InAssignee2AnswerTable.idsOrExternalIdsQuery(ids, externalIds))?.let { cur ->
                            updateMetadata(it, cur)
                        }
                    }
                }
                is ReportField2MultiAnswer -> {
                    @Suppress("UNCHECKED_CAST")
                    (list as List<ReportField2MultiAnswer>).let {
                        db.getListBlocking(ReportField2MultiAnswer::class.java, ReportField2MultiAnswerTable.idsOrExternalIdsQuery(ids, externalIds))?.let { cur ->
                            updateMetadata(it, cur)
                        }
                    }
                }
                is ExAssignee2Answer -> {
                    @Suppress("UNCHECKED_CAST")
                    (list as List<ExAssignee2Answer>).let {
                        db.getListBlocking(ExAssignee2Answer::class.java, ExAssignee2AnswerTable.idsOrExternalIdsQuery(ids, externalIds))?.let { cur ->
                            updateMetadata(it, cur)
                        }
                    }
                }
                is ExternalUser -> {
                    @Suppress("UNCHECKED_CAST")
                    (list as List<ExternalUser>).let {
                        db.getListBlocking(ExternalUser::class.java, ExternalUserTable.idsOrExternalIdsQuery(ids, externalIds))?.let { cur ->
                            updateMetadata(it, cur)
                        }
                    }
                }
                is ObservationNote -> {
                    @Suppress("UNCHECKED_CAST")
                    (list as List<ObservationNote>).let {
                        db.getListBlocking(ObservationNote::class.java, ObservationNoteTable.idsOrExternalIdsQuery(ids, externalIds))?.let { cur ->
                            updateMetadata(it, cur)
                        }
                    }
                }
                is PartyObservedAnswer -> {
                    @Suppress("UNCHECKED_CAST")
                    (list as List<PartyObservedAnswer>).let {
                        db.getListBlocking(PartyObservedAnswer::class.java, PartyObservedAnswerTable.idsOrExternalIdsQuery(ids, externalIds))?.let { cur ->
                            updateMetadata(it, cur)
                        }
                    }
                }
                is PartyObserved -> {
                    @Suppress("UNCHECKED_CAST")
                    (list as List<PartyObserved>).let {
                        db.getListBlocking(PartyObserved::class.java, PartyObservedTable.idsOrExternalIdsQuery(ids, externalIds))?.let { cur ->
                            updateMetadata(it, cur)
                        }
                    }
                }
                is TimeCard -> {
                    @Suppress("UNCHECKED_CAST")
                    (list as List<TimeCard>).let {
                        db.getListBlocking(TimeCard::class.java, TimeCardTable.idsOrExternalIdsQuery(ids, externalIds))?.let { cur ->
                            updateMetadata(it, cur)
                        }
                    }
                }
            }
        }
        // Saves the list whether or not it was compared; an empty list also reaches this call.
        putListBlocking(db, list)
    }

    /**
     * Observable form of putListBlocking. The ids and the branch are chosen the same way, but
     * nothing is queried or saved until subscription. When no branch matches, the result is the
     * plain put at the end.
     */
    fun <T : DbModel> putListAsObservable(list: List<T>): Observable<PutResults<T>> {
        if (list.isNotEmpty()) {
            // Same filtering as putListBlocking: objects with a null _id are saved but never
            // compared.
            val ids = list.filter { it._id != null }.map { it._id!! }
            val externalIds = emptyList<Long>()
            // A matched branch's Observable is returned, so its put runs after the lookup.
            @Suppress("UNCHECKED_CAST")
            val lookup = when (list[0]) {
                is Observation -> {
                    @Suppress("UNCHECKED_CAST")
                    (list as List<Observation>).let {
                        // it is the same list instance as list, so the objects stamped by the
                        // comparison are the ones passed to the put.
                        db.getOneListAsObservable(Observation::class.java, ObservationTable.idsOrExternalIdsQuery(ids, externalIds)).flatMap { cur ->
                            updateMetadata(it, cur)
                            putListAsObservable(db, list)
                        }
                    }
                }
                is Answer -> {
                    @Suppress("UNCHECKED_CAST")
                    (list as List<Answer>).let {
                        // The comparison runs before processAnswers here, the reverse of
                        // putListBlocking. The two touch different fields, so the outcome is the
                        // same.
                        db.getOneListAsObservable(Answer::class.java, AnswerTable.idsOrExternalIdsQuery(ids, externalIds)).flatMap { cur ->
                            updateMetadata(it, cur)
                            // A failure in processAnswers is printed and swallowed, so the list is
                            // still saved.
                            try {
                                processAnswers(it, cur)
                            } catch (t: Exception) {
                                t.printStackTrace()
                            }
                            putListAsObservable(db, list)
                        }
                    }
                }
                is ReportField -> {
                    @Suppress("UNCHECKED_CAST")
                    (list as List<ReportField>).let {
                        // Report fields in a list each get the offset time computed during their
                        // own comparison.
                        db.getOneListAsObservable(ReportField::class.java, ReportFieldTable.idsOrExternalIdsQuery(ids, externalIds)).flatMap { cur ->
                            updateMetadata(it, cur)
                            putListAsObservable(db, list)
                        }
                    }
                }
                is Lesson -> {
                    @Suppress("UNCHECKED_CAST")
                    (list as List<Lesson>).let {
                        db.getOneListAsObservable(Lesson::class.java, LessonTable.idsOrExternalIdsQuery(ids, externalIds)).flatMap { cur ->
                            updateMetadata(it, cur)
                            putListAsObservable(db, list)
                        }
                    }
                }
                is ToolboxTalk -> {
                    @Suppress("UNCHECKED_CAST")
                    (list as List<ToolboxTalk>).let {
                        // Toolbox talks in a list are stamped without the 500 ms subtraction, as
                        // in the single-object paths.
                        db.getOneListAsObservable(ToolboxTalk::class.java, ToolboxTalkTable.idsOrExternalIdsQuery(ids, externalIds)).flatMap { cur ->
                            updateMetadata(it, cur)
                            putListAsObservable(db, list)
                        }
                    }
                }
                is Image -> {
                    @Suppress("UNCHECKED_CAST")
                    (list as List<Image>).let {
                        db.getOneListAsObservable(Image::class.java, ImageTable.idsOrExternalIdsQuery(ids, externalIds)).flatMap { cur ->
                            updateMetadata(it, cur)
                            putListAsObservable(db, list)
                        }
                    }
                }
                is FileAttachment -> {
                    @Suppress("UNCHECKED_CAST")
                    (list as List<FileAttachment>).let {
                        // File attachments use FileAttachmentTable constant names as keys, the
                        // same in list and single saves.
                        db.getOneListAsObservable(FileAttachment::class.java, FileAttachmentTable.idsOrExternalIdsQuery(ids, externalIds)).flatMap { cur ->
                            updateMetadata(it, cur)
                            putListAsObservable(db, list)
                        }
                    }
                }
                is Signature -> {
                    @Suppress("UNCHECKED_CAST")
                    (list as List<Signature>).let {
                        db.getOneListAsObservable(Signature::class.java, SignatureTable.idsOrExternalIdsQuery(ids, externalIds)).flatMap { cur ->
                            updateMetadata(it, cur)
                            putListAsObservable(db, list)
                        }
                    }
                }
                is Sketch -> {
                    @Suppress("UNCHECKED_CAST")
                    (list as List<Sketch>).let {
                        db.getOneListAsObservable(Sketch::class.java, SketchTable.idsOrExternalIdsQuery(ids, externalIds)).flatMap { cur ->
                            updateMetadata(it, cur)
                            putListAsObservable(db, list)
                        }
                    }
                }
                is Note -> {
                    @Suppress("UNCHECKED_CAST")
                    (list as List<Note>).let {
                        db.getOneListAsObservable(Note::class.java, NoteTable.idsOrExternalIdsQuery(ids, externalIds)).flatMap { cur ->
                            updateMetadata(it, cur)
                            putListAsObservable(db, list)
                        }
                    }
                }
                is CorrectiveAction -> {
                    @Suppress("UNCHECKED_CAST")
                    (list as List<CorrectiveAction>).let {
                        db.getOneListAsObservable(CorrectiveAction::class.java, CorrectiveActionTable.idsOrExternalIdsQuery(ids, externalIds)).flatMap { cur ->
                            updateMetadata(it, cur)
                            putListAsObservable(db, list)
                        }
                    }
                }
                is InAssignee2Answer -> {
                    @Suppress("UNCHECKED_CAST")
                    (list as List<InAssignee2Answer>).let {
                        db.getOneListAsObservable(InAssignee2Answer::class.java, InAssignee2AnswerTable.idsOrExternalIdsQuery(ids, externalIds)).flatMap { cur ->
                            updateMetadata(it, cur)
                            putListAsObservable(db, list)
                        }
                    }
                }
                is ReportField2MultiAnswer -> {
                    @Suppress("UNCHECKED_CAST")
                    (list as List<ReportField2MultiAnswer>).let {
                        db.getOneListAsObservable(ReportField2MultiAnswer::class.java, ReportField2MultiAnswerTable.idsOrExternalIdsQuery(ids, externalIds)).flatMap { cur ->
                            updateMetadata(it, cur)
                            putListAsObservable(db, list)
                        }
                    }
                }
                is ExAssignee2Answer -> {
                    @Suppress("UNCHECKED_CAST")
                    (list as List<ExAssignee2Answer>).let {
                        db.getOneListAsObservable(ExAssignee2Answer::class.java, ExAssignee2AnswerTable.idsOrExternalIdsQuery(ids, externalIds)).flatMap { cur ->
                            updateMetadata(it, cur)
                            putListAsObservable(db, list)
                        }
                    }
                }
                is ExternalUser -> {
                    @Suppress("UNCHECKED_CAST")
                    (list as List<ExternalUser>).let {
                        db.getOneListAsObservable(ExternalUser::class.java, ExternalUserTable.idsOrExternalIdsQuery(ids, externalIds)).flatMap { cur ->
                            updateMetadata(it, cur)
                            putListAsObservable(db, list)
                        }
                    }
                }
                is ObservationNote -> {
                    @Suppress("UNCHECKED_CAST")
                    (list as List<ObservationNote>).let {
                        db.getOneListAsObservable(ObservationNote::class.java, ObservationNoteTable.idsOrExternalIdsQuery(ids, externalIds)).flatMap { cur ->
                            updateMetadata(it, cur)
                            putListAsObservable(db, list)
                        }
                    }
                }
                is PartyObservedAnswer -> {
                    @Suppress("UNCHECKED_CAST")
                    (list as List<PartyObservedAnswer>).let {
                        db.getOneListAsObservable(PartyObservedAnswer::class.java, PartyObservedAnswerTable.idsOrExternalIdsQuery(ids, externalIds)).flatMap { cur ->
                            updateMetadata(it, cur)
                            putListAsObservable(db, list)
                        }
                    }
                }
                is PartyObserved -> {
                    @Suppress("UNCHECKED_CAST")
                    (list as List<PartyObserved>).let {
                        db.getOneListAsObservable(PartyObserved::class.java, PartyObservedTable.idsOrExternalIdsQuery(ids, externalIds)).flatMap { cur ->
                            updateMetadata(it, cur)
                            putListAsObservable(db, list)
                        }
                    }
                }
                is TimeCard -> {
                    @Suppress("UNCHECKED_CAST")
                    (list as List<TimeCard>).let {
                        db.getOneListAsObservable(TimeCard::class.java, TimeCardTable.idsOrExternalIdsQuery(ids, externalIds)).flatMap { cur ->
                            updateMetadata(it, cur)
                            putListAsObservable(db, list)
                        }
                    }
                }
                else -> null
            } as Observable<PutResults<T>>?
            if (lookup != null) return lookup
        }
        // Reached for an empty list or an unmatched first element; saves without any lookup.
        return putListAsObservable(db, list)
    }

    /**
     * Dispatches on the incoming object's type and runs that type's comparison only when the
     * stored object has the same type; otherwise nothing is written. Each comparison writes
     * entries only for fields that differ. An unchanged object therefore keeps its metadata map
     * exactly as it was, including a null map.
     */
    private fun <T : DbModel> updateMetadata(item: T, dbItem: T) {
        when (item) {
            is Answer -> if (dbItem is Answer) updateAnswerMetadata(item, dbItem)
            is Observation -> if (dbItem is Observation) updateObservationMetadata(item, dbItem)
            is ReportField -> if (dbItem is ReportField) updateReportFieldMetadata(item, dbItem)
            is Lesson -> if (dbItem is Lesson) updateLessonMetadata(item, dbItem)
            is ToolboxTalk -> if (dbItem is ToolboxTalk) updateToolboxTalkMetadata(item, dbItem)
            is Note -> if (dbItem is Note) updateNoteMetadata(item, dbItem)
            is ToolboxNote -> if (dbItem is ToolboxNote) updateToolboxNoteMetadata(item, dbItem)
            is CorrectiveAction -> if (dbItem is CorrectiveAction) updateCorrectiveActionMetadata(item, dbItem)
            is Report -> if (dbItem is Report) updateReportMetadata(item, dbItem)
            is Image -> if (dbItem is Image) updateImageMetadata(item, dbItem)
            is FileAttachment -> if (dbItem is FileAttachment) updateFileAttachmentMetadata(item, dbItem)
            is Signature -> if (dbItem is Signature) updateSignatureMetadata(item, dbItem)
            is Sketch -> if (dbItem is Sketch) updateSketchMetadata(item, dbItem)
            is InAssignee2Answer -> if (dbItem is InAssignee2Answer) updateInAssignee2AnswerMetadata(item, dbItem)
            is ReportField2MultiAnswer -> if (dbItem is ReportField2MultiAnswer) updateReportField2MultiAnswerMetadata(item, dbItem)
            is ExAssignee2Answer -> if (dbItem is ExAssignee2Answer) updateExAssignee2AnswerMetadata(item, dbItem)
            is ExternalUser -> if (dbItem is ExternalUser) updateExternalUserMetadata(item, dbItem)
            is ObservationNote -> if (dbItem is ObservationNote) updateObservationNoteMetadata(item, dbItem)
            is PartyObservedAnswer -> if (dbItem is PartyObservedAnswer) updatePartyObservedAnswerMetadata(item, dbItem)
            is PartyObserved -> if (dbItem is PartyObserved) updatePartyObservedMetadata(item, dbItem)
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun log(message: String) {
    }

    /**
     * Overwrites any earlier entry for the key, so only the latest change per field is kept. The
     * entry is built from userId alone.
     */
    private fun updateMetaInfo(current: MutableMap<String, MetaInfo>, key: String) {
        current[key] = MetaInfo(userId)
    }

    /**
     * Like the plain writer, but the entry also carries the given time formatted by
     * ISO8601Date.formatMetadata.
     */
    private fun updateMetaInfoWithOffset(current: MutableMap<String, MetaInfo>, key: String, time: Long) {
        current[key] = MetaInfo(userId, ISO8601Date.formatMetadata(time))
    }

    /**
     * The parameter db here is the stored copy and shadows the StorIOSQLite field. Every field
     * changed in one call shares the single time taken at the top.
     */
    private fun updateObservationMetadata(current: Observation, db: Observation) {
        // Local clock in milliseconds plus the sync offset, minus 500 ms. Example: clock 10,000
        // and offset 2,000 give 11,500; an offset of -3,000 gives 6,500.
        val time = Date().time + timeSyncManager.currentOffset - 500L

        // Keys are the names written into the metadata map, not the property names; for example,
        // createdAt is stored under date_created.
        if (current.user != db.user) updateMetaInfoWithOffset(current, "user", time)
        if (current.createdAt != db.createdAt) updateMetaInfoWithOffset(current, "date_created", time)
        if (current.project != db.project) updateMetaInfoWithOffset(current, "project", time)
        if (current.category != db.category) updateMetaInfoWithOffset(current, "category", time)
        if (current.clientObjectKey != db.clientObjectKey) updateMetaInfoWithOffset(current, "client_object_key", time)

        if (current.lat != db.lat) updateMetaInfoWithOffset(current, "lat", time)
        // lng is stored under the key lon, as in every other comparison here.
        if (current.lng != db.lng) updateMetaInfoWithOffset(current, "lon", time)
        if (current.locationRadius != db.locationRadius) updateMetaInfoWithOffset(current, "location_radius", time)
        if (current.locationAge != db.locationAge) updateMetaInfoWithOffset(current, "location_age", time)

    }

    @Suppress("DEPRECATION")
    @Deprecated("for offset features use updateMetaInfoWithOffset impl")
    private fun updateMetaInfo(current: Observation, key: String) {
        if (current.metadata == null) current.metadata = mutableMapOf()
        updateMetaInfo(current.metadata!!, key)
    }

    /**
     * Creates the metadata map on first use, so an object with a null map still receives entries.
     */
    private fun updateMetaInfoWithOffset(current: Observation, key: String, time: Long) {

        if (current.metadata == null) current.metadata = mutableMapOf()
        updateMetaInfoWithOffset(current.metadata!!, key, time)
    }

    /**
     * externalQuestionId and externalObservationId are stored under question and observation. The
     * shadowing db parameter is the stored answer.
     */
    private fun updateAnswerMetadata(current: Answer, db: Answer) {
        // Same time rule as observations: clock plus offset minus 500 ms.
        val time = Date().time + timeSyncManager.currentOffset - 500L

        if (current.user != db.user) updateMetaInfoWithOffset(current, "user", time)
        if (current.answer != db.answer) updateMetaInfoWithOffset(current, "answer", time)
        if (current.severity != db.severity) updateMetaInfoWithOffset(current, "severity", time)
        if (current.externalQuestionId != db.externalQuestionId) updateMetaInfoWithOffset(current, "question", time)
        if (current.clientObjectKey != db.clientObjectKey) updateMetaInfoWithOffset(current, "client_object_key", time)
        if (current.lat != db.lat) updateMetaInfoWithOffset(current, "lat", time)
        if (current.lng != db.lng) updateMetaInfoWithOffset(current, "lon", time)
        if (current.locationRadius != db.locationRadius) updateMetaInfoWithOffset(current, "location_radius", time)
        if (current.locationAge != db.locationAge) updateMetaInfoWithOffset(current, "location_age", time)
        if (current.externalObservationId != db.externalObservationId) updateMetaInfoWithOffset(current, "observation", time)
        if (current.reference != db.reference) updateMetaInfoWithOffset(current, "reference", time)
        if (current.assignedTo != db.assignedTo) updateMetaInfoWithOffset(current, "assigned_to", time)

    }


    @Suppress("DEPRECATION")
    @Deprecated("for offset features use updateMetaInfoWithOffset impl")
    private fun updateMetaInfo(current: Answer, key: String) {
        if (current.metadata == null) current.metadata = mutableMapOf()
        updateMetaInfo(current.metadata!!, key)
    }

    /**
     * Timed writer for answers; creates the map if it is null before delegating.
     */
    private fun updateMetaInfoWithOffset(current: Answer, key: String, time: Long) {

        if (current.metadata == null) current.metadata = mutableMapOf()
        updateMetaInfoWithOffset(current.metadata!!, key, time)
    }

    /**
     * Sets lastAnswerChanged to true when the answer differs from the stored one or
     * submitForApproval is set. The one exception is a move from FOLLOW_UP_REQUIRED to
     * PENDING_REVIEW, which always gives false. Examples: stored FOLLOW_UP_REQUIRED, new
     * PENDING_REVIEW gives false even with submitForApproval; stored PENDING_REVIEW, new
     * FOLLOW_UP_REQUIRED gives true; equal values give exactly submitForApproval. The previous
     * flag value is always overwritten.
     */
    private fun processAnswer(answer: Answer, old: Answer) {
        answer.lastAnswerChanged = (
                (
                        old.answer != AnswerValue.FOLLOW_UP_REQUIRED
                                || answer.answer != AnswerValue.PENDING_REVIEW
                        )
                        && (old.answer != answer.answer || answer.submitForApproval)
                )
    }

    /**
     * Finds the stored answer by id, unlike the _id pairing used for metadata. An answer with no
     * stored match is compared with itself, which makes its lastAnswerChanged equal
     * submitForApproval. With duplicate ids, the first stored match wins.
     */
    private fun processAnswers(newAnswers: List<Answer>, oldAnswers: List<Answer>) =
        newAnswers.forEach {
            processAnswer(it, oldAnswers.find { o -> o.id == it.id } ?: it)
        }

    /**
     * All changed fields share one time with the 500 ms subtraction. externalReportId and
     * externalFieldId become report and field.
     */
    private fun updateReportFieldMetadata(current: ReportField, db: ReportField) {
        val time = Date().time + timeSyncManager.currentOffset - 500L
        if (current.externalReportId != db.externalReportId) updateMetaInfoWithOffset(current, "report", time)
        if (current.externalFieldId != db.externalFieldId) updateMetaInfoWithOffset(current, "field", time)
        if (current.setId != db.setId) updateMetaInfoWithOffset(current, "set_id", time)
        if (current.text != db.text) updateMetaInfoWithOffset(current, "text", time)
        if (current.date != db.date) updateMetaInfoWithOffset(current, "date", time)
        if (current.time != db.time) updateMetaInfoWithOffset(current, "time", time)
        if (current.mapSnapshot != db.mapSnapshot) updateMetaInfoWithOffset(current, "map_snapshot", time)
    }

    @Suppress("DEPRECATION")
    @Deprecated("for offset features use updateMetaInfoWithOffset impl")
    private fun updateMetaInfo(current: ReportField, key: String) {
        if (current.metadata == null) current.metadata = mutableMapOf()
        updateMetaInfo(current.metadata!!, key)
    }

    /**
     * Timed writer for report fields; creates the map if it is null first.
     */
    private fun updateMetaInfoWithOffset(current: ReportField, key: String, time: Long) {

        if (current.metadata == null) current.metadata = mutableMapOf()
        updateMetaInfoWithOffset(current.metadata!!, key, time)
    }

    /**
     * Uses the plain overload, so entries carry userId only. isDeleted is stored under deleted and
     * lng under lon.
     */
    private fun updateLessonMetadata(current: Lesson, db: Lesson) {
        if (current.isActive != db.isActive) updateMetaInfo(current, "is_active")
        if (current.isDeleted != db.isDeleted) updateMetaInfo(current, "deleted")
        if (current.type != db.type) updateMetaInfo(current, "type")
        if (current.category != db.category) updateMetaInfo(current, "category")
        if (current.priority != db.priority) updateMetaInfo(current, "priority")
        if (current.description != db.description) updateMetaInfo(current, "description")
        if (current.lat != db.lat) updateMetaInfo(current, "lat")
        if (current.lng != db.lng) updateMetaInfo(current, "lon")
        if (current.locationRadius != db.locationRadius) updateMetaInfo(current, "location_radius")
        if (current.locationAge != db.locationAge) updateMetaInfo(current, "location_age")
        if (current.clientObjectKey != db.clientObjectKey) updateMetaInfo(current, "client_object_key")

    }

    /**
     * Metadata maps may arrive null. This overload, like the other plain ones, creates an empty
     * mutable map first, so the shared writer always receives a map.
     */
    @Suppress("DEPRECATION")
    private fun updateMetaInfo(current: Lesson, key: String) {
        if (current.metadata == null) current.metadata = mutableMapOf()
        updateMetaInfo(current.metadata!!, key)
    }

    /**
     * The time here has no 500 ms subtraction. Example: clock 10,000 ms and offset 2,000 give
     * 12,000.
     */
    private fun updateToolboxTalkMetadata(current: ToolboxTalk, db: ToolboxTalk) {
        val time = Date().time + timeSyncManager.currentOffset

        if (current.isDeleted != db.isDeleted) updateMetaInfoWithOffset(current, "deleted", time)
        if (current.createdAt != db.createdAt) updateMetaInfoWithOffset(current, "date_created", time)
        if (current.startDate != db.startDate) updateMetaInfoWithOffset(current, "start_date", time)
        if (current.endDate != db.endDate) updateMetaInfoWithOffset(current, "end_date", time)
        if (current.clientObjectKey != db.clientObjectKey) updateMetaInfoWithOffset(current, "client_object_key", time)
        // The external ids are stored under project, topic and user.
        if (current.externalProjectId != db.externalProjectId) updateMetaInfoWithOffset(current, "project", time)
        if (current.externalTopicId != db.externalTopicId) updateMetaInfoWithOffset(current, "topic", time)
        if (current.externalUserId != db.externalUserId) updateMetaInfoWithOffset(current, "user", time)
        if (current.lat != db.lat) updateMetaInfoWithOffset(current, "lat", time)
        if (current.lng != db.lng) updateMetaInfoWithOffset(current, "lon", time)
        if (current.locationRadius != db.locationRadius) updateMetaInfoWithOffset(current, "location_radius", time)
        if (current.locationAge != db.locationAge) updateMetaInfoWithOffset(current, "location_age", time)
    }

    @Suppress("DEPRECATION")
    @Deprecated("for offset features use updateMetaInfoWithOffset impl")
    private fun updateMetaInfo(current: ToolboxTalk, key: String) {
        if (current.metadata == null) current.metadata = mutableMapOf()
        updateMetaInfo(current.metadata!!, key)
    }

    /**
     * Timed writer for toolbox talks; creates the map if it is null first.
     */
    private fun updateMetaInfoWithOffset(current: ToolboxTalk, key: String, time: Long) {
        if (current.metadata == null) current.metadata = mutableMapOf()
        updateMetaInfoWithOffset(current.metadata!!, key, time)
    }

    /**
     * author goes under user and externalAnswerId under answer. Entries carry no time.
     */
    private fun updateNoteMetadata(current: Note, db: Note) {
        if (current.isVisible != db.isVisible) updateMetaInfo(current, "is_visible")
        if (current.externalContact != db.externalContact) updateMetaInfo(current, "external_contact")
        if (current.author != db.author) updateMetaInfo(current, "user")
        if (current.externalAnswerId != db.externalAnswerId) updateMetaInfo(current, "answer")
        if (current.isDeleted != db.isDeleted) updateMetaInfo(current, "deleted")
        if (current.createdAt != db.createdAt) updateMetaInfo(current, "date_created")
        if (current.text != db.text) updateMetaInfo(current, "text")
    }

    @Suppress("DEPRECATION")
    private fun updateMetaInfo(current: Note, key: String) {
        if (current.metadata == null) current.metadata = mutableMapOf()
        updateMetaInfo(current.metadata!!, key)
    }


    /**
     * Same checks as for notes, but externalAnswerId is stored under toolbox instead of answer.
     */
    private fun updateToolboxNoteMetadata(current: ToolboxNote, db: ToolboxNote) {
        if (current.isVisible != db.isVisible) updateMetaInfo(current, "is_visible")
        if (current.externalContact != db.externalContact) updateMetaInfo(current, "external_contact")
        if (current.author != db.author) updateMetaInfo(current, "user")
        if (current.externalAnswerId != db.externalAnswerId) updateMetaInfo(current, "toolbox")
        if (current.isDeleted != db.isDeleted) updateMetaInfo(current, "deleted")
        if (current.createdAt != db.createdAt) updateMetaInfo(current, "date_created")
        if (current.text != db.text) updateMetaInfo(current, "text")
    }

    @Suppress("DEPRECATION")
    private fun updateMetaInfo(current: ToolboxNote, key: String) {
        if (current.metadata == null) current.metadata = mutableMapOf()
        updateMetaInfo(current.metadata!!, key)
    }


    /**
     * Same fields and keys as updateNoteMetadata, including answer for externalAnswerId.
     */
    private fun updateCorrectiveActionMetadata(current: CorrectiveAction, db: CorrectiveAction) {
        if (current.isVisible != db.isVisible) updateMetaInfo(current, "is_visible")
        if (current.externalContact != db.externalContact) updateMetaInfo(current, "external_contact")
        if (current.author != db.author) updateMetaInfo(current, "user")
        if (current.externalAnswerId != db.externalAnswerId) updateMetaInfo(current, "answer")
        if (current.isDeleted != db.isDeleted) updateMetaInfo(current, "deleted")
        if (current.createdAt != db.createdAt) updateMetaInfo(current, "date_created")
        if (current.text != db.text) updateMetaInfo(current, "text")
    }

    @Suppress("DEPRECATION")
    private fun updateMetaInfo(current: CorrectiveAction, key: String) {
        if (current.metadata == null) current.metadata = mutableMapOf()
        updateMetaInfo(current.metadata!!, key)
    }


    /**
     * Compares status, name and dates, then the metadata map itself. The stored row's map takes
     * part in the comparison, not just its scalar fields.
     */
    private fun updatePartyObservedMetadata(current: PartyObserved, db: PartyObserved) {
        if (current.isActive != db.isActive) updateMetaInfo(current, "is_active")
        if (current.isDeleted != db.isDeleted) updateMetaInfo(current, "deleted")
        if (current.name != db.name) updateMetaInfo(current, "name")
        if (current.createdAt != db.createdAt) updateMetaInfo(current, "date_created")
        if (current.updatedAt != db.updatedAt) updateMetaInfo(current, "date_updated")
        // Runs after the checks above, which may already have added entries to current.metadata,
        // so the map compared here includes them.
        if (current.metadata != db.metadata) updateMetaInfo(current, "metadata")
    }

    @Suppress("DEPRECATION")
    private fun updateMetaInfo(current: PartyObserved, key: String) {
        if (current.metadata == null) current.metadata = mutableMapOf()
        updateMetaInfo(current.metadata!!, key)
    }


    /**
     * author maps to user and externalAnswerId to answer, as for notes; partyObserved maps to
     * party_observed.
     */
    private fun updatePartyObservedAnswerMetadata(current: PartyObservedAnswer, db: PartyObservedAnswer) {
        if (current.partyObserved != db.partyObserved) updateMetaInfo(current, "party_observed")
        if (current.externalAnswerId != db.externalAnswerId) updateMetaInfo(current, "answer")
        if (current.text != db.text) updateMetaInfo(current, "text")
        if (current.isDeleted != db.isDeleted) updateMetaInfo(current, "deleted")
        if (current.externalContact != db.externalContact) updateMetaInfo(current, "external_contact")
        if (current.author != db.author) updateMetaInfo(current, "user")
        if (current.createdAt != db.createdAt) updateMetaInfo(current, "date_created")
    }

    @Suppress("DEPRECATION")
    private fun updateMetaInfo(current: PartyObservedAnswer, key: String) {
        if (current.metadata == null) current.metadata = mutableMapOf()
        updateMetaInfo(current.metadata!!, key)
    }


    /**
     * applicationId is stored under application, while requiredAlert and synchronised keep their
     * property names as keys.
     */
    private fun updateReportMetadata(current: Report, db: Report) {
        if (current.createdAt != db.createdAt) updateMetaInfo(current, "date_created")
        if (current.externalFormId != db.externalFormId) updateMetaInfo(current, "form")
        if (current.externalProjectId != db.externalProjectId) updateMetaInfo(current, "project")
        if (current.userId != db.userId) updateMetaInfo(current, "user")
        if (current.clientObjectKey != db.clientObjectKey) updateMetaInfo(current, "client_object_key")
        if (current.synchronised != db.synchronised) updateMetaInfo(current, "synchronised")
        if (current.lat != db.lat) updateMetaInfo(current, "lat")
        if (current.lng != db.lng) updateMetaInfo(current, "lon")
        if (current.locationRadius != db.locationRadius) updateMetaInfo(current, "location_radius")
        if (current.locationAge != db.locationAge) updateMetaInfo(current, "location_age")
        if (current.applicationId != db.applicationId) updateMetaInfo(current, "application")
        if (current.requiredAlert != db.requiredAlert) updateMetaInfo(current, "requiredAlert")
    }

    @Suppress("DEPRECATION")
    private fun updateMetaInfo(current: Report, key: String) {
        if (current.metadata == null) current.metadata = mutableMapOf()
        updateMetaInfo(current.metadata!!, key)
    }

    /**
     * Keys come from the name of FileAttachmentTable constants, so renaming a constant changes the
     * key written. locationRadius is stamped under the LOCATION_ACCURACY constant, and lng is
     * checked before lat.
     */
    private fun updateFileAttachmentMetadata(current: FileAttachment, db: FileAttachment) {
        if (current.name != db.name) updateMetaInfo(current, FileAttachmentTable.NAME.name)
        if (current.extension != db.extension) updateMetaInfo(current, FileAttachmentTable.EXTENSION.name)
        if (current.size != db.size) updateMetaInfo(current, FileAttachmentTable.SIZE.name)
        if (current.mimeType != db.mimeType) updateMetaInfo(current, FileAttachmentTable.MIME_TYPE.name)
        if (current.path != db.path) updateMetaInfo(current, FileAttachmentTable.PATH.name)
        if (current.url != db.url) updateMetaInfo(current, FileAttachmentTable.URL.name)
        if (current.uploadedAt != db.uploadedAt) updateMetaInfo(current, FileAttachmentTable.UPLOADED_AT.name)
        if (current.user != db.user) updateMetaInfo(current, FileAttachmentTable.USER.name)
        if (current.ownerId != db.ownerId) updateMetaInfo(current, FileAttachmentTable.OWNER_ID.name)
        if (current.ownerType != db.ownerType) updateMetaInfo(current, FileAttachmentTable.OWNER_TYPE.name)
        if (current.lng != db.lng) updateMetaInfo(current, FileAttachmentTable.LNG.name)
        if (current.lat != db.lat) updateMetaInfo(current, FileAttachmentTable.LAT.name)
        if (current.locationRadius != db.locationRadius) updateMetaInfo(current, FileAttachmentTable.LOCATION_ACCURACY.name)
        if (current.locationAge != db.locationAge) updateMetaInfo(current, FileAttachmentTable.LOCATION_AGE.name)
        if (current.isDeleted != db.isDeleted) updateMetaInfo(current, FileAttachmentTable.IS_DELETED.name)
        if (current.externalContact != db.externalContact) updateMetaInfo(current, FileAttachmentTable.EXTERNAL_CONTACT.name)
    }

    @Suppress("DEPRECATION")
    private fun updateMetaInfo(current: FileAttachment, key: String) {
        if (current.metadata == null) current.metadata = mutableMapOf()
        updateMetaInfo(current.metadata!!, key)
    }

    /**
     * url is stored under image; the other keys follow the note and location conventions.
     */
    private fun updateImageMetadata(current: Image, db: Image) {
        if (current.isVisible != db.isVisible) updateMetaInfo(current, "is_visible")
        if (current.user != db.user) updateMetaInfo(current, "user")
        if (current.externalContact != db.externalContact) updateMetaInfo(current, "external_contact")
        if (current.url != db.url) updateMetaInfo(current, "image")
        if (current.lat != db.lat) updateMetaInfo(current, "lat")
        if (current.lng != db.lng) updateMetaInfo(current, "lon")
        if (current.locationRadius != db.locationRadius) updateMetaInfo(current, "location_radius")
        if (current.locationAge != db.locationAge) updateMetaInfo(current, "location_age")
        if (current.isDeleted != db.isDeleted) updateMetaInfo(current, "deleted")
    }

    @Suppress("DEPRECATION")
    private fun updateMetaInfo(current: Image, key: String) {
        if (current.metadata == null) current.metadata = mutableMapOf()
        updateMetaInfo(current.metadata!!, key)
    }


    /**
     * name goes under printed_name; no time is recorded.
     */
    private fun updateSignatureMetadata(current: Signature, db: Signature) {
        if (current.name != db.name) updateMetaInfo(current, "printed_name")
        if (current.isDeleted != db.isDeleted) updateMetaInfo(current, "deleted")
        if (current.image != db.image) updateMetaInfo(current, "image")
    }

    @Suppress("DEPRECATION")
    private fun updateMetaInfo(current: Signature, key: String) {
        if (current.metadata == null) current.metadata = mutableMapOf()
        updateMetaInfo(current.metadata!!, key)
    }

    /**
     * Uses the same three checks and keys as updateSignatureMetadata.
     */
    private fun updateSketchMetadata(current: Sketch, db: Sketch) {
        if (current.name != db.name) updateMetaInfo(current, "printed_name")
        if (current.isDeleted != db.isDeleted) updateMetaInfo(current, "deleted")
        if (current.image != db.image) updateMetaInfo(current, "image")
    }

    @Suppress("DEPRECATION")
    private fun updateMetaInfo(current: Sketch, key: String) {
        if (current.metadata == null) current.metadata = mutableMapOf()
        updateMetaInfo(current.metadata!!, key)
    }


    /**
     * answerId keeps the camel-case key answerId here, while ExAssignee2Answer stores its answerId
     * under answer.
     */
    private fun updateInAssignee2AnswerMetadata(current: InAssignee2Answer, db: InAssignee2Answer) {
        if (current.isDeleted != db.isDeleted) updateMetaInfo(current, "deleted")
        if (current.user != db.user) updateMetaInfo(current, "user")
        if (current.answerId != db.answerId) updateMetaInfo(current, "answerId")
    }

    @Suppress("DEPRECATION")
    private fun updateMetaInfo(current: InAssignee2Answer, key: String) {
        if (current.metadata == null) current.metadata = mutableMapOf()
        updateMetaInfo(current.metadata!!, key)
    }


    /**
     * The keys multiAnswerId and reportFieldId keep the property names.
     */
    private fun updateReportField2MultiAnswerMetadata(current: ReportField2MultiAnswer, db: ReportField2MultiAnswer) {
        if (current.isDeleted != db.isDeleted) updateMetaInfo(current, "deleted")
        if (current.multiAnswerId != db.multiAnswerId) updateMetaInfo(current, "multiAnswerId")
        if (current.reportFieldId != db.reportFieldId) updateMetaInfo(current, "reportFieldId")
    }

    @Suppress("DEPRECATION")
    private fun updateMetaInfo(current: ReportField2MultiAnswer, key: String) {
        if (current.metadata == null) current.metadata = mutableMapOf()
        updateMetaInfo(current.metadata!!, key)
    }


    /**
     * userId is recorded under external_contact and answerId under answer.
     */
    private fun updateExAssignee2AnswerMetadata(current: ExAssignee2Answer, db: ExAssignee2Answer) {
        if (current.isDeleted != db.isDeleted) updateMetaInfo(current, "deleted")
        if (current.userId != db.userId) updateMetaInfo(current, "external_contact")
        if (current.answerId != db.answerId) updateMetaInfo(current, "answer")
    }

    @Suppress("DEPRECATION")
    private fun updateMetaInfo(current: ExAssignee2Answer, key: String) {
        if (current.metadata == null) current.metadata = mutableMapOf()
        updateMetaInfo(current.metadata!!, key)
    }


    /**
     * telephone maps to phone_number, company to company_name and ownerId to owner.
     */
    private fun updateExternalUserMetadata(current: ExternalUser, db: ExternalUser) {
        if (current.telephone != db.telephone) updateMetaInfo(current, "phone_number")
        if (current.firstName != db.firstName) updateMetaInfo(current, "first_name")
        if (current.lastName != db.lastName) updateMetaInfo(current, "last_name")
        if (current.company != db.company) updateMetaInfo(current, "company_name")
        if (current.ownerId != db.ownerId) updateMetaInfo(current, "owner")
        if (current.isDeleted != db.isDeleted) updateMetaInfo(current, "deleted")
    }

    @Suppress("UNUSED_PARAMETER")
    private fun updateMetaInfo(current: ExternalUser, key: String) {}

    /**
     * externalObservationId goes under observation; the other keys match updateNoteMetadata.
     */
    private fun updateObservationNoteMetadata(current: ObservationNote, db: ObservationNote) {
        if (current.isVisible != db.isVisible) updateMetaInfo(current, "is_visible")
        if (current.externalContact != db.externalContact) updateMetaInfo(current, "external_contact")
        if (current.author != db.author) updateMetaInfo(current, "user")
        if (current.externalObservationId != db.externalObservationId) updateMetaInfo(current, "observation")
        if (current.isDeleted != db.isDeleted) updateMetaInfo(current, "deleted")
        if (current.createdAt != db.createdAt) updateMetaInfo(current, "date_created")
        if (current.text != db.text) updateMetaInfo(current, "text")
    }

    /**
     * Creates the map if it is null, then writes an untimed entry.
     */
    @Suppress("DEPRECATION")
    private fun updateMetaInfo(current: ObservationNote, key: String) {
        if (current.metadata == null) current.metadata = mutableMapOf()
        updateMetaInfo(current.metadata!!, key)
    }


}
