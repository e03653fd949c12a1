/*
 * Sends locally changed rows to the server and writes the server's answer back into the local
 * database. Each post method takes models of one kind, registers them with the posting tracker,
 * fills in the parent's server id from the local parent row, calls the service and stores the
 * returned id through update(). Where a parent and its children both change, children are read
 * again after the parent is stored, and a stored child flags its parent dirty through
 * markObjectDirty. Tracker entries are released in doOnTerminate, or by filterOrRemove when a
 * model cannot be sent yet. update() compares dirtyAt timestamps, so edits made while a request
 * was running survive.
 */
package com.elrilix.whitelabel.syncmanager

import android.util.Log
import com.elrilix.whitelabel.db.AnswerTable
import com.elrilix.whitelabel.db.CommonColumns
import com.elrilix.whitelabel.db.CorrectiveActionTable
import com.elrilix.whitelabel.db.ExAssignee2AnswerTable
import com.elrilix.whitelabel.db.ExternalUserTable
import com.elrilix.whitelabel.db.FileAttachmentTable
import com.elrilix.whitelabel.db.ImageTable
import com.elrilix.whitelabel.db.InAssignee2AnswerTable
import com.elrilix.whitelabel.db.LessonTable
import com.elrilix.whitelabel.db.NoteTable
import com.elrilix.whitelabel.db.ObjectMapping
import com.elrilix.whitelabel.db.ObservationNoteTable
import com.elrilix.whitelabel.db.ObservationTable
import com.elrilix.whitelabel.db.PartyObservedAnswerTable
import com.elrilix.whitelabel.db.ReportField2MultiAnswerTable
import com.elrilix.whitelabel.db.ReportFieldTable
import com.elrilix.whitelabel.db.ReportTable
import com.elrilix.whitelabel.db.SignatureTable
import com.elrilix.whitelabel.db.SketchTable
import com.elrilix.whitelabel.db.SynchronizationTable
import com.elrilix.whitelabel.db.TableCompanion
import com.elrilix.whitelabel.db.TimeCardTable
import com.elrilix.whitelabel.db.ToolboxNoteTable
import com.elrilix.whitelabel.db.ToolboxTalkTable
import com.elrilix.whitelabel.extensions.deleteBlocking
import com.elrilix.whitelabel.extensions.getBlocking
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.extensions.getOneAsObservable
import com.elrilix.whitelabel.extensions.getOneListAsObservable
import com.elrilix.whitelabel.extensions.log
import com.elrilix.whitelabel.extensions.putAsObservable
import com.elrilix.whitelabel.extensions.putBlocking
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.CorrectiveAction
import com.elrilix.whitelabel.model.DbModel
import com.elrilix.whitelabel.model.DirtyStateDbModel
import com.elrilix.whitelabel.model.ExAssignee2Answer
import com.elrilix.whitelabel.model.ExternalUser
import com.elrilix.whitelabel.model.FileAttachment
import com.elrilix.whitelabel.model.FileAttachmentOwnerType
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.ImageOwnerType
import com.elrilix.whitelabel.model.InAssignee2Answer
import com.elrilix.whitelabel.model.Lesson
import com.elrilix.whitelabel.model.Note
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.model.ObservationNote
import com.elrilix.whitelabel.model.PartyObserved
import com.elrilix.whitelabel.model.PartyObservedAnswer
import com.elrilix.whitelabel.model.Report
import com.elrilix.whitelabel.model.ReportField
import com.elrilix.whitelabel.model.ReportField2MultiAnswer
import com.elrilix.whitelabel.model.Signature
import com.elrilix.whitelabel.model.SignatureOwnerType
import com.elrilix.whitelabel.model.Sketch
import com.elrilix.whitelabel.model.SketchOwnerType
import com.elrilix.whitelabel.model.TimeCard
import com.elrilix.whitelabel.model.ToolboxNote
import com.elrilix.whitelabel.model.ToolboxTalk
import com.elrilix.whitelabel.model.UpdatedAtModel
import com.elrilix.whitelabel.network.PUTStatus
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.elrilix.whitelabel.syncmanager.postingtracker.PostTrack
import com.elrilix.whitelabel.util.CombineQuaternion
import com.elrilix.whitelabel.util.CombineSix
import com.elrilix.whitelabel.util.CombineTriple
import com.elrilix.whitelabel.util.QuestionSwipePrefsUtil
import com.elrilix.whitelabel.util.SubmittedAnswersUtil
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import com.pushtorefresh.storio.sqlite.operations.put.PutResult
import com.pushtorefresh.storio.sqlite.queries.Query
import java.io.File
import java.util.concurrent.Executors
import kotlin.io.copyTo
import rx.Observable
import rx.Scheduler
import rx.Subscription
import rx.lang.kotlin.filterNotNull
import rx.lang.kotlin.onError
import rx.schedulers.Schedulers

/**
 * Most members are read from the SyncManager once, when this object is built. syncHelper is a var
 * and can be reassigned on this object alone. The two schedulers and the in-flight set of
 * party-observed ids belong to this instance.
 */
class PostDataManager constructor(val syncManager: SyncManager) {

    companion object {
        const val LOG_TAG = "PostManager"
    }

    /**
     * Shared with the rest of the sync code; each post method adds models here and removes them
     * when their request stream ends.
     */
    val postingTracker = syncManager.postingTracker
    val context = syncManager.context
    val db = syncManager.db
    val service = syncManager.service
    val gson = syncManager.gson
    val sharedPrefs = syncManager.sharedPrefs
    val accountManager = syncManager.accountManager
    val config = syncManager.config

    var syncHelper = syncManager.syncHelper

    /**
     * Holds per-answer flags in sharedPrefs; postAnswers reads the flag to choose which answer
     * value it stores, and clears it when the post ends.
     */
    val swipePrefsUtil = QuestionSwipePrefsUtil()

    /**
     * Runs record posts and the database work that follows them. The pool is fixed at three
     * threads, so at most three of these streams run their work at once.
     */
    private val postScheduler: Scheduler = Schedulers.from(Executors.newFixedThreadPool(3))

    /**
     * Image and file-attachment uploads run on this separate three-thread pool, so long uploads do
     * not wait behind record posts on postScheduler, and record posts do not wait behind uploads.
     */
    private val uploadFileScheduler: Scheduler = Schedulers.from(Executors.newFixedThreadPool(3))

    /**
     * Used in updateRootStatus to read a per-answer flag from sharedPrefs, which is passed to the
     * server with an answer's root status.
     */
    val submittedAnswersUtil = SubmittedAnswersUtil()

    /**
     * Sends each lesson with its images in one request, then uploads the images that are still
     * dirty. The image list is read once before the request, and the same list goes to the server
     * and, filtered, to postImages.
     */
    internal fun postLessons(list: List<Lesson>) {
        // Only the returned list is processed. Every lesson kept here is released by the
        // removePosting in doOnTerminate, after its request and local update have completed or
        // failed.
        val filteredList = postingTracker.addPosting(list, LessonTable)
        for (lesson in filteredList) {
            // The images are found by the lesson's local _id, so the lesson must already be
            // stored; a null _id throws here.
            val images = db.getOneListAsObservable(
                    Image::class.java,
                    ImageTable.ownerQuery(ImageOwnerType.LESSON, lesson._id!!))

            // doOnTerminate releases the lesson on both success and failure. The last map passes
            // the image list on in place of update's result, so doOnNext can upload the dirty
            // images once the lesson holds its server id.
            val postDataList = images
                    .subscribeOn(postScheduler)
                    .flatMap { lessonImages ->
                        service.postLesson(lesson, lessonImages)
                            .flatMap { lessonResponse -> update(lesson, Lesson::class.java, lessonResponse.id, lessonResponse.updatedAt) }
                            .doOnTerminate { postingTracker.removePosting(lesson, LessonTable) }
                            .map { lessonImages }
                    }
                    .doOnNext { lessonImages ->
                        postImages(lessonImages.filter { it.dirtyAt != null })
                    }

            // A failed request or update goes to syncManager.handleNetworkError; doOnNext never
            // fires then, so no images are uploaded for that lesson.
            subscribeIgnoringErrors(postDataList)
        }
    }

    /**
     * Sends each toolbox talk with its images, notes and signatures in one request. When the talk
     * has been stored with its server id, the dirty children are read again from the database and
     * posted by their own methods.
     */
    internal fun postToolboxTalks(list: List<ToolboxTalk>) {
        val filteredList = postingTracker.addPosting(list, ToolboxTalkTable)
        for (toolboxTalk in filteredList) {
            val images = db.getOneListAsObservable(
                    Image::class.java,
                    ImageTable.ownerQuery(ImageOwnerType.TOOLBOX_TALK, toolboxTalk._id!!))
            // Notes are matched by both the talk's local _id and its server id, which may still be
            // null for a talk that has not been created on the server yet.
            val notes = db.getOneListAsObservable(
                    ToolboxNote::class.java,
                    ToolboxNoteTable.answerQuery(toolboxTalk._id, toolboxTalk.id))

            val signatures = db.getOneListAsObservable(
                    Signature::class.java,
                    SignatureTable.ownerQuery(SignatureOwnerType.TOOLBOX_TALK, toolboxTalk._id!!))

            // combineLatest emits only after all three queries have emitted once. A further
            // emission from any of them would combine again and send the talk again.
            val combinedObservables = Observable.combineLatest(images, notes, signatures, CombineTriple<List<Image>, List<ToolboxNote>, List<Signature>>())

            val postDataList = combinedObservables
                    .subscribeOn(postScheduler)
                    .flatMap { triple -> service.postToolboxTalk(toolboxTalk, triple.first, triple.second, triple.third)
                            .flatMap { toolboxTalkResponse -> update(toolboxTalk, ToolboxTalk::class.java, toolboxTalkResponse.id, toolboxTalkResponse.updatedAt) }
                            .doOnTerminate { postingTracker.removePosting(toolboxTalk, ToolboxTalkTable) }
                    }

            // The children are read again here rather than taken from the combined lists, because
            // this runs after update has stored the talk's server id. postToolboxNotes needs that
            // id to resolve each note's parent; without it the notes would be dropped from the
            // tracker and left for a later call.
            subscribeIgnoringErrors(postDataList) { _ ->

                val images = db.getListBlocking(
                        Image::class.java,
                        ImageTable.ownerQuery(ImageOwnerType.TOOLBOX_TALK, toolboxTalk._id!!))
                postImages(images.filter { it.dirtyAt != null })

                val notes = db.getListBlocking(
                        ToolboxNote::class.java,
                        ToolboxNoteTable.answerQuery(toolboxTalk._id, toolboxTalk.id))
                postToolboxNotes(notes.filter { it.dirtyAt != null })

                val signatures = db.getListBlocking(
                        Signature::class.java,
                        SignatureTable.ownerQuery(SignatureOwnerType.TOOLBOX_TALK, toolboxTalk._id!!))
                postSignatures(signatures.filter { it.dirtyAt != null })
            }
        }
    }

