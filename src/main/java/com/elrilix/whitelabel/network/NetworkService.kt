/*
 * Wraps two Retrofit interfaces, built in init over one shared OkHttp client, Gson converter and
 * base URL, and exposes the server API as RxJava Observables plus a few suspend functions. Fetch
 * methods take a page number and an optional updatedSince date. They turn the date into the string
 * form the API expects and add the app id, sort field and page size. Save methods turn local
 * models into request bodies and choose create or update by whether the model already has a server
 * id. getPage and getAllPages walk a paged endpoint until the server reports no next page, and
 * changedAnswers carries state between answer status updates.
 */
package com.elrilix.whitelabel.network

import android.annotation.SuppressLint
import android.content.Context

import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.domain.timesheet.TimeSheetUsers
import com.elrilix.whitelabel.domain.timesheet.daily_reports.DailyReport
import com.elrilix.whitelabel.domain.timesheet.daily_reports.DailyReportId
import com.elrilix.whitelabel.domain.timesheet.daily_reports.crew.Crew
import com.elrilix.whitelabel.domain.timesheet.daily_reports.crew.CrewResponse
import com.elrilix.whitelabel.domain.timesheet.daily_reports.crew_categories.CrewCategory
import com.elrilix.whitelabel.domain.timesheet.daily_reports.crew_users.CrewUser
import com.elrilix.whitelabel.domain.timesheet.daily_reports.projects.DailyReportProject
import com.elrilix.whitelabel.domain.timesheet.time_and_material.TMTicket
import com.elrilix.whitelabel.domain.timesheet.time_and_material.tm_values.TMValue
import com.elrilix.whitelabel.domain.timesheet.time_and_material.tm_values.TMValueId
import com.elrilix.whitelabel.model.Activity
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.AppProject
import com.elrilix.whitelabel.model.BatchReportResponse
import com.elrilix.whitelabel.model.Cabinet
import com.elrilix.whitelabel.model.CabinetFile
import com.elrilix.whitelabel.model.Category
import com.elrilix.whitelabel.model.ClientAppQuestion
import com.elrilix.whitelabel.model.CorrectiveAction
import com.elrilix.whitelabel.model.CostCode
import com.elrilix.whitelabel.model.DateOnlyDate
import com.elrilix.whitelabel.model.DeviceRegistrationResponse
import com.elrilix.whitelabel.model.Employee
import com.elrilix.whitelabel.model.ExAssignee2Answer
import com.elrilix.whitelabel.model.ExternalUser
import com.elrilix.whitelabel.model.FileAttachment
import com.elrilix.whitelabel.model.Form
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.InAssignee2Answer
import com.elrilix.whitelabel.model.InternalUser
import com.elrilix.whitelabel.model.Issue
import com.elrilix.whitelabel.model.Lesson
import com.elrilix.whitelabel.model.MinimalProject
import com.elrilix.whitelabel.model.Note
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.model.ObservationNote
import com.elrilix.whitelabel.model.PagedList
import com.elrilix.whitelabel.model.PartyObserved
import com.elrilix.whitelabel.model.PartyObservedAnswer
import com.elrilix.whitelabel.model.PostResponse
import com.elrilix.whitelabel.model.Procedure
import com.elrilix.whitelabel.model.ProcessFlow
import com.elrilix.whitelabel.model.Question
import com.elrilix.whitelabel.model.Report
import com.elrilix.whitelabel.model.ReportField
import com.elrilix.whitelabel.model.ReportField2MultiAnswer
import com.elrilix.whitelabel.model.ResponseFileAttachment
import com.elrilix.whitelabel.model.ResponseImage
import com.elrilix.whitelabel.model.SafetyDataSheet
import com.elrilix.whitelabel.model.SafetyTopic
import com.elrilix.whitelabel.model.Signature
import com.elrilix.whitelabel.model.Sketch
import com.elrilix.whitelabel.model.TMSettings
import com.elrilix.whitelabel.model.TMTerms
import com.elrilix.whitelabel.model.TimeCard
import com.elrilix.whitelabel.model.TimeCardNote
import com.elrilix.whitelabel.model.TimeCardSettings
import com.elrilix.whitelabel.model.TimeSheet
import com.elrilix.whitelabel.model.TokenResponse
import com.elrilix.whitelabel.model.ToolboxNote
import com.elrilix.whitelabel.model.ToolboxTalk
import com.elrilix.whitelabel.model.ToolboxTopic
import com.elrilix.whitelabel.model.UpdateInformation
import com.elrilix.whitelabel.model.User
import com.elrilix.whitelabel.model.deep_link.ExternalFormDeepLink
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.util.FileUtil
import com.elrilix.whitelabel.util.OkHttpEnsureTrailingSlashInterceptor
import com.elrilix.whitelabel.viewmodel.PartyName
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.io.File
import java.util.Calendar
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import rx.Observable
import rx.lang.kotlin.BehaviorSubject
import rx.schedulers.Schedulers

/**
 * Built with the app Context, the API base URL, extra interceptors that are added after the
 * built-in ones, the Gson used by both Retrofit converters, and the AccountManager that supplies
 * the logged-in user's ids and token.
 */