    /**
     * Sends non-temporary observations together with their signatures, stores the returned id and
     * client key, then posts the signatures that are dirty and not already in flight.
     */
    internal fun postObservations(list: List<Observation>) {
        val filteredList = postingTracker.addPosting(list, ObservationTable)

        // Temporary observations are never sent. They are dropped from the posting tracker, so
        // they can be posted once they are saved as real observations.
        for (observation in filterOrRemove(filteredList, postingTracker.get(ObservationTable), { !it.temporary })) {
            // Signatures are read before the request; the same list is sent with the observation
            // and later filtered for posting.
            val signatures = db.getOneListAsObservable(
                    Signature::class.java,
                    SignatureTable.ownerQuery(SignatureOwnerType.OBSERVATION, observation._id!!))

            // updateObservation stores the response's clientObjectKey only when it is non-null.
            // The final map pairs the stored observation with the pre-read signature list, so
            // doOnNext works from the list that was sent.
            val postDataList = signatures
                    .subscribeOn(postScheduler)
                    .flatMap { signatureList ->
                        service.postObservation(observation, signatureList)
                                .flatMap { observationResponse -> updateObservation(observation, Observation::class.java, observationResponse.id, observationResponse.clientObjectKey, observationResponse.updatedAt) }
                                .doOnTerminate { postingTracker.removePosting(observation, ObservationTable) }
                                .map { Pair(it, signatureList) }
                    }
                    .doOnNext { pair ->
                        val signaturesList = pair.second.filter { it.dirtyAt != null }
                        // Signatures already tracked as posting are left out here, so only dirty,
                        // idle ones are handed to postSignatures.
                        postSignatures(signaturesList.filter { !postingTracker.isPosting(it, SignatureTable) })
                    }

            subscribeIgnoringErrors(postDataList)
        }
    }

    /**
     * Sends observation notes once their parent observation has a server id. Notes without it are
     * released from the tracker; after each stored note its parent observation is flagged dirty.
     */
    internal fun postObservationNotes(list: List<ObservationNote>) {

        val filteredList = postingTracker.addPosting(list, ObservationNoteTable)

        // Caches local observation _id to server id for this call, so notes sharing a parent cost
        // one lookup. Example: notes A and B with answerId 7, where observation 7 has id 300, read
        // the row once and both get 300. A parent found with a null id is cached as null.
        val observationParentMap = mutableMapOf<Long, Long?>()

        filteredList.filter { it.externalObservationId == null }.forEach {
            if (!observationParentMap.containsKey(it.answerId)) {
                // For these notes answerId holds the local _id of the parent observation, not an
                // answer; it must be non-null or this throws.
                val observation = db.getBlocking(Observation::class.java, ObservationTable.idQuery(it.answerId!!))
                if (observation != null) {
                    observationParentMap.put(it.answerId!!, observation.id)
                }
            }
            // When the parent row is missing, no entry is cached, so the note gets null and the
            // next note with the same parent repeats the lookup.
            it.externalObservationId = observationParentMap[it.answerId]
        }

        // Notes whose parent has no server id yet are dropped from the ObservationNoteTable
        // tracker set, so a later pass can post them.
        val filteredList2 = filterOrRemove(
                filteredList,
                postingTracker.get(ObservationNoteTable),
                { it.externalObservationId != null }
        )

        // Each note is sent as its own request; notes do not wait for each other.
        for (model in filteredList2) {

            // doOnTerminate sits before markObjectDirty, so the note is released as soon as its
            // post and update end, whether or not flagging the parent then succeeds. The parent is
            // found by the note's local answerId.
            val postModelList = service.postObservationNote(model)
                    .subscribeOn(postScheduler)
                    .observeOn(postScheduler)
                    .flatMap { response -> update(model, ObservationNote::class.java, response.id, response.updatedAt) }
                    .doOnTerminate { postingTracker.removePosting(model, ObservationNoteTable) }
                    .flatMap { markObjectDirty(model.answerId!!, Observation::class.java, ObservationTable) }

            subscribeIgnoringErrors(postModelList)
        }
    }

    /**
     * Sends answers with their images, notes, corrective actions and party-observed answers once
     * the parent observation has a server id, then posts each dirty child after the answer has its
     * server id.
     */
    internal fun postAnswers(list: List<Answer>) {
        val filteredList = postingTracker.addPosting(list, AnswerTable)

        val observationParentMap = mutableMapOf<Long, Long?>()

        // Answers that already carry the observation's server id skip the lookup. For the rest,
        // observationId is the local _id of the parent observation.
        filteredList.filter { it.externalObservationId == null }.forEach {
            if (!observationParentMap.containsKey(it.observationId)) {
                // Selects the observation row whose local _ID column equals the answer's
                // observationId; the value is written into the where clause as it stands.
                val query = Query.builder()
                        .table(ObservationTable.TABLE_NAME)
                        .where(CommonColumns._ID.name + " = " + it.observationId)
                        .build()
                val observation = db.getBlocking(Observation::class.java, query)
                if (observation != null) {
                    observationParentMap.put(it.observationId!!, observation.id)
                }
            }
            // A missing parent row leaves the map without an entry, so the answer gets null and is
            // dropped by filterOrRemove below.
            it.externalObservationId = observationParentMap[it.observationId]
        }

        // Answers whose parent has no server id are released from the tracker and not sent in this
        // call.
        val filteredList2 = filterOrRemove(
                filteredList,
                postingTracker.get(AnswerTable),
                { it.externalObservationId != null }
        )

        for (model in filteredList2) {
            val images = db.getOneListAsObservable(
                    Image::class.java,
                    ImageTable.ownerQuery(ImageOwnerType.ANSWER, model._id!!))

            // Notes, corrective actions and party-observed answers are matched by both the
            // answer's local _id and its server id, which may still be null.
            val notes = db.getOneListAsObservable(
                    Note::class.java,
                    NoteTable.answerQuery(model._id, model.id))

            val correctiveActions = db.getOneListAsObservable(
                    CorrectiveAction::class.java,
                    CorrectiveActionTable.answerQuery(model._id, model.id))

            val partyObserveds = db.getOneListAsObservable(
                    PartyObservedAnswer::class.java,
                    PartyObservedAnswerTable.answerQuery(model._id, model.id))

            // combineLatest waits until all four child queries have emitted before the answer is
            // sent; a later emission from any of them would combine and send again.
            val combinedObservables = Observable.combineLatest(
                    images,
                    notes,
                    correctiveActions,
                    partyObserveds,
                    CombineQuaternion<List<Image>, List<Note>, List<CorrectiveAction>, List<PartyObservedAnswer>>()
            )

            // The four child lists from the combination are sent with the answer in one request.
            // The answer is stored with the response's id and setId.
            val e = combinedObservables
                    .subscribeOn(postScheduler)
                    .flatMap { quaternion ->
                        service.postAnswer(model, quaternion.first, quaternion.second, quaternion.third, quaternion.fourth)
                                .flatMap { answerResponse ->
                                    val updatedAnswer = if (swipePrefsUtil.setHasId(sharedPrefs, model._id!!)) {
                                        // When the swipe flag is set for this answer, the answer
                                        // value is taken from the row as stored now, not from the
                                        // model read before the request; all other fields come
                                        // from the posted model. The row must exist or this
                                        // throws.
                                        val updatedModel = db.getBlocking(Answer::class.java, AnswerTable.idQuery(model._id!!))!!
                                        model.copy(answer = updatedModel.answer)
                                    } else {
                                        // copy() gives update a separate object, so the id, setId
                                        // and dirtyAt it sets do not change the model captured by
                                        // the other closures.
                                        model.copy()
                                    }
                                    // The response's setId is written onto the answer before
                                    // update stores it.
                                    updateAnswer(updatedAnswer, Answer::class.java, answerResponse.id, answerResponse.setId)
                                }
                                .doOnTerminate {
                                    db.getBlocking(Answer::class.java, AnswerTable.idQuery(model._id!!))
                                    // The swipe flag and the tracker entry are both cleared
                                    // whether the post succeeded or failed.
                                    swipePrefsUtil.removeId(sharedPrefs, model._id!!)
                                    postingTracker.removePosting(model, AnswerTable)
                                }
                    }

            // Runs after the answer is stored with its server id, so the child post methods can
            // resolve externalAnswerId from it; only children still dirty are posted.
            subscribeIgnoringErrors(e) { _ ->
                val images = db.getListBlocking(
                        Image::class.java,
                        ImageTable.ownerQuery(ImageOwnerType.ANSWER, model._id!!))
                postImages(images.filter { it.dirtyAt != null })

                val notes = db.getListBlocking(
                        Note::class.java,
                        NoteTable.answerQuery(model._id, model.id))
                postNotes(notes.filter { it.dirtyAt != null })

                val correctiveActions = db.getListBlocking(
                        CorrectiveAction::class.java,
                        CorrectiveActionTable.answerQuery(model._id, model.id))
                postCorrectiveActions(correctiveActions.filter { it.dirtyAt != null })

                val partyObserveds = db.getListBlocking(
                        PartyObservedAnswer::class.java,
                        PartyObservedAnswerTable.answerQuery(model._id, model.id))
                postPartyObservedAnswers(partyObserveds.filter { it.dirtyAt != null })
            }
        }
    }

    /**
     * Sends answer notes once their parent answer has a server id, stores the returned id and
     * updatedAt, then flags the parent answer dirty.
     */
    internal fun postNotes(list: List<Note>) {
        val filteredList = postingTracker.addPosting(list, NoteTable)

        // Caches local answer _id to server id within this call; a parent found without a server
        // id is cached as null and the note is dropped below.
        val answerParentMap = mutableMapOf<Long, Long?>()

        filteredList.filter { it.externalAnswerId == null }.forEach {
            if (!answerParentMap.containsKey(it.answerId)) {
                // answerId is the local _id of the parent answer and must be non-null.
                val answer = db.getBlocking(Answer::class.java, AnswerTable.idQuery(it.answerId!!))
                if (answer != null) {
                    answerParentMap.put(it.answerId!!, answer.id)
                }
            }
            it.externalAnswerId = answerParentMap[it.answerId]
        }

        // Notes whose parent answer has no server id are released from the tracker and wait for a
        // later call.
        val filteredList2 = filterOrRemove(
                filteredList,
                postingTracker.get(NoteTable),
                { it.externalAnswerId != null }
        )

        for (model in filteredList2) {

            // The note is released when post and update end; the parent answer is then flagged
            // dirty, found by the note's local answerId.
            val postModelList = service.postNote(model)
                    .subscribeOn(postScheduler)
                    .observeOn(postScheduler)
                    .flatMap { response -> update(model, Note::class.java, response.id, response.updatedAt) }
                    .doOnTerminate { postingTracker.removePosting(model, NoteTable) }
                    .flatMap { markObjectDirty(model.answerId!!, Answer::class.java, AnswerTable) }

            subscribeIgnoringErrors(postModelList)
        }
    }

    /**
     * Same flow as postNotes, with a toolbox talk as the parent: notes are sent only when the talk
     * has a server id, and the talk is flagged dirty after each stored note.
     */
    internal fun postToolboxNotes(list: List<ToolboxNote>) {
        val filteredList = postingTracker.addPosting(list, ToolboxNoteTable)

        val answerParentMap = mutableMapOf<Long, Long?>()
        filteredList.filter { it.externalAnswerId == null }.forEach {
            if (!answerParentMap.containsKey(it.answerId)) {
                // For toolbox notes answerId holds the local _id of the parent ToolboxTalk row,
                // and externalAnswerId receives that talk's server id.
                val toolboxTalk = db.getBlocking(ToolboxTalk::class.java, ToolboxTalkTable.idQuery(it.answerId!!))
                if (toolboxTalk != null) {
                    answerParentMap.put(it.answerId!!, toolboxTalk.id)
                }
            }
            it.externalAnswerId = answerParentMap[it.answerId]
        }

        // Notes whose talk has no server id are released and not sent.
        val filteredList2 = filterOrRemove(
                filteredList,
                postingTracker.get(ToolboxNoteTable),
                { it.externalAnswerId != null }
        )

        for (model in filteredList2) {

            // After the note is stored, the parent toolbox talk is flagged dirty, found by its
            // local _id.
            val observable = service.postToolboxNote(model)
                    .subscribeOn(postScheduler)
                    .observeOn(postScheduler)
                    .flatMap { response -> update(model, ToolboxNote::class.java, response.id, response.updatedAt) }
                    .doOnTerminate { postingTracker.removePosting(model, ToolboxNoteTable) }
                    .flatMap { markObjectDirty(model.answerId!!, ToolboxTalk::class.java, ToolboxTalkTable) }

            subscribeIgnoringErrors(observable)
        }
    }

    /**
     * Creates reports that have no server id and then posts their dirty report fields. Reports
     * that already have a server id are not sent here; only their local dirty state is cleared.
     */
    fun postReports(list: List<Report>) {
        log("postReports")
        for (report in list) {
            log("report: _id: ${report._id} id: ${report.id} #report: $report")
        }
        // Temporary reports are skipped and dropped from the tracker.
        val filteredList = filterOrRemove(postingTracker.addPosting(list, ReportTable), postingTracker.get(ReportTable), { it.temporary == false })

        for (report in filteredList) {
            log("filtered report: _id: ${report._id} id: ${report.id}")
        }

        // Each report takes one of the two branches below, by whether it has a server id yet.
        for (report in filteredList) {
            log("try to upload report:$report")
            if (report.id == null) {
                log("create new report: $report")
                // updatedAt is passed as null, so update stores only the server id and leaves
                // updatedAt as it was.
                val reportResponseObservable = service.createReport(report)
                        .subscribeOn(postScheduler)
                        .observeOn(postScheduler)
                        .flatMap { response ->
                            log("update report: _id: ${report._id} id: ${report.id}")
                            // The captured report is logged before update assigns response.id, so
                            // this log line shows the id as it was before creation.
                            update(report, Report::class.java, response.id, null)
                        }
                        .doOnTerminate { postingTracker.removePosting(report, ReportTable) }
                        .flatMap { updatedReport ->
                            db.getOneListAsObservable(
                                    ReportField::class.java,
                                    ReportFieldTable.dirtyReportQuery(updatedReport._id, updatedReport.id))
                        }
                        .doOnNext { reportFields ->
                            postReportFields(reportFields)
                        }

                // The stored report's local _id and new server id select its dirty fields, which
                // go to postReportFields after the report is released.
                subscribeIgnoringErrors(reportResponseObservable)
            } else {
                log("try to update report:$report")
                // No request is made: update writes back the same id and updatedAt and clears
                // dirtyAt, unless the row gained a later dirtyAt after this model was read.
                val reportResponseObservable = update(report, Report::class.java, report.id, report.updatedAt)
                        .doOnNext {
                            log("updated report:$report")
                        }

                subscribeIgnoringErrors(reportResponseObservable)
            }
        }
    }