class NetworkService (
    private val context: Context,
    baseURL: String,
    okHttpInterceptors: List<Interceptor>,
    private val gson: Gson,
    private val accountManager: AccountManager)
{

    /**
     * Parsed from a string resource on first access and then cached. A value that is not a whole
     * number makes toLong throw NumberFormatException at that first use, which happens inside
     * whichever request first needs appId.
     */
    val appId: Long by lazy {
        context.getString(R.string.app_id).toLong()
    }

    /**
     * Sort value passed to most list endpoints. nameSort is used only by getUsers.
     */
    private val dateUpdatedSort = "date_updated"
    private val nameSort = "name"

    fun getAccountManager(): AccountManager {
        return accountManager
    }

    fun getContext(): Context {
        return context
    }

    fun getGson(): Gson {
        return gson
    }

    /**
     * These are getters, not stored values, so each read goes back to accountManager and follows
     * login and logout. Callers below that apply !! throw when no user, or no client, is loaded.
     */
    val clientId: Long? get() = accountManager.user?.client?.id
    val userId: Long? get() = accountManager.user?.id

    /**
     * Both are assigned in the init block near the end of the class. Kotlin runs property
     * initializers and init blocks in declaration order, so no initializer placed above init may
     * touch these services.
     */
    private val retrofitService: RetrofitService
    private val coroutineRetrofitService: CoroutineRetrofitService


    private val okHttpClient: OkHttpClient

    fun getToken(username: String, password: String): Observable<TokenResponse> =
        retrofitService.getToken(username, password)

    /**
     * The email is wrapped in a request body, and success carries no data. resetPassword does the
     * same with the username.
     */
    fun resetUsername(email: String): Observable<Unit> =
        retrofitService.forgotUsername(ForgotUsernameRequest(email))

    fun resetPassword(username: String): Observable<Unit> =
        retrofitService.forgotPassword(ForgotPasswordRequest(username))

    /**
     * The header value is built as Token followed by the token. Passing token lets a caller check
     * a token that accountManager does not hold yet; otherwise the stored token is used.
     */
    fun getUser(token: String? = null): Observable<User> =
        retrofitService.getUser("Token ${token ?: accountManager.token}")

    /**
     * Fetches one page of 200 users sorted by name. iso8601 turns a null updatedSince into a null
     * date argument.
     */
    fun getUsers(page: Int, updatedSince: Date?): Observable<PagedList<InternalUser>> =
        retrofitService.getUsers(page, 200, nameSort, false, -180, iso8601(updatedSince))

    /**
     * On a full sync (updatedSince null) the date argument is null, and yesterday's date as a
     * date-only string goes in the last argument. On an incremental sync the last argument is null
     * instead. Either way, only one of the two date arguments is non-null.
     */
    fun getNews(page: Int, updatedSince: Date?): Observable<PagedList<SafetyTopic>> =
        retrofitService.getNews(page, 200, dateUpdatedSort, appId, false, iso8601(updatedSince), if (updatedSince == null) dateOnly(yesterdayDate()) else null)

    /**
     * fetchActive sends GETBoolean(true) only on a full sync and null when updatedSince is set.
     * The same pattern repeats in every other fetchActive caller.
     */
    fun getProjects(page: Int, updatedSince: Date?): Observable<PagedList<MinimalProject>> =
        retrofitService.getProjects(page, dateUpdatedSort, fetchActive(updatedSince), iso8601(updatedSince))

    fun getAppProjects(page: Int, updatedSince: Date?): Observable<PagedList<AppProject>> =
        retrofitService.getAppProjects(page, appId, dateUpdatedSort, fetchActive(updatedSince), iso8601(updatedSince))

    fun getProcedures(page: Int, updatedSince: Date?): Observable<PagedList<Procedure>> =
        retrofitService.getProcedures(page, appId, fetchActive(updatedSince), dateUpdatedSort, iso8601(updatedSince))

    fun getSafetyDataSheets(page: Int, updatedSince: Date?): Observable<PagedList<SafetyDataSheet>> =
        retrofitService.getSafetyDataSheets(page, appId, fetchActive(updatedSince), dateUpdatedSort, iso8601(updatedSince))

    /**
     * The page size is 100 here, as it is for forms, issues, lessons and party observed. Most
     * other lists use 200.
     */
    fun getObservations(page: Int, updatedSince: Date?): Observable<PagedList<Observation>> =
        retrofitService.getObservations(appId, page, 100, dateUpdatedSort, iso8601(updatedSince))

    /**
     * userId!! throws when no user is loaded. getAssignedAnswers, getReports, getReportFields,
     * getLessons and getPartyObservedAnswer share that precondition, while the toolbox calls pass
     * userId as nullable.
     */
    fun getAnswers(page: Int, updatedSince: Date?): Observable<PagedList<Answer>> =
        retrofitService.getAnswers(userId!!, page, 200, dateUpdatedSort, iso8601(updatedSince))

    fun getAssignedAnswers(page: Int, updatedSince: Date?): Observable<PagedList<Answer>> =
        retrofitService.getAssignedAnswers(appId, userId!!, page, 200, dateUpdatedSort, iso8601(updatedSince))

    fun getForms(page: Int, updatedSince: Date?): Observable<PagedList<Form>> =
        retrofitService.getForms(appId, page, 100, dateUpdatedSort, iso8601(updatedSince))

    fun getReports(page: Int, updatedSince: Date?): Observable<PagedList<Report>> =
        retrofitService.getReports(appId, userId!!, page, 200, dateUpdatedSort, iso8601(updatedSince))

    fun getReportFields(page: Int, updatedSince: Date?): Observable<PagedList<ReportField>> =
        retrofitService.getReportFields(appId, userId!!, page, 200, dateUpdatedSort, iso8601(updatedSince))

    fun getToolboxTopics(page: Int, updatedSince: Date?): Observable<PagedList<ToolboxTopic>> =
        retrofitService.getToolboxTopics(appId, userId, page, 200, dateUpdatedSort, iso8601(updatedSince))

    fun getToolboxTalks(page: Int, updatedSince: Date?): Observable<PagedList<ToolboxTalk>> =
        retrofitService.getToolboxTalks(appId, userId, page, 200, dateUpdatedSort, iso8601(updatedSince))

    fun getIssues(page: Int, updatedSince: Date?): Observable<PagedList<Issue>> =
        retrofitService.getIssues(appId, page, 100, dateUpdatedSort, iso8601(updatedSince))

    fun getCategories(page: Int, updatedSince: Date?): Observable<PagedList<Category>> =
        retrofitService.getCategories(page, dateUpdatedSort, appId, iso8601(updatedSince))

    /**
     * There is no date argument, and both GETBoolean flags are always true, so every call asks for
     * the same filtered set, page by page.
     */
    fun getCustomCategories(page: Int): Observable<PagedList<Category>> =
        retrofitService.getCustomCategories(page, dateUpdatedSort, appId, GETBoolean(true), GETBoolean(true))

    fun getCabinets(page: Int, updatedSince: Date?): Observable<PagedList<Cabinet>> =
        retrofitService.getCabinets(page, appId, dateUpdatedSort, fetchActive(updatedSince), iso8601(updatedSince))

    fun getCabinetFiles(page: Int, updatedSince: Date?): Observable<PagedList<CabinetFile>> =
        retrofitService.getCabinetFiles(page, appId, dateUpdatedSort, fetchActive(updatedSince), iso8601(updatedSince))

    fun getEmployees(page: Int, updatedSince: Date?): Observable<PagedList<Employee>> =
        retrofitService.getEmployees(page, 200, dateUpdatedSort, iso8601(updatedSince))

    fun getLessons(page: Int, updatedSince: Date?): Observable<PagedList<Lesson>> =
        retrofitService.getLessons(appId, userId!!, page, 100, dateUpdatedSort, iso8601(updatedSince))

    fun getPartyObserved(page: Int, updatedSince: Date?): Observable<PagedList<PartyObserved>> =
        retrofitService.getPartyObserved(appId, page, 100, dateUpdatedSort, iso8601(updatedSince))

    fun getPartyObservedAnswer(page: Int): Observable<PagedList<PartyObservedAnswer>> =
        retrofitService.getPartyObservedAnswer(appId, userId!!, page, 100)

    /**
     * When my is true the date is dropped and null is sent in its place. When my is false or null,
     * the date is kept.
     */
    fun getQuestions(page: Int, updatedSince: Date?, my: Boolean?): Observable<PagedList<Question>> =
        retrofitService.getQuestions(appId, page, 200, dateUpdatedSort, if (my == true) null else iso8601(updatedSince), my)

    /**
     * The date is sent only when initial is true; otherwise null goes out whatever updatedSince
     * holds. clientId!! throws when no client is loaded.
     */
    fun getClientAppQuestions(page: Int, updatedSince: Date?, initial: Boolean): Observable<PagedList<ClientAppQuestion>> =
        retrofitService.getClientAppQuestions(appId, clientId!!, page, 200, dateUpdatedSort, if (initial) iso8601(updatedSince) else null)

    fun getGlobalQuestions(page: Int, updatedSince: Date?): Observable<PagedList<Question>> =
        retrofitService.getGlobalQuestions(appId, page, 200, dateUpdatedSort, iso8601(updatedSince), true)

    fun getProcessFlows(page: Int, updatedSince: Date?): Observable<PagedList<ProcessFlow>> =
        retrofitService.getProcessFlows(page, appId, fetchActive(updatedSince), dateUpdatedSort, iso8601(updatedSince))

    /**
     * Always passes true in the second argument, with 200 cards per page.
     */
    fun getTimeCards(page: Int, updatedSince: Date?): Observable<PagedList<TimeCard>> =
        retrofitService.getTimeCards(appId, true, page, 200, dateUpdatedSort, iso8601(updatedSince))

    /**
     * Builds the period as two day strings joined by a comma. A null bound becomes the text null
     * through the string template. Only page 1 is fetched, with up to 1000 sheets, so this method
     * never asks for a second page.
     */
    fun getTimeSheets(periodFrom: Date?, periodTo: Date?): Observable<PagedList<TimeSheet>> =
        retrofitService.getTimeSheets(
            appId,
            true,
            "${iso8601Day(periodFrom)},${iso8601Day(periodTo)}",
            false,
            1,
            1000
        )

    fun getTimeSheet(id: Long): Observable<TimeSheet> =
        retrofitService.getTimeSheet(id, appId)

    /**
     * Uses the same comma-joined day range as getTimeSheets, scoped to one supervisor.
     * getTimeSheetAvailableSupervisors does the same for one user.
     */
    fun getTimeSheetAvailableUsers(
        supervisorId: Long,
        periodFrom: Date?,
        periodTo: Date?
    ): Observable<TimeSheetUsers> =
        retrofitService.getTimeSheetAvailableUsers(
            supervisorId,
            appId,
            "${iso8601Day(periodFrom)},${iso8601Day(periodTo)}",
            false
        )

    fun getTimeSheetAvailableSupervisors(
        userId: Long,
        periodFrom: Date?,
        periodTo: Date?
    ): Observable<TimeSheetUsers> =
        retrofitService.getTimeSheetAvailableSupervisors(
            userId,
            appId,
            "${iso8601Day(periodFrom)},${iso8601Day(periodTo)}",
            false
        )

    /**
     * joinToString uses its default separator of comma and space, so ids [3, 7] are sent as 3, 7.
     * Up to 500 codes come back per page.
     */
    fun getCostCodesByProjectIds(page: Int, ids: List<Long>): Observable<PagedList<CostCode>> =
        retrofitService.getCostCodesByProjectIds(
            page,
            500,
            ids.joinToString { it.toString() }
        )

    /**
     * These three settings calls send only the app id and a page size of 200, with no page number.
     */
    fun getTimeCardsSetting(): Observable<PagedList<TimeCardSettings>> =
        retrofitService.getTimeCardsSetting(appId, 200)

    fun getTMSetting(): Observable<PagedList<TMSettings>> =
        retrofitService.getTMSetting(appId, 200)

    fun getTMTerms(): Observable<PagedList<TMTerms>> =
            retrofitService.getTMTerms(appId, 200)

    /**
     * 100 notes per page, and true is always passed in the last argument.
     */
    fun getTimeCardNoteList(page: Int): Observable<PagedList<TimeCardNote>> =
        retrofitService.getTimeCardNoteList(appId, page, 100, true)

    /**
     * If format3 returns null, the request goes out with an empty date argument rather than
     * failing. The crew users call below does the same.
     */
    fun getDailyReportProjects(date: Date): Observable<PagedList<DailyReportProject>> =
        retrofitService.getDailyReportProjects(
            DateOnlyDate.format3(date.time) ?: "",
            1000)

    fun getDailyReportCrewUsers(date: Date, projectId: Long): Observable<PagedList<CrewUser>> =
        retrofitService.getDailyReportCrewUsers(
            DateOnlyDate.format3(date.time) ?: "",
            projectId,
            1000)

    /**
     * One request for up to 1000 categories, with no page number.
     */
    fun getCrewCategory(): Observable<PagedList<CrewCategory>> =
        retrofitService.getCrewCategory(1000)


    /**
     * Mutates the passed lesson: isActive is set to the inverse of isDeleted before sending, so
     * the caller's object keeps that change. Missing metadata becomes an empty map. A lesson with
     * a server id is updated, and one without is created.
     */
    fun postLesson(lesson: Lesson, images: List<Image>): Observable<Lesson> {
        lesson.isActive = !lesson.isDeleted

        val metadata = lesson.metadata ?: mutableMapOf()

        val body = POSTLesson(appId, lesson, images, metadata)
        val id = lesson.id
        return when {
            id != null -> retrofitService.updateLesson(id, body)
            else -> retrofitService.createLesson(body)
        }
    }

    fun postObservation(
        observation: Observation,
        signatures: List<Signature>
    ): Observable<Observation> {
        // category.id!! and clientId!! throw before any request when either is missing. Signatures
        // without a server id are left out of the list, so they must be uploaded first for their
        // ids to be linked.
        val body = POSTObservation(
            project = observation.project.id,
            category = observation.category.id!!,
            client = clientId!!,
            application = appId,
            clientObjectKey = observation.clientObjectKey,
            lat = observation.lat,
            lng = observation.lng,
            locationRadius = observation.locationRadius,
            locationAge = observation.locationAge,
            questions = observation.questions ?: listOf(),
            signatures = signatures.filter { it.id != null }.map { it.id!! },
            synchronised = observation.synchronised,
            dateCreated = observation.createdAt,
            metadata = observation.metadata
        )
        val id = observation.id
        return when {
            id != null -> retrofitService.updateObservation(id, body)
            else -> retrofitService.postObservation(body)
        }
    }

    fun createReport(report: Report): Observable<PostResponse> {
        // Always creates a report; there is no update path here. userId!! throws when no user is
        // loaded.
        val body = POSTReport(
            project = report.externalProjectId,
            form = report.externalFormId,
            user = userId!!,
            application = appId,
            clientObjectKey = report.clientObjectKey,
            lat = report.lat,
            lng = report.lng,
            locationRadius = report.locationRadius,
            locationAge = report.locationAge,
            synchronised = report.synchronised,
            dateCreated = report.createdAt,
            metadata = report.metadata
        )
        return retrofitService.createReport(body)
    }

    /**
     * created is sent as the only body field.
     */
    fun postReportAlert(reportId: Long, created: Boolean): Observable<Unit> {
        val body = ReportAlert(created)
        return retrofitService.postReportAlert(reportId, body)
    }

    /**
     * Sends the synchronised flag to the status endpoint that matches the root type. externalId!!
     * throws for a root that has never reached the server. Any other type returns a local
     * Observable holding synchronised = false, without making a request.
     */
    fun updateRootStatus(root: Synchronization): Observable<PUTStatus> {
        return when (root.type) {
            SynchronizationType.REPORT -> {
                val body = PUTStatus(
                    synchronised = root.isDataSynchronizedWithServer
                )
                retrofitService.updateReportStatus(
                    externalReportId = root.externalId!!,
                    body = body
                )
            }
            SynchronizationType.OBSERVATION -> {
                val body = PUTStatus(
                    synchronised = root.isDataSynchronizedWithServer
                )
                retrofitService.updateObservationStatus(
                    externalObservationId = root.externalId!!,
                    body = body
                )
            }
            SynchronizationType.TOOLBOX_TALK -> {
                val body = PUTStatus(
                    synchronised = root.isDataSynchronizedWithServer
                )
                retrofitService.updateToolboxTalkStatus(
                    externalToolboxTalkId = root.externalId!!,
                    body = body
                )
            }
            SynchronizationType.LESSON -> {
                val body = PUTStatus(
                    synchronised = root.isDataSynchronizedWithServer
                )
                retrofitService.updateLessonStatus(
                    externalLessonId = root.externalId!!,
                    body = body
                )
            }
            else -> Observable.just(PUTStatus(synchronised = false))
        }
    }

    /**
     * Holds the server ids of answers that changed while they were not yet synchronised. The set
     * lives only in memory on this instance, so it starts empty again whenever a new
     * NetworkService is built.
     */
    private val changedAnswers = mutableSetOf<Long>()

    /**
     * Decides lastAnswerChanged for an ANSWER root. If the root is not synced and the answer
     * changed, the id goes into changedAnswers and null is sent. If it is synced and the id is in
     * the set, the id is removed and true is sent. If it is synced otherwise, answerWasSubmitted
     * is sent. Example: answer 9 changes before syncing; the next synced call sends true once, and
     * a later synced call sends answerWasSubmitted. Non-ANSWER roots get a local synchronised =
     * false result.
     */
    fun updateAnswerRootStatus(
        root: Synchronization,
        answer: Answer?,
        answerWasSubmitted: Boolean
    ): Observable<PUTStatus> {
        return when (root.type) {
            SynchronizationType.ANSWER -> {
                // A missing externalId falls back to -1, which is then used both as the set key
                // and as the id in the request path.
                val id = root.externalId ?: -1L
                var submitted: Boolean? = null
                val synced = root.isDataSynchronizedWithServer;
                if (synced) {
                    if (changedAnswers.contains(id)) {
                        changedAnswers.remove(id)
                        submitted = true
                    } else {
                        submitted = answerWasSubmitted
                    }
                } else if (answer?.lastAnswerChanged == true) {
                    changedAnswers.add(id)
                }
                val body = PUTAnswerStatus(
                    synchronised = synced,
                    lastAnswerChanged = submitted
                )
                retrofitService.updateAnswerStatus(id, body)
            }
            else -> Observable.just(PUTStatus(synchronised = false))
        }
    }

    /**
     * Sends observation ids and party names to build one batch report. allowPartiesNA goes out
     * under the body field allowPartyNA, together with the app id.
     */
    fun createBatchReport(
        observations: List<Long>,
        parties: List<PartyName>,
        allowPartiesNA: Boolean
    ): Observable<BatchReportResponse> {
        val body = POSTBatchReport(
            observations = observations,
            parties = parties,
            allowPartyNA = allowPartiesNA,
            application = appId
        )
        return retrofitService.createBatchReport(body)
    }

    fun postAnswer(
        answer: Answer,
        images: List<Image>,
        notes: List<Note>,
        actions: List<CorrectiveAction>,
        partyObservedAnswers: List<PartyObservedAnswer>
    ): Observable<Answer> {
        // Only attached items that already have server ids are linked. Notes, photos, corrective
        // actions and party observed answers without one are dropped without notice.
        val body = POSTAnswer(
            id = answer.id,
            answer = answer.answer,
            severity = answer.severity,
            externalQuestionId = answer.externalQuestionId,
            setId = answer.setId,
            externalObservationId = answer.externalObservationId,
            partyObserved = partyObservedAnswers.filter { it.id != null }.map { it.id!! },
            reference = answer.reference,
            assignedTo = answer.assignedTo,
            assignees = answer.internalAssignes,
            clientObjectKey = answer.clientObjectKey,
            lat = answer.lat,
            lng = answer.lng,
            locationRadius = answer.locationRadius,
            locationAge = answer.locationAge,
            correctiveActions = actions.filter { it.id != null }.map { it.id!! },
            notes = notes.filter { it.id != null }.map { it.id!! },
            photos = images.filter { it.id != null }.map { it.id!! },
            metadata = answer.metadata,
            false
        )

        // A present server id means update by that id; otherwise the answer is created.
        return when {
            answer.id != null -> retrofitService.updateAnswer(answer.id!!, body)
            else -> retrofitService.postAnswer(body)
        }
    }

    fun postReportField(
        field: ReportField,
        images: List<Image>,
        signatures: List<Signature>,
        sketches: List<Sketch>,
        mapSnapshots: List<Image>,
        fileAttachments: List<FileAttachment>
    ): Observable<ReportField> {
        // externalReportId!! throws until the parent report exists on the server. Only the first
        // map snapshot's id is sent, and any further snapshots are ignored.
        val body = POSTReportField(
            externalReportId = field.externalReportId!!,
            externalFieldId = field.externalFieldId,
            text = field.text,
            date = field.date,
            time = field.time,
            setId = field.setId,
            photos = images.filter { it.id != null }.map { it.id!! },
            files = fileAttachments.filter { it.id != null }.map { it.id!! },
            signatures = signatures.filter { it.id != null }.map { it.id!! },
            sketches = sketches.filter { it.id != null }.map { it.id!! },
            mapSnapshot = mapSnapshots.firstOrNull()?.id,
            metadata = field.metadata,
            chosenAnswer = field.chosenAnswer
        )

        return when {
            field.id != null -> retrofitService.updateReportField(field.id!!, body)
            else -> retrofitService.postReportField(body)
        }
    }

    /**
     * The model itself is the request body, and its id alone decides update or create. The same
     * id-based choice is made by the note, action, assignee, contact and activity methods below.
     */
    fun postNote(note: Note): Observable<Note> {
        return when {
            note.id != null -> retrofitService.updateNote(note.id!!, body = note)
            else -> retrofitService.postNote(body = note)
        }
    }

    fun postToolboxNote(note: ToolboxNote): Observable<ToolboxNote> {
        return when {
            note.id != null -> retrofitService.updateToolboxNote(note.id!!, note)
            else -> retrofitService.postToolboxNote(note)
        }
    }

    fun postObservationNote(note: ObservationNote): Observable<ObservationNote> {
        return when {
            note.id != null -> retrofitService.updateObservationNote(note.id!!, note)
            else -> retrofitService.postObservationNote(note)
        }
    }

    fun postCorrectiveAction(action: CorrectiveAction): Observable<CorrectiveAction> {
        return when {
            action.id != null -> retrofitService.updateCorrectiveAction(action.id!!, action)
            else -> retrofitService.postCorrectiveAction(action)
        }
    }

    /**
     * Creates a party observed from a bare name, tied to the current user. userId!! throws when no
     * user is loaded.
     */
    fun postPartyObserved(partyObserved: String): Observable<PartyObserved> {
        return retrofitService.postPartyObserved(
            POSTPartyObservedAnswer(
                partyObserved,
                userId!!
            )
        )
    }

    /**
     * The id is used both in the path and in the body, so id!! throws for an unsaved party.
     */
    fun updatePartyObserved(partyObserved: PartyObserved): Observable<PartyObserved> {
        return retrofitService.updatePartyObserved(
            partyObserved.id!!,
            PUTPartyObservedAnswerBody(
                id = partyObserved.id!!,
                name = partyObserved.name,
                userId = userId!!,
                isDeleted = partyObserved.isDeleted
            )
        )
    }

    fun attachPartyObservedToAnswer(
        answerId: Long,
        partyObservedId: Long
    ): Observable<PartyObservedAnswer> {
        return retrofitService.attachPartyObservedToAnswer(
            POSTAttachPartyObservedToAnswer(answerId, partyObservedId)
        )
    }

    /**
     * partyObserved is reduced to its id, or null when no party is set. The separately passed id
     * is the target in the path.
     */
    fun updatePartObservedAnswer(
        partyObservedAnswerId: Long,
        partyObservedAnswer: PartyObservedAnswer
    ): Observable<PUTPartyObservedToAnswerResponseBody> {
        val body = PUTPartyObservedToAnswerBody(
            id = partyObservedAnswer.id,
            externalAnswerId = partyObservedAnswer.externalAnswerId,
            partyObserved = partyObservedAnswer.partyObserved?.id,
            isDeleted = partyObservedAnswer.isDeleted,
            metadata = partyObservedAnswer.metadata
        )
        return retrofitService.updatePartyObservedAnswer(partyObservedAnswerId, body)
    }

    /**
     * There are three outcomes: no id creates, an id with isDeleted() true deletes, and any other
     * id updates. The body is built before the choice, so externalImageId!! and userId!! throw
     * even on the delete path. A null name is sent as an empty string.
     */
    fun postSignature(signature: Signature): Observable<Signature> {
        val body = POSTSignature(
            id = signature.id,
            name = signature.name ?: "",
            externalImageId = signature.externalImageId!!,
            isDeleted = signature.isDeleted,
            userId = userId!!,
            metadata = signature.metadata
        )
        val id = signature.id
        return when {
            id == null -> retrofitService.postSignature(body)
            signature.isDeleted() -> retrofitService.deleteSignature(id)
            else -> retrofitService.updateSignature(id, body)
        }
    }

    /**
     * Follows the same flow as postSignature, reusing the POSTSignature body shape with the sketch
     * endpoints.
     */
    fun postSketch(sketch: Sketch): Observable<Sketch> {
        val body = POSTSignature(
            id = sketch.id,
            name = sketch.name ?: "",
            externalImageId = sketch.externalImageId!!,
            isDeleted = sketch.isDeleted,
            userId = userId!!,
            metadata = sketch.metadata
        )
        val id = sketch.id
        return when {
            id == null -> retrofitService.postSketch(body)
            sketch.isDeleted() -> retrofitService.deleteSketch(id)
            else -> retrofitService.updateSketch(id, body)
        }
    }

    fun postToolboxTalk(
        talk: ToolboxTalk,
        images: List<Image>,
        notes: List<ToolboxNote>,
        signatures: List<Signature>
    ): Observable<ToolboxTalk> {
        // Unsaved images, notes and signatures are left out. clientId!! throws when no client is
        // loaded, and missing metadata becomes an empty map.
        val body = POSTToolboxTalk(
            application = appId,
            talk = talk,
            images = images.filter { it.id != null }.map { it.id!! },
            notes = notes.filter { it.id != null }.map { it.id!! },
            signatures = signatures.filter { it.id != null }.map { it.id!! },
            clientID = clientId!!,
            metadata = talk.metadata ?: mutableMapOf()
        )
        val id = talk.id
        return when {
            id != null -> retrofitService.updateToolboxTalk(id, body)
            else -> retrofitService.postToolboxTalk(body)
        }
    }

    fun postInAssignee2Answer(inAssignee: InAssignee2Answer): Observable<InAssignee2Answer> {
        val id = inAssignee.id
        return when {
            id != null -> retrofitService.updateInAssignee2Answer(id, inAssignee)
            else -> retrofitService.postInAssignee2Answer(inAssignee)
        }
    }

    fun postExAssignee2Answer(exAssignee: ExAssignee2Answer): Observable<ExAssignee2Answer> {
        val id = exAssignee.id
        // The external assignee is wrapped in a request object for both create and update, whereas
        // the internal assignee above is sent as is.
        val request = POSTExternalAssignee2Answer(exAssignee)
        return when {
            id != null -> retrofitService.updateExAssignee2Answer(id, request)
            else -> retrofitService.postExAssignee2Answer(request)
        }
    }

    fun postReportField2MultiAnswer(reportField2MultiAnswer: ReportField2MultiAnswer)
            : Observable<ReportField2MultiAnswer> {
        val id = reportField2MultiAnswer.id
        return when {
            id != null -> retrofitService.updateReportField2MultiAnswer(
                id,
                reportField2MultiAnswer
            )
            else -> retrofitService.postReportField2MultiAnswer(reportField2MultiAnswer)
        }
    }

    fun postExternalContact(externalUser: ExternalUser): Observable<ExternalUser> {
        val id = externalUser.id
        return when {
            id != null -> retrofitService.updateExternalContact(id, externalUser)
            else -> retrofitService.postExternalContact(externalUser)
        }
    }

    fun postTimeCard(timeCard: TimeCard): Observable<TimeCardResponse> {
        // Each clock time is formatted without a time zone, and the zone travels separately in
        // timezone; a null time stays null. userId comes from the card user's employee_id.
        // status?.get(0).toString() sends only the first element of status, and a null status
        // becomes the text null.
        var body = TimeCardBody(
            timesheet = timeCard.timesheetId,
            appId = appId,
            inLat = timeCard.inLat,
            inLon = timeCard.inLon,
            inTime = iso8601NullableWithoutTimezone(timeCard.inDate),
            mealInLat = timeCard.mealInLat,
            mealInLon = timeCard.mealInLon,
            mealInTime = iso8601NullableWithoutTimezone(timeCard.mealIn),
            mealOutLat = timeCard.mealOutLat,
            mealOutLon = timeCard.mealOutLon,
            mealOutTime = iso8601NullableWithoutTimezone(timeCard.mealOut),
            outLat = timeCard.outLat,
            outLon = timeCard.outLon,
            outTime = iso8601NullableWithoutTimezone(timeCard.outDate),
            status = timeCard.status?.get(0).toString(),
            userId = timeCard.user?.employee_id,
            supervisor = timeCard.supervisor?.id,
            timezone = timeCard.timezone
        )
        val id = timeCard.id;
        return when {
            id != null -> retrofitService.updateTimeCard(id, body)
            else -> retrofitService.postTimeCard(body)
        }
    }


    fun postTimeSheet(timeSheet: TimeSheet): Observable<TimeSheetBody> {
        val body = TimeSheetBody(
            id = timeSheet.id,
            payrollPeriodStart = timeSheet.payrollStart,
            payrollPeriodEnd = timeSheet.payrollEnd,
            stage = timeSheet.stage,
            supervisor = timeSheet.supervisor?.id,
            userId = timeSheet.user?.id,
            clientId = clientId!!,
            appId = appId,
            signature = timeSheet.signature
        )
        // Gson leaves out null fields unless serializeNulls is set. This instance sets it, so
        // cleared values such as a missing supervisor are sent as JSON null. Passing a prepared
        // RequestBody keeps Retrofit's converter from serializing the body again.
        val gson = GsonBuilder().serializeNulls().create()
        val json = gson.toJson(body)
        val request = json.toRequestBody("application/json".toMediaType())
        return when {
            timeSheet.id != null -> retrofitService.updateTimeSheet(timeSheet.id!!, request)
            else -> retrofitService.postTimeSheet(request)
        }
    }

    fun postActivity(activity: Activity): Observable<Activity> {
        return when {
            activity.id != null -> retrofitService.updateActivity(activity.id!!, body = activity)
            else -> retrofitService.postActivity(body = activity)
        }
    }

    /**
     * id is always null, so each call creates a new note on the server, even if the same local
     * note was sent before.
     */
    fun postTimeCardNote(timeCardNote: TimeCardNote): Observable<TimeCardNoteBody> {
        return retrofitService.postTimeCardNote(
            TimeCardNoteBody(
                id = null,
                timecard = timeCardNote.timecard,
                field = timeCardNote.field,
                note = timeCardNote.note,
                appId = appId
            )
        )
    }

    fun postDailyReport(dailyReport: DailyReport): Observable<DailyReportId> {
        return retrofitService.postDailyReport(dailyReport)
    }

    fun postCrew(crew: Crew): Observable<CrewResponse> {
        return retrofitService.postCrew(crew)
    }

    fun postTMTicket(tmTicket: TMTicket): Observable<TMTicket> {
        return retrofitService.postTMTicket(tmTicket)
    }

    fun postTMValue(tmValue: TMValue): Observable<TMValueId> {
        return retrofitService.postTMValue(tmValue)
    }

    /**
     * Chooses among server copy, upload, local echo, delete and update. An unsaved attachment
     * whose path starts with copy: is copied on the server from the id after the prefix. Other
     * unsaved attachments are uploaded as multipart with location fields when the file exists and
     * is within the picker limit. Saved attachments are deleted or updated by id.
     */
    @SuppressLint("CheckResult")
    fun uploadFileAttachment(fileAttachment: FileAttachment): Observable<ResponseFileAttachment> {
        var mimeType: MediaType? = null
        if (fileAttachment.id == null) {
            if (fileAttachment.path?.startsWith("copy:") == true) {
                // Drops the five-character prefix, so copy:42 gives 42. If the rest is not a
                // number, toLongOrNull returns null and !! throws.
                val sourceId = fileAttachment.path!!.substring(5).toLongOrNull()!!
                return retrofitService.copyFileAttachment(sourceId)
            } else {
                // Builds a form part for an optional numeric value
                val doublePartGenerator: (String, Double?) -> MultipartBody.Part = { name, value ->
                    MultipartBody.Part.createFormData(name, value?.toString() ?: "")
                }
                // When the name has no extension, one is appended. extension is first filled from
                // fileExtension if it is blank, then concatenated directly, so report becomes
                // report.pdf only if extension already holds the dot. This mutates the caller's
                // attachment.
                if (fileAttachment.name != null) {
                    val extension = FileUtil.getFileExtensionFromName(fileAttachment.name)
                    if (extension.isBlank()) {
                        if (fileAttachment.extension.isNullOrBlank()) {
                            fileAttachment.extension = fileAttachment.fileExtension
                        }
                        fileAttachment.name = "${fileAttachment.name}${fileAttachment.extension}"
                    }
                }
                // Maps two alias MIME types to their standard names before the type is attached to
                // the upload part.
                when (fileAttachment.mimeType) {
                    "text/comma-separated-values" -> fileAttachment.mimeType = "text/csv"
                    "audio/x-wav" -> fileAttachment.mimeType = "audio/wav"
                }

                // A null path becomes a File with an empty path, which does not exist, so that
                // case falls through to the local echo below.
                val file = File(fileAttachment.path ?: "")
                if (file.exists() && !fileAttachment.exceedsFilepickerSizeLimit()) {
                    // When the attachment has no mimeType, the local mimeType variable, still null
                    // here, is used, so the part carries no media type.
                    val part: MultipartBody.Part =
                        MultipartBody.Part.createFormData(
                            "file", fileAttachment.name, RequestBody.create(if (fileAttachment.mimeType == null) mimeType else fileAttachment.mimeType!!.toMediaTypeOrNull(), file)
                        )
                    // Location fields go as separate form parts named lat, lng, location_age and
                    // location_radius, each with an empty value when null.
                    return retrofitService.uploadFileAttachment(
                        part,
                        doublePartGenerator("lat", fileAttachment.lat),
                        doublePartGenerator("lng", fileAttachment.lng),
                        doublePartGenerator("location_age", fileAttachment.locationAge),
                        doublePartGenerator("location_radius", fileAttachment.locationRadius)
                    )
                }
                else {
                    // No request is made. The attachment's own values come back as the response,
                    // with id still null, when the file is missing or too large.
                    return Observable.just(ResponseFileAttachment(
                        fileAttachment.id,
                        fileAttachment.name,
                        fileAttachment.size,
                        fileAttachment.url,
                        fileAttachment.lng,
                        fileAttachment.lat,
                        fileAttachment.locationRadius,
                        fileAttachment.locationAge,
                        fileAttachment.isDeleted))
                }
            }
        } else if (fileAttachment.isDeleted()) {
            return retrofitService.deleteFileAttachment(fileAttachment.id!!)
        } else {
            return retrofitService.updateFileAttachment(fileAttachment.id!!, fileAttachment)
        }
    }

    /**
     * Follows the same decision tree as uploadFileAttachment, applied to images: copy: prefix,
     * multipart upload, local echo when the file is gone, then delete or update by id. filename!!
     * throws for an unsaved image with no filename.
     */
    @SuppressLint("CheckResult")
    fun uploadImage(image: Image): Observable<ResponseImage> {
        if (image.id == null) {
            if (image.filename!!.startsWith("copy:")) {
                // sourceId!! on the next line throws if the text after copy: is not a number.
                val sourceId = image.filename!!.substring(5).toLongOrNull()
                return retrofitService.copyImage(sourceId!!)
            } else {
                // Builds a form part for an optional numeric value
                val doublePartGenerator: (String, Double?) -> MultipartBody.Part = { name, value ->
                    MultipartBody.Part.createFormData(name, value?.toString() ?: "")
                }
                val file = File(image.filename)
                // Every upload is sent as JPEG under a random UUID name ending in .jpg, whatever
                // the file actually holds.
                val mimetype = "image/jpeg"
                // A null isVisible is sent as false.
                val isVisible =
                    if (image.isVisible == true) "true" else "false"
                return if (file.exists()) {
                    val requestFile = RequestBody.create(mimetype.toMediaTypeOrNull(), file)
                    val body =
                        MultipartBody.Part.createFormData(
                            "image",
                            UUID.randomUUID().toString() + ".jpg",
                            requestFile
                        )
                    val visibilityPart = MultipartBody.Part.createFormData("is_visible", isVisible)
                    // Longitude goes out as lon here, while uploadFileAttachment names the same
                    // field lng.
                    retrofitService.uploadImage(
                        body,
                        visibilityPart,
                        doublePartGenerator("lat", image.lat),
                        doublePartGenerator("lon", image.lng),
                        doublePartGenerator("location_age", image.locationAge),
                        doublePartGenerator("location_radius", image.locationRadius)
                    )
                } else {
                    // When the file is missing, the image's local values come back without a
                    // request, with id still null.
                    Observable.just(
                        ResponseImage(
                            image.id,
                            image.url,
                            image.lat,
                            image.isVisible,
                            image.isDeleted,
                            image.lng,
                            image.locationRadius,
                            image.locationAge
                        )
                    )
                }
            }
        } else if (image.isDeleted == true) {
            return retrofitService.deleteImage(image.id!!)
        } else {
            return retrofitService.updateImage(image.id!!, image)
        }
    }

    fun getImage(imageId: Long): Observable<ResponseImage> {
        return retrofitService.getImage(imageId)
    }

    fun checkForUpdate(): Observable<UpdateInformation> {
        return retrofitService.checkForUpdate()
    }

    fun sendDeviceToken(deviceInfo: POSTGCMDevice): Observable<DeviceRegistrationResponse> {
        return retrofitService.sendDeviceToken(deviceInfo)
    }

    fun removeDeviceToken(token: String): Observable<DELETEGCMDevice> {
        return retrofitService.removeDeviceToken(token)
    }

    fun getAnswer(answerId: Long): Observable<Answer> {
        return retrofitService.getAnswer(answerId)
    }

    fun getObservation(observationId: Long): Observable<Observation> {
        return retrofitService.getObservation(observationId)
    }

    fun getDeepLinkData(link: String): Observable<ExternalFormDeepLink> {
        return retrofitService.deepLink(link)
    }

    /**
     * Items from every page are discarded by collect, so callers must handle page data inside
     * requestFactory. The result emits once after the last page and fails if any page request
     * fails.
     */
    fun <T> getAllPages(requestFactory: (Int) -> Observable<PagedList<T>>): Observable<Unit> {
        return getPage(requestFactory, 1)
                .collect({null}, {_, _ ->})
    }

    /**
     * Works like the overload above, but starts at initialPage instead of 1.
     */
    fun <T> getAllPages(initialPage: Int, requestFactory: (Int) -> Observable<PagedList<T>>): Observable<Unit> {
        return getPage(requestFactory, initialPage)
                .collect({null}, {_, _ ->})
    }

    /**
     * Fetches one page after another by re-subscribing. The BehaviorSubject holds the next page
     * number, and each pass takes its current value with first(), then requests that page. From
     * the response it stores value+1 when next is set, or null when it is not. repeatWhen re-runs
     * the chain until the subject reads null. Example: start at 1, page 1 has next, so the subject
     * holds 2; page 2 has no next, so the subject holds null and the stream completes after
     * emitting two pages.
     */
    fun <T> getPage(requestFactory: (Int) -> Observable<PagedList<T>>, page: Int): Observable<PagedList<T>> {
        val subject = BehaviorSubject<Int?>(page)
        return subject
                .first()
                .filter { it != null }
                .flatMap {
                    if (it == null) {
                        null
                    } else {
                        requestFactory(it)
                    }
                }
                .doOnNext {
                    // subject.value is still the page just requested, because this runs before the
                    // subject is changed.
                    val nextPage = if (it.next == null) null else subject.value!! + 1
                    subject.onNext(nextPage)
                }
                .repeatWhen { it.flatMap { subject }.takeWhile { it != null } }
    }

    companion object {
        const val KEY_TAG = "NetworkService"
        /**
         * Timeout values are in seconds; init applies the connect, read and write ones.
         */
        const val WRITE_TIMEOUT_DURATION = 300L
        const val WRITE_SHORT_TIMEOUT_DURATION = 180L
        const val READ_TIMEOUT_DURATION = 120L
        const val CONNECT_TIMEOUT_DURATION = 180L
        const val TIMEOUT_COEF = 1.1
    }

    /**
     * A null date falls back to formatting epoch time 0, and format(0)!! throws if that also
     * returns null.
     */
    fun dateOnly(date: Date?): String {
        return DateOnlyDate.format(date?.time) ?: DateOnlyDate.format(0)!!
    }

    /**
     * A null date gives null; otherwise the timestamp is formatted with ISO8601Date.format.
     */
    fun iso8601(date: Date?): String? {
        return if (date == null) null else ISO8601Date.format(date.time + 0)!!
    }

    fun iso8601Nullable(date: Date?): ISO8601Date? {
        return if (date != null) ISO8601Date(date) else null
    }

    fun iso8601NullableWithoutTimezone(date: Date?): String? {
        return if (date != null) {
            ISO8601Date.formatWithoutTimezone(date.time)
        } else {
            null
        }
    }

    /**
     * Formats only the day, taken in UTC, so a local time near midnight can fall on a different
     * day than the local calendar shows.
     */
    fun iso8601Day(date: Date?): String? {
        return if (date == null) null else ISO8601Date.formatDayInUTC(date.time + 0)!!
    }

    /**
     * Returns the current local time minus one calendar day, keeping the time of day. It is used
     * by getNews on a full sync.
     */
    fun yesterdayDate(): Date {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DATE, -1)
        return calendar.time
    }

    /**
     * Returns GETBoolean(true) for a full sync and null for an incremental one.
     */
    fun fetchActive(updatedDate: Date?): GETBoolean? {
        return if (updatedDate == null) GETBoolean(true) else null
    }

    init {
        val baseURLInterceptor = AuthInterceptor(accountManager)
        val appName = context.resources.getString(R.string.app_name);
        val userAgentInterceptor = UserAgentInterceptor(appName)
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BODY
        val httpClient = OkHttpClient.Builder()
        httpClient.connectTimeout(CONNECT_TIMEOUT_DURATION, TimeUnit.SECONDS)
        httpClient.readTimeout(READ_TIMEOUT_DURATION, TimeUnit.SECONDS)
        httpClient.writeTimeout(WRITE_TIMEOUT_DURATION, TimeUnit.SECONDS)
        // Interceptors are added in this order: trailing slash, AuthInterceptor, user agent, then
        // each of okHttpInterceptors in list order. OkHttp runs application interceptors in the
        // order they were added, so the caller's interceptors see each request after the built-in
        // ones.
        httpClient.addInterceptor(OkHttpEnsureTrailingSlashInterceptor())
        httpClient.addInterceptor(baseURLInterceptor)
        httpClient.addInterceptor(userAgentInterceptor)

        for (interceptor in okHttpInterceptors) {
            httpClient.addInterceptor(interceptor)
        }

        // retryOnConnectionFailure lets OkHttp retry a request after certain connection failures.
        // The built client is shared by both Retrofit instances.
        okHttpClient = httpClient.retryOnConnectionFailure(true).build()

        // Calls made through this adapter subscribe on Schedulers.io(), so callers need no
        // subscribeOn for network work, though observeOn is still theirs to set.
        retrofitService = Retrofit.Builder()
            .baseUrl(baseURL)
            .client(okHttpClient)
            .addCallAdapterFactory(
                RxJavaCallAdapterFactory.createWithScheduler(
                    Schedulers.io()
                )
            )
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build().create(RetrofitService::class.java)

        // Built the same way as retrofitService, over the same client and gson. It backs the
        // suspend functions at the end of the class.
        coroutineRetrofitService = Retrofit.Builder()
            .baseUrl(baseURL)
            .client(okHttpClient)
            .addCallAdapterFactory(
                RxJavaCallAdapterFactory.createWithScheduler(
                    Schedulers.io()
                )
            )
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build().create(CoroutineRetrofitService::class.java)
    }

    private fun OkHttpClient.Builder.addLoggingInterceptor() {
        val interceptor = HttpLoggingInterceptor()
        interceptor.level = HttpLoggingInterceptor.Level.BASIC
        addInterceptor(interceptor)
    }

    // coroutine services

    suspend fun getAnswerAsync(answerId: Long): Answer {
        // Returns the answer body directly from a suspend call instead of wrapping it in an
        // Observable.
        return coroutineRetrofitService.getAnswer(answerId)
    }

    /**
     * Takes the same parameters as getIssues, with a page size of 100, and returns the page
     * directly from a suspend call.
     */
    suspend fun getIssuesAsync(page: Int, updatedAt: Date?): PagedList<Issue> {
        return coroutineRetrofitService.getIssues(appId, page, 100, dateUpdatedSort, iso8601(updatedAt))
    }

    suspend fun getObservationsAsync(page: Int, updatedAt: Date?): PagedList<Observation> {
        return coroutineRetrofitService.getObservations(appId, page, 100, dateUpdatedSort, iso8601(updatedAt))
    }

    suspend fun getObservationAsync(observationId: Long): Observation {
        return coroutineRetrofitService.getObservation(observationId)
    }

    suspend fun getQuestionAsync(questionId: Long): Question {
        return coroutineRetrofitService.getQuestion(questionId)
    }

    /**
     * Posts the given body and returns the server time response through the Rx service.
     */
    fun getServerTime(
        postServerTimeBody: POSTServerTimeBody
    ) : Observable<POSTServerTimeResponse> {
        return retrofitService.getServerTime(postServerTimeBody)
    }

}