    /**
     * Sends dirty report fields once their report has a server id. A field is sent only when none
     * of its images, signatures, sketches, map snapshots or file attachments is dirty; otherwise
     * the dirty children go first.
     */
    internal fun postReportFields(list: List<ReportField>) {
        log("postReportFields: $list")
        val filteredList = postingTracker.addPosting(list, ReportFieldTable)

        log("filteredList: $filteredList")

        // Caches local report _id to server id within this call, so fields of one report need one
        // lookup.
        val reportParentMap = mutableMapOf<Long, Long?>()
        filteredList.filter { it.externalReportId == null }.forEach {
            if (!reportParentMap.containsKey(it.reportId)) {
                // Selects the report whose local _ID equals the field's reportId; reportId must be
                // non-null when the row is found.
                val query = Query.builder()
                        .table(ReportTable.TABLE_NAME)
                        .where(CommonColumns._ID.name + " = " + it.reportId)
                        .build()
                val report = db.getBlocking(Report::class.java, query)
                if (report != null) {
                    reportParentMap.put(it.reportId!!, report.id)
                }
            }
            it.externalReportId = reportParentMap[it.reportId]
        }
        // Fields whose report has no server id are released from the tracker and not sent.
        val filteredList2 = filterOrRemove(
                filteredList,
                postingTracker.get(ReportFieldTable),
                { it.externalReportId != null }
        )

        for (model in filteredList2) {
            val images = db.getOneListAsObservable(
                    Image::class.java,
                    ImageTable.ownerQuery(ImageOwnerType.REPORT_FIELD, model._id!!))
            // Attachments are read with ownerQueryIgnoreDeleted for posting, while
            // reportFieldDirtyChildIds reads them with ownerQuery.
            val fileAttachments = db.getOneListAsObservable(
                    FileAttachment::class.java,
                    FileAttachmentTable.ownerQueryIgnoreDeleted(model._id!!, FileAttachmentOwnerType.REPORT_FIELD))


            val signatures = db.getOneListAsObservable(
                    Signature::class.java,
                    SignatureTable.ownerQuery(SignatureOwnerType.REPORT_FIELD, model._id!!))

            val sketches = db.getOneListAsObservable(
                    Sketch::class.java,
                    SketchTable.ownerQuery(SketchOwnerType.REPORT_FIELD, model._id!!))

            // Map snapshots are stored as Image rows with the MAP_SNAPSHOT owner type, so they are
            // read apart from the field's plain images.
            val mapSnapshots = db.getOneListAsObservable(
                    Image::class.java,
                    ImageTable.ownerQuery(ImageOwnerType.MAP_SNAPSHOT, model._id!!))

            // Multi-answers are matched by both the field's local _id and its server id.
            var multiAnswers = db.getOneListAsObservable(
                    ReportField2MultiAnswer::class.java,
                    ReportField2MultiAnswerTable.reportFieldQuery(model._id, model.id))

            log("post report field: $model")

                // Waits until all six queries have emitted; each later emission from any of them
                // combines again and runs the check below again.
                val combinedObservables = Observable.combineLatest(
                        images,
                        signatures,
                        sketches,
                        mapSnapshots,
                        multiAnswers,
                        fileAttachments,
                        CombineSix<List<Image>, List<Signature>, List<Sketch>, List<Image>, List<ReportField2MultiAnswer>, List<FileAttachment>>()
                )

                // reportFieldDirtyChildIds reads the children again from the database on the post
                // thread, rather than checking the combined lists.
                val resultObservable = combinedObservables
                    .subscribeOn(postScheduler)
                    .flatMap { sixternion ->
                        if (reportFieldDirtyChildIds(model).isEmpty()) {
                            // The fifth list, multi-answers, is not sent with the field. Dirty
                            // multi-answers are posted by the action below, and they are not
                            // counted as dirty children, so they never hold the field back.
                            service.postReportField(model, sixternion.first, sixternion.second,
                                    sixternion.third, sixternion.fourth, sixternion.sixth)
                                    .flatMap { updateReportFields(model, it) }
                                    .doOnTerminate {
                                        // Released only when the field's own post and update end.
                                        postingTracker.removePosting(model, ReportFieldTable)
                                    }
                        } else {
                            // dirty children are posted first; they mark this field dirty again afterwards
                            postingTracker.removePosting(model, ReportFieldTable)
                            // Emitting the lists still reaches the subscriber action below, which
                            // posts the dirty children.
                            Observable.just(sixternion)
                        }
                    }

            // Runs in both branches. Example: a field with one dirty image is not sent first; the
            // image is uploaded here, postImages flags the field dirty again, and a later call
            // finds no dirty children and sends the field. Each child kind is posted only when it
            // has dirty rows.
            subscribeIgnoringErrors(resultObservable) { _ ->

                val images = db.getListBlocking(
                        Image::class.java,
                        ImageTable.ownerQuery(ImageOwnerType.REPORT_FIELD, model._id!!))
                val imagesToPost = images.filter { it.dirtyAt != null }
                // Empty lists are skipped, so the child post methods are called only with work to
                // do.
                if (imagesToPost.isNotEmpty()) {
                    postImages(imagesToPost)
                }

                val mapSnapshots = db.getListBlocking(
                        Image::class.java,
                        ImageTable.ownerQuery(ImageOwnerType.MAP_SNAPSHOT, model._id!!))
                val mapSnapshotsToPost = mapSnapshots.filter { it.dirtyAt != null }
                if (mapSnapshotsToPost.isNotEmpty()) {
                    postImages(mapSnapshotsToPost)
                }

                val signatures = db.getListBlocking(
                        Signature::class.java,
                        SignatureTable.ownerQuery(SignatureOwnerType.REPORT_FIELD, model._id!!))
                val signaturesToPost = signatures.filter { it.dirtyAt != null }
                if (signaturesToPost.isNotEmpty()) {
                    postSignatures(signaturesToPost)
                }

                val sketches = db.getListBlocking(
                        Sketch::class.java,
                        SketchTable.ownerQuery(SketchOwnerType.REPORT_FIELD, model._id!!))
                val sketchesToPost = sketches.filter { it.dirtyAt != null }
                if (sketchesToPost.isNotEmpty()) {
                    postSketches(sketchesToPost)
                }

                // Multi-answers are read by the field's local _id and server id, so after the
                // field is created its server id also matches.
                val multiAnswers = db.getListBlocking(
                        ReportField2MultiAnswer::class.java,
                        ReportField2MultiAnswerTable.reportFieldQuery(model._id, model.id))
                val multiAnswersToPost = multiAnswers.filter { it.dirtyAt != null }
                if (multiAnswersToPost.isNotEmpty()) {
                    postReportField2MultiAnswer(multiAnswersToPost)
                }

                val fileAttachments = db.getListBlocking(
                        FileAttachment::class.java,
                        FileAttachmentTable.ownerQueryIgnoreDeleted(model._id!!, FileAttachmentOwnerType.REPORT_FIELD))
                val fileAttachmentsToPost = fileAttachments.filter { it.dirtyAt != null }
                if (fileAttachmentsToPost.isNotEmpty()) {
                    postFileAttachments(fileAttachmentsToPost)
                }
            }
        }
    }

    /**
     * Stores the server's reply for a report field without losing edits made while the request
     * ran. Example: sent with dirtyAt 1000; if the row now has 1000 or none, the normal update
     * runs; if it has 1500, only the server id is written.
     */
    private fun updateReportFields(requestField: ReportField, responseField: ReportField): Observable<ReportField> {
        // Read again after the response, so the comparison uses the current row, not the one read
        // before sending.
        val currentDbField = db.getBlocking(ReportField::class.java, ReportFieldTable.idQuery(requestField._id!!))

        // do not overwrite data which was changed during the request
        return if (currentDbField?.dirtyAt == null || requestField.dirtyAt!! >= currentDbField.dirtyAt!!) {
            // requestField.dirtyAt is unwrapped in the test above, so a field sent without dirtyAt
            // while the row has one throws there.
            update(requestField, ReportField::class.java, responseField.id, responseField.updatedAt)
        } else {
            // Keeps the newer local edits and stores only the server id from this response.
            val dbField = currentDbField!!
            dbField.id = responseField.id
            db.putAsObservable(dbField).map { dbField }
        }
    }

    /**
     * Collects the local _ids of a field's dirty file attachments, images, signatures, sketches
     * and map snapshots; multi-answers are not included. postReportFields sends the field only
     * when this comes back empty.
     */
    private fun reportFieldDirtyChildIds(reportField: ReportField): MutableList<Long> {
        val dirtyChildIds = mutableListOf<Long>()

        val fileAttachments = db.getListBlocking(
                FileAttachment::class.java,
                FileAttachmentTable.ownerQuery(reportField._id!!, FileAttachmentOwnerType.REPORT_FIELD))

        val images = db.getListBlocking(
                Image::class.java,
                ImageTable.ownerQuery(ImageOwnerType.REPORT_FIELD, reportField._id!!))

        val signatures = db.getListBlocking(
                Signature::class.java,
                SignatureTable.ownerQuery(SignatureOwnerType.REPORT_FIELD, reportField._id!!))

        val sketches = db.getListBlocking(
                Sketch::class.java,
                SketchTable.ownerQuery(SketchOwnerType.REPORT_FIELD, reportField._id!!))

        val mapSnapshots = db.getListBlocking(
                Image::class.java,
                ImageTable.ownerQuery(ImageOwnerType.MAP_SNAPSHOT, reportField._id!!))

        // _ids from different tables share one list and may repeat; only whether the list is empty
        // is used. Rows without a local _id are skipped.
        fileAttachments.filter { it.dirtyAt != null && it._id != null }.forEach { dirtyChildIds.add(it._id!!) }
        images.filter { it.dirtyAt != null && it._id != null }.forEach { dirtyChildIds.add(it._id!!) }
        signatures.filter { it.dirtyAt != null && it._id != null }.forEach { dirtyChildIds.add(it._id!!) }
        sketches.filter { it.dirtyAt != null && it._id != null }.forEach { dirtyChildIds.add(it._id!!) }
        mapSnapshots.filter { it.dirtyAt != null && it._id != null }.forEach { dirtyChildIds.add(it._id!!) }

        return dirtyChildIds
    }

    /**
     * Sends corrective actions once their parent answer has a server id, stores the returned id
     * and updatedAt, then flags the parent answer dirty.
     */
    internal fun postCorrectiveActions(list: List<CorrectiveAction>) {
        val filteredList = postingTracker.addPosting(list, CorrectiveActionTable)

        val answerParentMap = mutableMapOf<Long, Long?>()

        // Actions that already carry the answer's server id skip the lookup; answerId holds the
        // local _id of the parent answer.
        filteredList.filter { it.externalAnswerId == null }.forEach {
            if (!answerParentMap.containsKey(it.answerId)) {
                val answer = db.getBlocking(Answer::class.java, AnswerTable.idQuery(it.answerId!!))
                if (answer != null) {
                    answerParentMap.put(it.answerId!!, answer.id)
                }
            }
            it.externalAnswerId = answerParentMap[it.answerId]
        }

        // Actions whose answer has no server id are released and wait for a later call.
        val filteredList2 = filterOrRemove(
            filteredList,
            postingTracker.get(CorrectiveActionTable),
            { it.externalAnswerId != null }
        )

        for (model in filteredList2) {

            // The action is released when its post and update end; the parent answer is then
            // flagged dirty by its local answerId.
            val postModelList = service.postCorrectiveAction(model)
                .subscribeOn(postScheduler)
                .observeOn(postScheduler)
                .flatMap { response -> update(model, CorrectiveAction::class.java, response.id, response.updatedAt) }
                .doOnTerminate { postingTracker.removePosting(model, CorrectiveActionTable) }
                .flatMap { markObjectDirty(model.answerId!!, Answer::class.java, AnswerTable) }

            subscribeIgnoringErrors(postModelList)
        }
    }

    /**
     * Sends party-observed answers whose parent answer has a server id. Each one is routed to one
     * of three requests by whether it has a server id and a linked party observed; a linked party
     * observed whose name differs from the text, or that is deleted, is also updated.
     */
    internal fun postPartyObservedAnswers(list: List<PartyObservedAnswer>) {
        val filteredList = postingTracker.addPosting(list, PartyObservedAnswerTable)

        val answerParentMap = mutableMapOf<Long, Long?>()

        // Answers that already carry externalAnswerId skip the lookup; answerId is the local _id
        // of the parent answer.
        filteredList.filter { it.externalAnswerId == null }.forEach {
            if (!answerParentMap.containsKey(it.answerId)) {
                val answer = db.getBlocking(Answer::class.java, AnswerTable.idQuery(it.answerId!!))
                if (answer != null) {
                    answerParentMap.put(it.answerId!!, answer.id)
                }
            }
            it.externalAnswerId = answerParentMap[it.answerId]
        }

        // Entries whose answer has no server id are released from the tracker and not sent.
        val filteredList2 = filterOrRemove(
            filteredList,
            postingTracker.get(PartyObservedAnswerTable),
            { it.externalAnswerId != null }
        )

        for (model in filteredList2) {

            Log.d(LOG_TAG, "postPartyObservedAnswers, filteredList = $filteredList")

            // Example: id null and no partyObserved creates one from the text and attaches it; id
            // null with partyObserved set attaches the existing one; any row with an id updates
            // the answer link. All three are asynchronous and end by releasing the tracker entry.
            if (model.id == null && model.partyObserved == null) {
                postPartyObserved(partyObservedAnswer = model)
            } else if (model.id == null && model.partyObserved != null) {
                attachPartyObservedToAnswer(partyObservedAnswer = model)
            } else if (model.id != null) {
                updatePartObservedAnswer(partyObservedAnswer = model)
            }

            // Checked right after the request above is started. The name is copied from the text
            // before the update, so the server receives the text as the name. When an attach or
            // link update also runs, both streams release the same tracker entry when they end.
            if (model.partyObserved != null && (model.partyObserved!!.name != model.text || model.partyObserved!!.isDeleted)) {
                model.partyObserved!!.name = model.text
                updatePartyObserved(partyObservedAnswer = model)
            }
        }
    }

    /**
     * Local _ids with a create request in flight. Access is synchronized on the list.
     */
    private val partyObservedAnswersIdsInPosting = mutableListOf<Long?>()

    /**
     * Creates a party observed from the answer text, then attaches it to the answer's server id
     * and stores the attached answer. The create and the attach are two separate subscriptions.
     */
    private fun postPartyObserved(partyObservedAnswer: PartyObservedAnswer) {
        // A second call for an _id already in flight releases its tracker entry and returns at
        // once. The entry is removed when the create fails or the attach ends.
        synchronized(partyObservedAnswersIdsInPosting) {
            if (partyObservedAnswersIdsInPosting.count { it == partyObservedAnswer._id } > 0) {
                postingTracker.removePosting(partyObservedAnswer, PartyObservedAnswerTable)
                return
            }
            partyObservedAnswersIdsInPosting.add(partyObservedAnswer._id)
        }

        // The create sends only the text; the answer row is changed by the attach below.
        val observable = service.postPartyObserved(partyObserved = partyObservedAnswer.text)
            .subscribeOn(postScheduler)
            .observeOn(postScheduler)
            .flatMap { partyObservedResponse ->

                Log.d(LOG_TAG, "created new Party Observed, partyObservedResponse = $partyObservedResponse")

                // The attach needs the answer's server id and the new party observed's server id;
                // both are unwrapped and throw if null.
                val observableA = service.attachPartyObservedToAnswer(answerId = partyObservedAnswer.externalAnswerId!!, partyObservedId = partyObservedResponse.id!!)
                    .subscribeOn(postScheduler)
                    .observeOn(postScheduler)
                    .flatMap {

                        // The party observed from the attach response is put on the model before
                        // update stores it.
                        partyObservedAnswer.partyObserved = it.partyObserved

                        Log.d(LOG_TAG, "attached reated Party Observed to partyObservedAnswer = $partyObservedAnswer")

                        update(partyObservedAnswer, PartyObservedAnswer::class.java, it.id, it.updatedAt)
                    }
                    .doOnTerminate {
                        postingTracker.removePosting(partyObservedAnswer, PartyObservedAnswerTable)
                    }
                    .doOnTerminate {
                        synchronized(partyObservedAnswersIdsInPosting) {
                            partyObservedAnswersIdsInPosting.remove(partyObservedAnswer._id)
                        }
                    }
                    .flatMap { markObjectDirty(partyObservedAnswer.answerId!!, Answer::class.java, AnswerTable) }

                // The attach is subscribed on its own stream; the outer stream emits the create
                // response at once and does not wait for the attach to end.
                subscribeIgnoringErrors(observableA)

                Observable.just(partyObservedResponse)
            }
            .doOnError {
                // This handler covers errors of the create stream only, including errors thrown
                // while setting up the attach; errors inside the attach stream end that stream and
                // are handled by its own terminate steps.
                synchronized(partyObservedAnswersIdsInPosting) {
                    partyObservedAnswersIdsInPosting.remove(partyObservedAnswer._id)
                }
            }
            .doOnTerminate {
                // Releases the tracker entry when the create stream ends, which can be before the
                // attach has finished.
                postingTracker.removePosting(partyObservedAnswer, PartyObservedAnswerTable)
            }

        subscribeIgnoringErrors(observable)
    }

    /**
     * Sends the changed party observed of an answer, stores the response row, then flags the
     * parent answer dirty.
     */
    private fun updatePartyObserved(partyObservedAnswer: PartyObservedAnswer) {
        val observable = service.updatePartyObserved(partyObservedAnswer.partyObserved!!)
            .subscribeOn(postScheduler)
            .observeOn(postScheduler)
            .flatMap { updatePartyObservedResponse ->

                Log.d(LOG_TAG, "updated Party Observed, updatePartyObservedResponse = $updatePartyObservedResponse")

                // update() unwraps the response's local _id and needs a stored PartyObserved row
                // for it, so the response must carry a local _id.
                update(updatePartyObservedResponse, PartyObserved::class.java, updatePartyObservedResponse.id, updatePartyObservedResponse.updatedAt)
            }
            .doOnTerminate {
                postingTracker.removePosting(partyObservedAnswer, PartyObservedAnswerTable)
            }
            .flatMap { markObjectDirty(partyObservedAnswer.answerId!!, Answer::class.java, AnswerTable) }

        subscribeIgnoringErrors(observable)
    }

    /**
     * Links an existing party observed to the answer on the server, stores the result and flags
     * the parent answer dirty.
     */
    private fun attachPartyObservedToAnswer(partyObservedAnswer: PartyObservedAnswer) {
        // Both the answer's server id and the party observed's server id must be non-null; either
        // unwrap throws otherwise.
        val observable = service.attachPartyObservedToAnswer(answerId = partyObservedAnswer.externalAnswerId!!, partyObservedId = partyObservedAnswer.partyObserved?.id!!)
            .subscribeOn(postScheduler)
            .observeOn(postScheduler)
            .flatMap {

                Log.d(LOG_TAG, "attached Party Observed to partyObservedAnswer = $partyObservedAnswer")

                update(partyObservedAnswer, PartyObservedAnswer::class.java, it.id, it.updatedAt)
            }
            .doOnTerminate {
                postingTracker.removePosting(partyObservedAnswer, PartyObservedAnswerTable)
            }
            .flatMap { markObjectDirty(partyObservedAnswer.answerId!!, Answer::class.java, AnswerTable) }

        subscribeIgnoringErrors(observable)
    }

    /**
     * Sends changes to a party-observed answer that already has a server id, stores it and flags
     * the parent answer dirty.
     */
    private fun updatePartObservedAnswer(partyObservedAnswer: PartyObservedAnswer) {
        val observable = service.updatePartObservedAnswer(partyObservedAnswerId = partyObservedAnswer.id!!, partyObservedAnswer = partyObservedAnswer)
            .subscribeOn(postScheduler)
            .observeOn(postScheduler)
            .flatMap {

                Log.d(LOG_TAG, "updated Party Observed Answer, updatePartyObservedAnswerResponse = $it")

                // updatedAt is set from the device clock at this moment, not taken from the
                // response.
                update(partyObservedAnswer, PartyObservedAnswer::class.java, it.id, ISO8601Date(System.currentTimeMillis()))
            }
            .doOnTerminate {
                postingTracker.removePosting(partyObservedAnswer, PartyObservedAnswerTable)
            }
            .flatMap { markObjectDirty(it.answerId!!, Answer::class.java, AnswerTable) }

        subscribeIgnoringErrors(observable)
    }

    /**
     * Maps an attachment's owner type to the class and table of the owner row, so
     * postFileAttachments can flag the owner dirty.
     */
    private fun fileAttachmentTableData(ownerType: FileAttachmentOwnerType): ObjectMapping.ObjectMappingSet<*> {
        return when(ownerType) {
            FileAttachmentOwnerType.REPORT_FIELD -> ObjectMapping.ObjectMappingSet.mappingFor(ReportFieldTable)
        }
    }

    /**
     * Maps each image owner type to the class and table of the owner row that postImages flags
     * dirty. Map snapshots belong to report fields, so MAP_SNAPSHOT maps to ReportFieldTable, as
     * REPORT_FIELD does.
     */
    private fun imageTableData(ownerType: ImageOwnerType): ObjectMapping.ObjectMappingSet<*> {
        return when(ownerType) {
            ImageOwnerType.ANSWER -> ObjectMapping.ObjectMappingSet.mappingFor(AnswerTable)
            ImageOwnerType.LESSON -> ObjectMapping.ObjectMappingSet.mappingFor(LessonTable)
            ImageOwnerType.REPORT_FIELD -> ObjectMapping.ObjectMappingSet.mappingFor(ReportFieldTable)
            ImageOwnerType.SIGNATURE -> ObjectMapping.ObjectMappingSet.mappingFor(SignatureTable)
            ImageOwnerType.SKETCH -> ObjectMapping.ObjectMappingSet.mappingFor(SketchTable)
            ImageOwnerType.TOOLBOX_TALK -> ObjectMapping.ObjectMappingSet.mappingFor(ToolboxTalkTable)
            ImageOwnerType.MAP_SNAPSHOT -> ObjectMapping.ObjectMappingSet.mappingFor(ReportFieldTable)
        }
    }

    /**
     * Maps each signature owner type to the owner row's class and table, used to flag the owner
     * dirty after a signature is stored.
     */
    private fun signatureTableData(ownerType: SignatureOwnerType): ObjectMapping.ObjectMappingSet<*> {
        return when(ownerType) {
            SignatureOwnerType.ANSWER -> ObjectMapping.ObjectMappingSet.mappingFor(AnswerTable)
            SignatureOwnerType.OBSERVATION -> ObjectMapping.ObjectMappingSet.mappingFor(ObservationTable)
            SignatureOwnerType.REPORT_FIELD -> ObjectMapping.ObjectMappingSet.mappingFor(ReportFieldTable)
            SignatureOwnerType.TOOLBOX_TALK -> ObjectMapping.ObjectMappingSet.mappingFor(ToolboxTalkTable)
        }
    }

    /**
     * Maps each sketch owner type to the owner row's class and table, used to flag the owner dirty
     * after a sketch is stored.
     */
    private fun sketchTableData(ownerType: SketchOwnerType): ObjectMapping.ObjectMappingSet<*>  {
        return when(ownerType) {
            SketchOwnerType.ANSWER -> ObjectMapping.ObjectMappingSet.mappingFor(AnswerTable)
            SketchOwnerType.OBSERVATION -> ObjectMapping.ObjectMappingSet.mappingFor(ObservationTable)
            SketchOwnerType.REPORT_FIELD -> ObjectMapping.ObjectMappingSet.mappingFor(ReportFieldTable)
            SketchOwnerType.TOOLBOX_TALK -> ObjectMapping.ObjectMappingSet.mappingFor(ToolboxTalkTable)
        }
    }

    /**
     * Uploads file attachments, stores the returned id, name and url, then flags the owning row
     * dirty. Attachments deleted before they ever reached the server are removed locally without a
     * request.
     */
    internal fun postFileAttachments(list: List<FileAttachment>) {
        // Skips attachments that already have a url and are not dirty. Example: url set and
        // dirtyAt null is skipped; url null is uploaded; url set with dirtyAt set is uploaded
        // again.
        val filteredList = postingTracker.addPosting(list, FileAttachmentTable).filter {
            !(it.url != null && it.dirtyAt == null)
        }
        for (model in filteredList) {

            // An attachment with no server id and marked deleted was never sent, so the local row
            // is deleted and no request is made.
            if (model.id == null && model.isDeleted()) {
                db.deleteBlocking(model)
            } else {
                // The upload runs on uploadFileScheduler, apart from record posts.
                val postImage = service.uploadFileAttachment(model)
                        .subscribeOn(uploadFileScheduler)
                        .observeOn(uploadFileScheduler)
                        .flatMap { attachment ->
                            if (!model.isDeleted()) {
                                // Read again after the upload, to see whether the row was marked
                                // deleted while the upload ran.
                                val currentDbModel = db.getBlocking(FileAttachment::class.java, FileAttachmentTable.idQuery(model._id!!))
                                // The deleted stored row wins: it takes the server id, the name
                                // and url from the response and a fresh dirtyAt, so it stays
                                // dirty. A null name from the response is stored as an empty
                                // string.
                                if (currentDbModel != null && currentDbModel.isDeleted == true) {
                                    currentDbModel.id = attachment.id
                                    update(currentDbModel.copy(dirtyAt = System.currentTimeMillis(), name = attachment.name ?: "", url = attachment.url), FileAttachment::class.java, currentDbModel.id, null)
                                } else {
                                    // The normal case: the posted model takes the server id, name
                                    // and url; update still keeps a newer stored row if dirtyAt
                                    // moved on.
                                    model.id = attachment.id
                                    update(model.copy(name = attachment.name ?: "", url = attachment.url), FileAttachment::class.java, model.id, null)
                                }
                            } else {
                                // The model was already deleted when read; it is stored as it is
                                // with its current id.
                                update(model, FileAttachment::class.java, model.id, null)
                            }
                        }
                        .onError { }
                        .doOnTerminate { postingTracker.removePosting(model, FileAttachmentTable) }
                        .flatMap {
                            // The owning row is found by the model's ownerId and flagged dirty;
                            // ownerId must be non-null.
                            val markDirty = fileAttachmentTableData(it.ownerType)
                            markObjectDirty(model.ownerId!!, markDirty.cls, markDirty.table)
                        }

                subscribeIgnoringErrors(postImage)
            }
        }
    }

    /**
     * Uploads images, copies each source file into the cache directory, stores the returned id and
     * url, then flags the owner dirty. Images deleted before they reached the server are removed
     * locally.
     */
    internal fun postImages(list: List<Image>) {
        log("postImages initial list: $list")
        // Elvis binds tighter than the comparison, so a null filename counts as length 6 and
        // passes. Example: filename "a.jpg" (5 chars) is skipped; null passes; "photo.jpg" passes
        // if the image has no url or is dirty.
        val filteredList = postingTracker.addPosting(list, ImageTable).filter {
            (it.url == null || it.dirtyAt != null) && it.filename?.length ?: 6 > 5
        }
        log("postImages filteredList: $filteredList")
        for (model in filteredList) {

            // Never uploaded and already deleted, so the local row is removed and no request is
            // made.
            if (model.id == null && model.isDeleted()) {
                log("delete image: $model")
                db.deleteBlocking(model)
            } else {
                log("start upload of: $model")
                val imagesUpload = service.uploadImage(model)
                        .subscribeOn(uploadFileScheduler)
                        .observeOn(uploadFileScheduler)
                        .flatMap {
                            // Copies the source file to a new cache file named from the owner
                            // type's dbValue and the current time in milliseconds. Example: owner
                            // value "answer" at 1700000000000 ms gives answer_1700000000000.jpg in
                            // the cache directory.
                            val filePath = if (model.filename != null && !model.filename!!.startsWith("copy:")) {
                                // create new image from a source image
                                val newImageFilePath = "${context.cacheDir.absolutePath}/${model.ownerType.dbValue}_${System.currentTimeMillis()}.jpg"
                                val newImageFile = File(newImageFilePath)

                                val oldImageFile = File(model.filename)
                                if (oldImageFile.exists()) {
                                    // Kotlin's copyTo does not overwrite by default and throws if
                                    // the target already exists.
                                    oldImageFile.copyTo(newImageFile)
                                    // delete the source file if no other image entry in the DB uses it
                                    deleteNoImagesLinkedTo(db, model)
                                }
                                newImageFile.absolutePath
                            } else {
                                // A null filename or one starting with "copy:" makes no copy, and
                                // the stored filename becomes null.
                                null
                            }
                            model.id = it.id
                            // The stored row takes the server url and the cache path, or null, in
                            // place of the original filename.
                            update(model.copy(url = it.url, filename = filePath), Image::class.java, model.id, null)
                        }
                        .doOnTerminate { postingTracker.removePosting(model, ImageTable) }
                        .flatMap {
                            // Uses the stored image's owner type; signature and sketch images flag
                            // their Signature or Sketch row, map snapshots their report field.
                            val markDirty = imageTableData(it.ownerType)
                            markObjectDirty(it.ownerId!!, markDirty.cls, markDirty.table) }
                
                subscribeIgnoringErrors(imagesUpload)
            }
        }
    }

    /**
     * Deletes an image's source file when no other Image row refers to the same filename. Example:
     * two rows share /x.jpg; when one is uploaded, the other still matches, so the file stays.
     */
    private fun deleteNoImagesLinkedTo(db: StorIOSQLite, model: Image) {
        if (model.filename == null) return
        val otherImages = db.getListBlocking(Image::class.java, ImageTable.filenameQuery(model.filename!!))
        // The row being uploaded matches its own filename, so it is left out of the count.
        if (otherImages.filter { it._id != model._id }.isEmpty()) {
            val file = File(model.filename)
            file.log("delete image file: ${file.path}")
            file.delete()
        }
    }

    /**
     * Posts signatures once their signature image has a server id, stores the returned id and
     * image id, then flags the owner row dirty. Signatures deleted before they reached the server
     * are removed locally.
     */
    internal fun postSignatures(list: List<Signature>) {
        log("postSignatures")
        for (signature in list) {
            log("signature: $signature")
        }
        val filteredList = postingTracker.addPosting(list, SignatureTable)
        log("filtered signature")
        for (signature in list) {
            log("signature: $signature")
        }
        for (signature in filteredList) {


            // A signature without a server id that is marked deleted never reached the server, so
            // its local row is deleted without a request.
            if (signature.id == null && signature.isDeleted()) {
                log("delete signature: $signature")
                db.deleteBlocking(signature)
            } else {
                // Reads the one image owned by this signature's local _id; a null result is
                // filtered out below.
                val image = db.getOneAsObservable(
                        Image::class.java,
                        ImageTable.ownerOrExternalQuery(ImageOwnerType.SIGNATURE, signature._id!!, null))

                // The signature is sent only when its image already has a server id; that id goes
                // into externalImageId, and the image id from the response is stored.
                val post = image
                        .subscribeOn(postScheduler)
                        .filterNotNull()
                        .let { filterOrRemove(it, postingTracker.get(SignatureTable), { image -> image.id != null }) }
                        .flatMap {
                            signature.externalImageId = it.id
                            service.postSignature(signature)
                        }

                        .flatMap {
                            // The server id is set on the captured signature and on the copy that
                            // update stores.
                            signature.id = it.id
                            update(signature.copy(externalImageId = it.image?.id), Signature::class.java, it.id, null)
                        }
                        .doOnTerminate { postingTracker.removePosting(signature, SignatureTable) }

                        .flatMap { updatedSignature ->
                            val markDirty = signatureTableData(updatedSignature.ownerType)
                            db.getBlocking(ReportField::class.java, ReportFieldTable.idQuery(updatedSignature.ownerId!!))
                            // The owner row is found by ownerId and flagged dirty; ownerId must be
                            // non-null.
                            markObjectDirty(updatedSignature.ownerId!!, markDirty.cls, markDirty.table)
                                .doOnNext {
                                    db.getBlocking(ReportField::class.java, ReportFieldTable.idQuery(updatedSignature._id!!))
                                }
                        }
                subscribeIgnoringErrors(post)
            }
        }
    }

    /**
     * Same flow as postSignatures for sketches: a sketch waits for its image to have a server id,
     * is sent with that image id, stored with the returned ids, and then flags its owner dirty.
     */
    internal fun postSketches(list: List<Sketch>) {
        log("postSketches")
        for (sketch in list) {
            log("sketch: $sketch")
        }
        val filteredList = postingTracker.addPosting(list, SketchTable)
        log("filtered sketches")
        for (sketch in list) {
            log("sketch: $sketch")
        }
        for (sketch in filteredList) {
            // A never-sent sketch that is marked deleted is removed locally and not posted.
            if (sketch.id == null && sketch.isDeleted()) {
                log("delete sketch: $sketch")
                db.deleteBlocking(sketch)
            } else {
                val image = db.getOneAsObservable(
                        Image::class.java,
                        ImageTable.ownerOrExternalQuery(ImageOwnerType.SKETCH, sketch._id!!, null))

                // Only an existing image with a server id lets the sketch be sent; its id goes
                // into externalImageId.
                val post = image
                        .subscribeOn(postScheduler)
                        .filterNotNull()
                        .let { filterOrRemove(it, postingTracker.get(SketchTable), { image -> image.id != null }) }
                        .flatMap {
                            sketch.externalImageId = it.id
                            log("postSketch call to service")
                            service.postSketch(sketch)
                        }
                        .flatMap {
                            // The server id is set on the captured sketch and on the copy stored
                            // by update.
                            sketch.id = it.id
                            update(sketch.copy(externalImageId = it.image?.id), Sketch::class.java, it.id, null)
                        }
                        .doOnTerminate { postingTracker.removePosting(sketch, SketchTable) }
                        .flatMap {
                            // The owner row is chosen by the sketch's owner type and found by
                            // ownerId.
                            val markDirty = sketchTableData(it.ownerType)
                            markObjectDirty(it.ownerId!!, markDirty.cls, markDirty.table)
                        }
                subscribeIgnoringErrors(post)
            }
        }
    }

    /**
     * Sends internal-assignee links once the answer has a server id, stores the returned id and
     * flags the answer dirty. Here answerId holds the server id and localAnswerId the local one.
     */
    internal fun postInAssignee2Answer(list: List<InAssignee2Answer>) {
        val filteredList = postingTracker.addPosting(list, InAssignee2AnswerTable)

        val answerParentMap = mutableMapOf<Long, Long?>()

        filteredList.filter { it.answerId == null }.forEach {
            if (!answerParentMap.containsKey(it.answerId)) {
                // The answer row is looked up by localAnswerId, which must be non-null.
                val answer = db.getBlocking(Answer::class.java, AnswerTable.idQuery(it.localAnswerId!!))
                if (answer != null) {
                    answerParentMap.put(it.localAnswerId!!, answer.id)
                }
            }
            // Stays null when the answer row is missing or has no server id yet, so the link is
            // dropped below.
            it.answerId = answerParentMap[it.localAnswerId]
        }

        // Links without the answer's server id are released from the tracker.
        val filteredList2 = filterOrRemove(
                filteredList,
                postingTracker.get(InAssignee2AnswerTable),
                { it.answerId != null }
        )

        for (model in filteredList2) {

            // updatedAt is passed as null, so only the id and dirty state change; the answer is
            // then flagged dirty by localAnswerId.
            val postModelList = service.postInAssignee2Answer(model)
                    .subscribeOn(postScheduler)
                    .observeOn(postScheduler)
                    .flatMap { response -> update(model, InAssignee2Answer::class.java, response.id, null) }
                    .doOnTerminate { postingTracker.removePosting(model, InAssignee2AnswerTable) }
                    .flatMap { markObjectDirty(model.localAnswerId!!, Answer::class.java, AnswerTable) }

            subscribeIgnoringErrors(postModelList)
        }
    }

    /**
     * Sends external-assignee links once both the answer and the external user have server ids,
     * stores the returned id and flags the answer dirty.
     */
    internal fun postExAssignee2Answer(list: List<ExAssignee2Answer>) {
        val filteredList = postingTracker.addPosting(list, ExAssignee2AnswerTable)

        val answerParentMap = mutableMapOf<Long, Long?>()

        filteredList.filter { it.answerId == null }.forEach {
            if (!answerParentMap.containsKey(it.answerId)) {
                // The answer row is read by localAnswerId; answerId receives its server id.
                val answer = db.getBlocking(Answer::class.java, AnswerTable.idQuery(it.localAnswerId!!))
                if (answer != null) {
                    answerParentMap.put(it.localAnswerId!!, answer.id)
                }
            }
            it.answerId = answerParentMap[it.localAnswerId]
        }

        val userParentMap = mutableMapOf<Long, Long?>()

        filteredList.filter { it.userId == null }.forEach {
            if (!userParentMap.containsKey(it.userId)) {
                // The ExternalUser row is read by localUserId, and its server id goes into userId.
                val answer = db.getBlocking(ExternalUser::class.java, ExternalUserTable.idQuery(it.localUserId!!))
                if (answer != null) {
                    userParentMap.put(it.localUserId!!, answer.id)
                }
            }
            it.userId = userParentMap[it.localUserId]
        }

        // Both ids are required; a link missing either is released from the tracker and not sent.
        val filteredList2 = filterOrRemove(
                filteredList,
                postingTracker.get(ExAssignee2AnswerTable),
                { it.answerId != null && it.userId != null }
        )


        for (model in filteredList2) {

            // After the link is stored, the answer is flagged dirty by its local id.
            val postModelList = service.postExAssignee2Answer(model)
                    .subscribeOn(postScheduler)
                    .observeOn(postScheduler)
                    .flatMap { response -> update(model, ExAssignee2Answer::class.java, response.id, null) }
                    .doOnTerminate { postingTracker.removePosting(model, ExAssignee2AnswerTable) }
                    .flatMap { markObjectDirty(model.localAnswerId!!, Answer::class.java, AnswerTable) }

            subscribeIgnoringErrors(postModelList)
        }
    }

    /**
     * Sends report-field multi-answers once their report field has a server id and stores the
     * returned id. Unlike most child posts, no parent is flagged dirty afterwards.
     */
    internal fun postReportField2MultiAnswer(list: List<ReportField2MultiAnswer>) {
        log("postReportField2MultiAnswer initial list: $list")
        val filteredList = postingTracker.addPosting(list, ReportField2MultiAnswerTable)

        log("postReportField2MultiAnswer filtered list: $filteredList")

        val reportFieldParentMap = mutableMapOf<Long, Long?>()

        filteredList.filter { it.reportFieldId == null }.forEach {
            if (!reportFieldParentMap.containsKey(it.localReportFieldId)) {
                // The field row is read by localReportFieldId; reportFieldId receives its server
                // id.
                val answer = db.getBlocking(ReportField::class.java, ReportFieldTable.idQuery(it.localReportFieldId!!))
                if (answer != null) {
                    reportFieldParentMap.put(it.localReportFieldId!!, answer.id)
                }
            }
            it.reportFieldId = reportFieldParentMap[it.localReportFieldId]
        }

        // Multi-answers whose field has no server id are released and not sent.
        val filteredList2 = filterOrRemove(
                filteredList,
                postingTracker.get(ReportField2MultiAnswerTable),
                { it.reportFieldId != null }
        )

        for (model in filteredList2) {

            // updatedAt is passed as null, so update stores only the server id and clears dirtyAt.
            val postModelList = service.postReportField2MultiAnswer(model)
                    .subscribeOn(postScheduler)
                    .observeOn(postScheduler)
                    .flatMap { response -> update(model, ReportField2MultiAnswer::class.java, response.id, null) }
                    .doOnTerminate { postingTracker.removePosting(model, ReportField2MultiAnswerTable) }

            subscribeIgnoringErrors(postModelList)
        }
    }

    /**
     * Sends the root status of synchronization rows that have a local id. Non-answer rows that are
     * not synchronized and have no server id are only cleared locally; all others go to
     * updateRootStatus.
     */
    fun postSynchronizations(list: List<Synchronization>) {
        Log.d(LOG_TAG, "postSynchronizations for list:" + list.size)
        val filteredList = postingTracker.addPosting(list, SynchronizationTable)
        Log.d(LOG_TAG, "postSynchronizations for filteredList:" + filteredList.size)

        // Rows without a localId are released from the tracker and not sent.
        val filteredList2 = filterOrRemove(
                filteredList,
                postingTracker.get(SynchronizationTable),
                { it.localId != null }
        )

        for (synchronization in filteredList2) {

            Log.d(LOG_TAG, "postSynchronizations is Answer:" + (synchronization.type == SynchronizationType.ANSWER) + " isSynched: " + synchronization.isDataSynchronizedWithServer + " is Not new: " + (synchronization.id != null))

            // Example: a REPORT row with isDataSynchronizedWithServer false and externalId null
            // gets dirtyAt cleared and is saved without any request; an ANSWER row in the same
            // state still goes to updateRootStatus.
            if (synchronization.type != SynchronizationType.ANSWER && !synchronization.isDataSynchronizedWithServer && synchronization.externalId == null) {
                synchronization.dirtyAt = null
                db.putBlocking(synchronization)
                // The tracker entry is released here at once, because no request stream exists to
                // release it.
                postingTracker.removePosting(synchronization, SynchronizationTable)
            } else {
                Log.d(LOG_TAG, "postSynchronizations for root: " + synchronization.type + " _id: " + synchronization.localId + " id: " + synchronization.externalId +
                        " isDataSynchronizedWithServer: " + synchronization.isDataSynchronizedWithServer)

                updateRootStatus(synchronization)
            }
        }

    }

    internal fun postTimeCards(list: List<TimeCard>) {

        val filteredList = postingTracker.addPosting(list, TimeCardTable)

        for (model in filteredList) {

            val postModelList = service.postTimeCard(model)
                    .subscribeOn(postScheduler)
                    .observeOn(postScheduler)
                    .flatMap { response -> update(model, TimeCard::class.java, response.id, response.updatedAt) }
                    .doOnTerminate { postingTracker.removePosting(model, TimeCardTable) }

            subscribeIgnoringErrors(postModelList)
        }
    }

    /**
     * For a synchronized report whose alert is pending, sends the alert first, then sends the root
     * status and stores the root row. Answer roots send the stored answer and a prefs flag with
     * the status.
     */
    private fun updateRootStatus(root: Synchronization) {
        if (root.type == SynchronizationType.REPORT) {
            if (root.isDataSynchronizedWithServer) {
                val report = getReportById(root)

                if (report != null) {
                    // The alert is sent once per report. requiredAlert and isNew are cleared
                    // locally once the alert call succeeds, and its errors go to the network
                    // error handler.
                    if (report.requiredAlert) {
                        if (root.externalId != null) {
                            // Subscribed directly, with no scheduler and outside
                            // subscribeIgnoringErrors, so it runs apart from the status post below
                            // and does not hold the tracker entry.
                            service.postReportAlert(root.externalId!!, report.isNew)
                                    .subscribe({
                                        // Read again: the row may have changed during the request.
                                        getReportById(root)?.let { current ->
                                            current.requiredAlert = false
                                            current.isNew = false
                                            updateReportById(current)
                                        }
                                    }, { syncManager.handleNetworkError(it) })
                        }
                    }
                }
            }
        }

        var post: Observable<PUTStatus>? = null
        if (root.type == SynchronizationType.ANSWER) {
            val answer = getAnswerById(root)
            // -1 is passed when the root's answer is missing, so the flag is looked up for that
            // value instead of an _id.
            val updateRootStatus = submittedAnswersUtil.setHasAnswerLocalId(sharedPrefs, answer?._id ?: -1)
            // The answer may be null here and is passed to the service as it is.
            post = service.updateAnswerRootStatus(root, answer, updateRootStatus)
        } else {
            post = service.updateRootStatus(root)
        }

        // When the service returns no observable, the method returns without subscribing.
        if (post == null) return

        // The tracker entry is released when the status request and the local update end.
        val postRootStatus = post
                .subscribeOn(postScheduler)
                .observeOn(postScheduler)
                .flatMap { putStatus ->
                    Log.d(LOG_TAG, "postSynchronizations response received put status:$putStatus")
                    update(root, Synchronization::class.java, root._id)
                }
                .doOnTerminate { postingTracker.removePosting(root, SynchronizationTable) }

        subscribeIgnoringErrors(postRootStatus)
    }

    /**
     * Returns the answer whose local _id is the root's localId, or null when localId is null or no
     * row matches.
     */
    private fun getAnswerById(root: Synchronization): Answer? {
        val localId = root.localId ?: return null

        val query = AnswerTable.idQuery(localId)

        return db.getBlocking(Answer::class.java, query)
    }

    /**
     * Returns the report whose local _id is the root's localId, or null when localId is null or no
     * row matches.
     */
    private fun getReportById(root: Synchronization): Report? {
        val localId = root.localId ?: return null

        val query = ReportTable.idQuery(localId)

        return db.getBlocking(Report::class.java, query)
    }

    /**
     * Writes the report back as it is; used after the alert call to store the cleared flags.
     */
    private fun updateReportById(report: Report) {
        db.putBlocking(report)
    }

    /**
     * Sends external contacts that have a local _id and stores the returned id and updatedAt. No
     * parent is flagged afterwards.
     */
    internal fun postExternalContact(list: List<ExternalUser>) {
        log("postExternalContact")
        for (externalUser in list) {
            log("externalUser: $externalUser")
        }
        val filteredList = postingTracker.addPosting(list, ExternalUserTable)
        log("filtered externalUser")
        for (externalUser in list) {
            log("externalUser: $externalUser")
        }
        // Contacts without a local _id are released from the tracker and not sent.
        for (model in filterOrRemove(
                filteredList,
                postingTracker.get(ExternalUserTable),
                { it._id != null })
        ) {
            val observable = service.postExternalContact(model)
                    .subscribeOn(postScheduler)
                    .observeOn(postScheduler)
                    .flatMap { response -> update(model, ExternalUser::class.java, response.id, response.updatedAt) }
                    .doOnTerminate { postingTracker.removePosting(model, ExternalUserTable) }
            subscribeIgnoringErrors(observable)
        }
    }

    /**
     * Sets the observation's client key from the response, then stores it through update; a null
     * key keeps the one already on the model.
     */
    private fun updateObservation(model: Observation, cls: Class<Observation>, id: Long?, clientObjectKey: String?, updatedAt: ISO8601Date? = null): Observable<Observation> {
        if (clientObjectKey != null) {
            model.clientObjectKey = clientObjectKey
        }

        return update(model, cls, id, updatedAt)
    }

    /**
     * The cast lets callers pass a Class<*> from an ObjectMappingSet. The row is read by its local
     * _id, given the current time as dirtyAt and written back, so it counts as changed after a
     * child was stored.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : DirtyStateDbModel> markObjectDirty(objectId: Long, cls: Class<in T>, table: TableCompanion): Observable<PutResult> {
        // Reads the row once more on the calling thread just to log it.
        Log.d("CUSTOM-TRACE", "dbValue: " + db.getBlocking(cls, table.idQuery(objectId)))

        return db.getOneAsObservable(cls as Class<T>, table.idQuery(objectId))
                .map { model ->
                    model.dirtyAt = System.currentTimeMillis()
                    model
                }
                .flatMap {
                    log("markObjectDirty: $it")
                    db.putAsObservable(it)
                }
    }

    private fun <T : DirtyStateDbModel> doNotMarkObjectDirty(objectId: Long, cls: Class<T>, table: TableCompanion): Observable<PutResult> {
        return db.getOneAsObservable(cls, table.idQuery(objectId))
                .map { model ->
                    model
                }
                .flatMap {
                    log("doNotMarkObjectDirty: $it")
                    db.putAsObservable(it)
                }
    }

    /**
     * Writes the response's setId onto the answer, then stores it through update with the server
     * id.
     */
    private fun <T : Answer> updateAnswer(model: T, cls: Class<T>, id: Long?, setId: Long, updatedAt: ISO8601Date? = null): Observable<T> {
        model.setId = setId
        return update(model, cls, id, updatedAt)
    }

    /**
     * Stores a posted model with its server id and cleared dirty state, unless the stored row
     * gained a later dirtyAt while the request ran. model._id must be non-null and its row must
     * exist, or this throws.
     */
    private fun <T : DirtyStateDbModel> update(model: T, cls: Class<T>, id: Long?, updatedAt: ISO8601Date? = null): Observable<T> {
        // The server id is set before the check, so the posted model carries it on both paths.
        model.id = id

        // if dirtyAt was changed to a new value while we are posting this data, then do not set dirtyAt = null
        // any field which is dirty must have a dirtyAt value, if field is not dirty then dirtyAt == null
        val table = ObjectMapping.ObjectMappingSet.mappingFor(cls).table
        // Read now, after the response, so its dirtyAt reflects any edit saved during the request.
        val updatedModel = db.getBlocking(cls, table.idQuery(model._id!!))!!

        // Kept before clearing, because the comparison below needs the value the request was built
        // from.
        val postedDirtyAt = model.dirtyAt
        model.dirtyAt = null

        // updatedAt is set only for models that have it and only when a value is given; null keeps
        // the current one.
        if (model is UpdatedAtModel && updatedAt != null) {
            model.updatedAt = updatedAt
        }

        val currentDirtyAt = updatedModel.dirtyAt
        // Example: posted with dirtyAt 1000; a stored 1000 or null leads to the posted model being
        // saved with dirtyAt null; a stored 1200 keeps the stored row. The posted dirtyAt is
        // unwrapped when the stored one is non-null.
        if (currentDirtyAt != null && currentDirtyAt > postedDirtyAt!!) {
            // Edited while the request ran: the stored row keeps its newer values (posted on the
            // next pass) and only takes the server id.
            updatedModel.id = id
            return db.putAsObservable(updatedModel).map { updatedModel }
        }

        log("putting $model")
        // The posted model is saved with dirtyAt cleared and emitted, so the next steps see its
        // server id.
        return db.putAsObservable(model).map { model }
    }

    /**
     * Subscribes with no action on each item; errors still go to syncManager.handleNetworkError.
     */
    private fun <T> subscribeIgnoringErrors(observable: Observable<T>): Subscription =
            subscribeIgnoringErrors(observable) { }

    /**
     * Runs action for each emitted item; any error ends the stream and is passed to
     * syncManager.handleNetworkError, with nothing retried here.
     */
    private fun <T> subscribeIgnoringErrors(observable: Observable<T>, action: (T) -> Unit): Subscription =
            observable.subscribe({ action(it) }, { syncManager.handleNetworkError(it) })

    // keeps the models matching the predicate; the others are dropped from the posting tracker set
    private fun <T : DbModel> filterOrRemove(list: List<T>, from: MutableSet<PostTrack>, predicate: (T) -> Boolean): List<T> =
            list.filter { model ->
                val keep = predicate(model)
                // Only rejected models touch the tracker; the set's entry with this model's local
                // _id is removed. A model without a local _id matches no entry.
                if (!keep) {
                    val track = from.firstOrNull { model._id != null && it.localId == model._id!! }
                    if (track != null) {
                        from.remove(track)
                    }
                }
                keep
            }

    /**
     * Same rule as the list version, applied lazily: the predicate runs for each item as it is
     * emitted after subscription, and a rejected item removes the entry with its local _id.
     */
    private fun <T : DbModel> filterOrRemove(observable: Observable<T>, from: MutableSet<PostTrack>, predicate: (T) -> Boolean): Observable<T> =
            observable.filter { model ->
                val keep = predicate(model)
                if (!keep) {
                    val track = from.firstOrNull { model._id != null && it.localId == model._id!! }
                    if (track != null) {
                        from.remove(track)
                    }
                }
                keep
            }

    fun log(message: String) {
    }
}
