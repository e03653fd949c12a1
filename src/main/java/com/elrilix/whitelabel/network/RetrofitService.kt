/*
 * Declares every backend call as a Retrofit method returning an RxJava 1 Observable, so the
 * Retrofit instance that builds it needs an RxJava call adapter and a converter for the
 * Gson-annotated models. Create routes POST to a collection, and update routes PUT to
 * "<collection>/{id}/" with the server id. Several sync roots also have a "{id}/status/" route.
 * List routes hand out one page per call through page and page_size. A plain Boolean query value
 * goes out as lowercase "true"/"false", while GETBoolean sends "True"/"False".
 */
package com.elrilix.whitelabel.network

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
import com.elrilix.whitelabel.model.DeviceRegistrationResponse
import com.elrilix.whitelabel.model.Employee
import com.elrilix.whitelabel.model.ExAssignee2Answer
import com.elrilix.whitelabel.model.ExternalUser
import com.elrilix.whitelabel.model.FileAttachment
import com.elrilix.whitelabel.model.Form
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

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

import rx.Observable

/**
 * The backend's REST routes, relative to the host base URL. Every path ends with "/" because
 * OkHttpEnsureTrailingSlashInterceptor refuses any other. List routes answer with a PagedList;
 * a null query argument is left out of the request, so a null updatedSince asks for every row.
 */
interface RetrofitService {

    // Account

    @FormUrlEncoded
    @POST("api-token-auth/")
    fun getToken(@Field("username") username: String, @Field("password") password: String): Observable<TokenResponse>

    /**
     * The body is posted as JSON, unlike getToken's form fields, and the reply body is dropped, so
     * the subscriber only learns success or error.
     */
    @POST("forgot_username/")
    fun forgotUsername(@Body body: ForgotUsernameRequest): Observable<Unit>

    /**
     * Same pattern as forgotUsername: a JSON body, and only success or failure reaches the caller.
     */
    @POST("forgot_password/")
    fun forgotPassword(@Body body: ForgotPasswordRequest): Observable<Unit>

    /**
     * The header is explicit so a token that is not stored yet can be used at login.
     */
    @GET("user/")
    fun getUser(@Header("Authorization") authorization: String): Observable<User>

    /**
     * deleted is a plain Boolean, so false goes out as "deleted=false". lastActivityDays is always
     * sent. A null updatedSince is left out, which asks for every user.
     */
    @GET("users/")
    fun getUsers(@Query("page") page: Int,
                 @Query("page_size") pageSize: Int,
                 @Query("ordering") ordering: String,
                 @Query("deleted") deleted: Boolean,
                 @Query("last_activity_days") lastActivityDays: Int,
                 @Query("updated_since") updatedSince: String?): Observable<PagedList<InternalUser>>

    /**
     * Registers the push token with the server, and the reply describes the stored registration.
     */
    @POST("device/gcm/")
    fun sendDeviceToken(@Body body: POSTGCMDevice): Observable<DeviceRegistrationResponse>

    /**
     * The path segment is the registration token string itself, not a numeric id.
     */
    @DELETE("device/gcm/{registration_id}/")
    fun removeDeviceToken(@Path("registration_id") token: String): Observable<DELETEGCMDevice>

    /**
     * The server time is asked for with a POST that carries a body, so it cannot be served from a
     * cache the way a GET could.
     */
    @POST("server_time/")
    fun getServerTime(@Body body: POSTServerTimeBody): Observable<POSTServerTimeResponse>

    /**
     * The app is told apart by the bundle id in the User-Agent header.
     */
    @GET("app_update/")
    fun checkForUpdate(): Observable<UpdateInformation>

    /**
     * The link is a full scanned URL of the form <host>/external_reports/<key>/?application_bundle_id=...
     */
    @GET
    fun deepLink(@Url link: String): Observable<ExternalFormDeepLink>

    // Catalogue

    @GET("news/")
    fun getNews(@Query("page") page: Int,
                @Query("page_size") pageSize: Int,
                @Query("ordering") ordering: String,
                @Query("application") appId: Long,
                @Query("deleted") deleted: Boolean,
                @Query("updated_since") updatedSince: String?,
                @Query("end_date_after") endDateAfter: String?): Observable<PagedList<SafetyTopic>>

    /**
     * Unlike getAppProjects there is no application filter and no page_size, so the server picks
     * the page length.
     */
    @GET("projects/")
    fun getProjects(@Query("page") page: Int,
                    @Query("ordering") ordering: String,
                    @Query("is_active") active: GETBoolean?,
                    @Query("updated_since") updatedSince: String?): Observable<PagedList<MinimalProject>>

    /**
     * Same paging as getProjects, limited to one application.
     */
    @GET("app_projects/")
    fun getAppProjects(@Query("page") page: Int,
                       @Query("application") appId: Long,
                       @Query("ordering") ordering: String,
                       @Query("is_active") active: GETBoolean?,
                       @Query("updated_since") updatedSince: String?): Observable<PagedList<AppProject>>

    /**
     * A null active sends no is_active, which returns active and inactive rows alike. The same
     * holds for process flows, data sheets, cabinets and cabinet files below.
     */
    @GET("procedures/")
    fun getProcedures(@Query("page") page: Int,
                      @Query("application") appId: Long,
                      @Query("is_active") active: GETBoolean?,
                      @Query("ordering") ordering: String,
                      @Query("updated_since") updatedSince: String?): Observable<PagedList<Procedure>>

    /**
     * Same query shape as getProcedures.
     */
    @GET("process_flows/")
    fun getProcessFlows(@Query("page") page: Int,
                        @Query("application") appId: Long,
                        @Query("is_active") active: GETBoolean?,
                        @Query("ordering") ordering: String,
                        @Query("updated_since") updatedSince: String?): Observable<PagedList<ProcessFlow>>

    /**
     * Same query shape as getProcedures.
     */
    @GET("safety_data_sheets/")
    fun getSafetyDataSheets(@Query("page") page: Int,
                            @Query("application") appId: Long,
                            @Query("is_active") active: GETBoolean?,
                            @Query("ordering") ordering: String,
                            @Query("updated_since") updatedSince: String?): Observable<PagedList<SafetyDataSheet>>

    /**
     * Shares the categories/ route with getCustomCategories and asks for changed rows through
     * updatedSince.
     */
    @GET("categories/")
    fun getCategories(@Query("page") page: Int,
                      @Query("ordering") ordering: String,
                      @Query("application") appId: Long,
                      @Query("updated_since") updatedSince: String?): Observable<PagedList<Category>>

    /**
     * custom and active are non-null GETBooleans, so both filters are always sent, e.g.
     * GETBoolean(true) as "True". With no updated_since, each call pulls the full list again.
     */
    @GET("categories/")
    fun getCustomCategories(@Query("page") page: Int,
                            @Query("ordering") ordering: String,
                            @Query("application") appId: Long,
                            @Query("custom") custom: GETBoolean,
                            @Query("is_active") active: GETBoolean): Observable<PagedList<Category>>

    /**
     * Same query shape as getProcedures.
     */
    @GET("cabinets/")
    fun getCabinets(@Query("page") page: Int,
                    @Query("application") appId: Long,
                    @Query("ordering") ordering: String,
                    @Query("is_active") active: GETBoolean?,
                    @Query("updated_since") updatedSince: String?): Observable<PagedList<Cabinet>>

    /**
     * Same query shape as getProcedures.
     */
    @GET("cabinet_files/")
    fun getCabinetFiles(@Query("page") page: Int,
                        @Query("application") appId: Long,
                        @Query("ordering") ordering: String,
                        @Query("is_active") active: GETBoolean?,
                        @Query("updated_since") updatedSince: String?): Observable<PagedList<CabinetFile>>

    /**
     * No application filter is sent for employees.
     */
    @GET("employees/")
    fun getEmployees(@Query("page") page: Int,
                     @Query("page_size") pageSize: Int,
                     @Query("ordering") ordering: String,
                     @Query("updated_since") updatedSince: String?): Observable<PagedList<Employee>>

    /**
     * Paged by page and page_size, with an optional updatedSince.
     */
    @GET("forms/")
    fun getForms(@Query("application") appId: Long,
                 @Query("page") page: Int,
                 @Query("page_size") pageSize: Int,
                 @Query("ordering") ordering: String,
                 @Query("updated_since") updatedSince: String?): Observable<PagedList<Form>>

    /**
     * my is nullable, so passing null drops the filter and the server decides which questions to
     * return.
     */
    @GET("questions/")
    fun getQuestions(@Query("application") appId: Long,
                     @Query("page") page: Int,
                     @Query("page_size") pageSize: Int,
                     @Query("ordering") ordering: String,
                     @Query("updated_since") updatedSince: String?,
                     @Query("my") my: Boolean?): Observable<PagedList<Question>>

    /**
     * Same route as getQuestions, but global is a plain Boolean that is always sent, lowercase.
     */
    @GET("questions/")
    fun getGlobalQuestions(@Query("application") appId: Long,
                           @Query("page") page: Int,
                           @Query("page_size") pageSize: Int,
                           @Query("ordering") ordering: String,
                           @Query("updated_since") updatedSince: String?,
                           @Query("global") global: Boolean): Observable<PagedList<Question>>

    /**
     * Filtered by client as well as application. Each row carries the per-category entries that
     * Question keeps as JSON.
     */
    @GET("client_app_questions/")
    fun getClientAppQuestions(@Query("application") appId: Long,
                              @Query("client") clientId: Long,
                              @Query("page") page: Int,
                              @Query("page_size") pageSize: Int,
                              @Query("ordering") ordering: String,
                              @Query("updated_since") updatedSince: String?): Observable<PagedList<ClientAppQuestion>>

    /**
     * A null userId leaves out the user filter.
     */
    @GET("toolbox_topics/")
    fun getToolboxTopics(@Query("application") appId: Long,
                         @Query("user") userId: Long?,
                         @Query("page") page: Int,
                         @Query("page_size") pageSize: Int,
                         @Query("ordering") ordering: String,
                         @Query("updated_since") updatedSince: String?): Observable<PagedList<ToolboxTopic>>

    // Observations and answers

    @GET("observations/")
    fun getObservations(@Query("application") appId: Long,
                        @Query("page") page: Int,
                        @Query("page_size") pageSize: Int,
                        @Query("ordering") ordering: String,
                        @Query("updated_since") updatedSince: String?): Observable<PagedList<Observation>>

    /**
     * Fetches one observation by its server id.
     */
    @GET("observations/{id}/")
    fun getObservation(@Path("id") observationId: Long): Observable<Observation>

    /**
     * Returns the stored Observation, whose id the later PUT routes need.
     */
    @POST("observations/")
    fun postObservation(@Body body: POSTObservation): Observable<Observation>

    /**
     * Uses the same POSTObservation body as the create route, sent to the observation's server id.
     */
    @PUT("observations/{id}/")
    fun updateObservation(@Path("id") id: Long, @Body body: POSTObservation): Observable<Observation>

    /**
     * Only the status part is sent, and the reply echoes a PUTStatus.
     */
    @PUT("observations/{id}/status/")
    fun updateObservationStatus(@Path("id") externalObservationId: Long, @Body body: PUTStatus): Observable<PUTStatus>

    /**
     * Limited to one user's answers, with optional incremental fetch through updatedSince.
     */
    @GET("answers/")
    fun getAnswers(@Query("user") userId: Long,
                   @Query("page") page: Int,
                   @Query("page_size") pageSize: Int,
                   @Query("ordering") ordering: String,
                   @Query("updated_since") updatedSince: String?): Observable<PagedList<Answer>>

    /**
     * A subroute of answers/ that needs both application and user.
     */
    @GET("answers/assigned/")
    fun getAssignedAnswers(@Query("application") appId: Long,
                           @Query("user") userId: Long,
                           @Query("page") page: Int,
                           @Query("page_size") pageSize: Int,
                           @Query("ordering") ordering: String,
                           @Query("updated_since") updatedSince: String?): Observable<PagedList<Answer>>

    /**
     * Fetches one answer by its server id.
     */
    @GET("answers/{id}/")
    fun getAnswer(@Path("id") answerId: Long): Observable<Answer>

    /**
     * Returns the stored Answer with the server id used by updateAnswer and updateAnswerStatus.
     */
    @POST("answers/")
    fun postAnswer(@Body body: POSTAnswer): Observable<Answer>

    /**
     * Reuses the POSTAnswer body from postAnswer.
     */
    @PUT("answers/{id}/")
    fun updateAnswer(@Path("id") id: Long, @Body body: POSTAnswer): Observable<Answer>

    /**
     * The request is a PUTAnswerStatus, but the reply is parsed as a plain PUTStatus.
     */
    @PUT("answers/{id}/status/")
    fun updateAnswerStatus(@Path("id") id: Long, @Body body: PUTAnswerStatus): Observable<PUTStatus>

    /**
     * Same query shape as getObservations.
     */
    @GET("issues/")
    fun getIssues(@Query("application") appId: Long,
                  @Query("page") page: Int,
                  @Query("page_size") pageSize: Int,
                  @Query("ordering") ordering: String,
                  @Query("updated_since") updatedSince: String?): Observable<PagedList<Issue>>

    /**
     * The Note model is sent as-is, so its serialization annotations decide which fields go out.
     */
    @POST("notes/")
    fun postNote(@Body body: Note): Observable<Note>

    /**
     * Sends the whole Note again, not only the changed fields.
     */
    @PUT("notes/{id}/")
    fun updateNote(@Path("id") id: Long, @Body body: Note): Observable<Note>

    /**
     * The CorrectiveAction model itself is the request body and the reply.
     */
    @POST("corrective_actions/")
    fun postCorrectiveAction(@Body body: CorrectiveAction): Observable<CorrectiveAction>

    /**
     * Sends the whole CorrectiveAction to its server id.
     */
    @PUT("corrective_actions/{id}/")
    fun updateCorrectiveAction(@Path("id") id: Long, @Body body: CorrectiveAction): Observable<CorrectiveAction>

    @POST("observation_notes/")
    fun postObservationNote(@Body body: ObservationNote): Observable<ObservationNote>

    /**
     * Sends the full ObservationNote again, including isDeleted, which is sent as "deleted".
     */
    @PUT("observation_notes/{id}/")
    fun updateObservationNote(@Path("id") id: Long, @Body body: ObservationNote): Observable<ObservationNote>

    /**
     * Paged with optional incremental fetch through updatedSince.
     */
    @GET("party_observed/")
    fun getPartyObserved(@Query("application") appId: Long,
                         @Query("page") page: Int,
                         @Query("page_size") pageSize: Int,
                         @Query("ordering") ordering: String,
                         @Query("updated_since") updatedSince: String?): Observable<PagedList<PartyObserved>>

    /**
     * The request is a POSTPartyObservedAnswer body, but the reply is parsed as a PartyObserved.
     */
    @POST("party_observed/")
    fun postPartyObserved(@Body body: POSTPartyObservedAnswer): Observable<PartyObserved>

    /**
     * The request is a PUTPartyObservedAnswerBody, and the reply is a PartyObserved.
     */
    @PUT("party_observed/{id}/")
    fun updatePartyObserved(@Path("id") id: Long, @Body body: PUTPartyObservedAnswerBody): Observable<PartyObserved>

    /**
     * Has no ordering and no updated_since, so each sync reads every page again.
     */
    @GET("party_observed_answers/")
    fun getPartyObservedAnswer(@Query("application") appId: Long,
                               @Query("user") userId: Long,
                               @Query("page") page: Int,
                               @Query("page_size") pageSize: Int): Observable<PagedList<PartyObservedAnswer>>

    /**
     * Links a party to an answer and returns the link row.
     */
    @POST("party_observed_answers/")
    fun attachPartyObservedToAnswer(@Body body: POSTAttachPartyObservedToAnswer): Observable<PartyObservedAnswer>

    /**
     * The reply is a separate PUTPartyObservedToAnswerResponseBody, not a PartyObservedAnswer.
     */
    @PUT("party_observed_answers/{id}/")
    fun updatePartyObservedAnswer(@Path("id") id: Long, @Body body: PUTPartyObservedToAnswerBody): Observable<PUTPartyObservedToAnswerResponseBody>

    /**
     * The InAssignee2Answer model is both the body and the reply.
     */
    @POST("internal_assignees/")
    fun postInAssignee2Answer(@Body body: InAssignee2Answer): Observable<InAssignee2Answer>

    /**
     * Sends the whole InAssignee2Answer to its server id.
     */
    @PUT("internal_assignees/{id}/")
    fun updateInAssignee2Answer(@Path("id") id: Long, @Body body: InAssignee2Answer): Observable<InAssignee2Answer>

    /**
     * The body is a POSTExternalAssignee2Answer, and the reply is parsed as an ExAssignee2Answer.
     */
    @POST("external_assignees/")
    fun postExAssignee2Answer(@Body body: POSTExternalAssignee2Answer): Observable<ExAssignee2Answer>

    /**
     * Reuses the create body for the update.
     */
    @PUT("external_assignees/{id}/")
    fun updateExAssignee2Answer(@Path("id") id: Long, @Body body: POSTExternalAssignee2Answer): Observable<ExAssignee2Answer>

    /**
     * The ExternalUser model is both the body and the reply.
     */
    @POST("external_contacts/")
    fun postExternalContact(@Body body: ExternalUser): Observable<ExternalUser>

    /**
     * Sends the whole ExternalUser to its server id.
     */
    @PUT("external_contacts/{id}/")
    fun updateExternalContact(@Path("id") id: Long, @Body body: ExternalUser): Observable<ExternalUser>

    /**
     * Posts a batch in one call and gets back a BatchReportResponse.
     */
    @POST("batch_reports/")
    fun createBatchReport(@Body body: POSTBatchReport): Observable<BatchReportResponse>

    // Forms and reports

    @GET("reports/")
    fun getReports(@Query("application") appId: Long,
                   @Query("user") userId: Long,
                   @Query("page") page: Int,
                   @Query("page_size") pageSize: Int,
                   @Query("ordering") ordering: String,
                   @Query("updated_since") updatedSince: String?): Observable<PagedList<Report>>

    /**
     * Unlike the other create routes, this one returns a PostResponse rather than the stored
     * Report.
     */
    @POST("reports/")
    fun createReport(@Body body: POSTReport): Observable<PostResponse>

    /**
     * Same status pattern as observations, keyed by the report's server id.
     */
    @PUT("reports/{id}/status/")
    fun updateReportStatus(@Path("id") externalReportId: Long, @Body body: PUTStatus): Observable<PUTStatus>

    /**
     * Posts a ReportAlert for the report, and the reply body is dropped.
     */
    @POST("reports/{id}/alert/")
    fun postReportAlert(@Path("id") reportId: Long, @Body body: ReportAlert): Observable<Unit>

    /**
     * Filtered by application and user, with optional incremental fetch through updatedSince.
     */
    @GET("report_fields/")
    fun getReportFields(@Query("application") appId: Long,
                        @Query("user") userId: Long,
                        @Query("page") page: Int,
                        @Query("page_size") pageSize: Int,
                        @Query("ordering") ordering: String,
                        @Query("updated_since") updatedSince: String?): Observable<PagedList<ReportField>>

    /**
     * Returns the stored ReportField with its server id.
     */
    @POST("report_fields/")
    fun postReportField(@Body body: POSTReportField): Observable<ReportField>

    /**
     * Reuses the POSTReportField body for the update.
     */
    @PUT("report_fields/{id}/")
    fun updateReportField(@Path("id") id: Long, @Body body: POSTReportField): Observable<ReportField>

    /**
     * The ReportField2MultiAnswer model is both the body and the reply.
     */
    @POST("report_field_multi_answers/")
    fun postReportField2MultiAnswer(@Body body: ReportField2MultiAnswer): Observable<ReportField2MultiAnswer>

    /**
     * Sends the whole ReportField2MultiAnswer to its server id.
     */
    @PUT("report_field_multi_answers/{id}/")
    fun updateReportField2MultiAnswer(@Path("id") id: Long, @Body body: ReportField2MultiAnswer): Observable<ReportField2MultiAnswer>

    // Lessons and toolbox talks

    @GET("lessons/")
    fun getLessons(@Query("application") appId: Long,
                   @Query("user") userId: Long,
                   @Query("page") page: Int,
                   @Query("page_size") pageSize: Int,
                   @Query("ordering") ordering: String,
                   @Query("updated_since") updatedSince: String?): Observable<PagedList<Lesson>>

    /**
     * Returns the stored Lesson, whose id the update and status routes need.
     */
    @POST("lessons/")
    fun createLesson(@Body body: POSTLesson): Observable<Lesson>

    /**
     * Reuses the POSTLesson body for the update.
     */
    @PUT("lessons/{id}/")
    fun updateLesson(@Path("id") id: Long, @Body body: POSTLesson): Observable<Lesson>

    /**
     * Same status pattern as observations, keyed by the lesson's server id.
     */
    @PUT("lessons/{id}/status/")
    fun updateLessonStatus(@Path("id") externalLessonId: Long, @Body body: PUTStatus): Observable<PUTStatus>

    /**
     * A null userId leaves out the user filter.
     */
    @GET("toolbox_talks/")
    fun getToolboxTalks(@Query("application") appId: Long,
                        @Query("user") userId: Long?,
                        @Query("page") page: Int,
                        @Query("page_size") pageSize: Int,
                        @Query("ordering") ordering: String,
                        @Query("updated_since") updatedSince: String?): Observable<PagedList<ToolboxTalk>>

    /**
     * The body is a POSTToolboxTalk, not the ToolboxTalk model, and the reply is parsed as a
     * ToolboxTalk.
     */
    @POST("toolbox_talks/")
    fun postToolboxTalk(@Body body: POSTToolboxTalk): Observable<ToolboxTalk>

    /**
     * Reuses the POSTToolboxTalk body for the update.
     */
    @PUT("toolbox_talks/{id}/")
    fun updateToolboxTalk(@Path("id") id: Long, @Body body: POSTToolboxTalk): Observable<ToolboxTalk>

    /**
     * Same status pattern as observations, keyed by the talk's server id.
     */
    @PUT("toolbox_talks/{id}/status/")
    fun updateToolboxTalkStatus(@Path("id") externalToolboxTalkId: Long, @Body body: PUTStatus): Observable<PUTStatus>

    /**
     * Needs the talk's server id in externalAnswerId, which is sent as "toolbox".
     */
    @POST("toolbox_notes/")
    fun postToolboxNote(@Body body: ToolboxNote): Observable<ToolboxNote>

    /**
     * Sends the whole ToolboxNote to its server id.
     */
    @PUT("toolbox_notes/{id}/")
    fun updateToolboxNote(@Path("id") id: Long, @Body body: ToolboxNote): Observable<ToolboxNote>

    // Media

    @Multipart
    @POST("image_upload/")
    fun uploadImage(@Part image: MultipartBody.Part,
                    @Part isVisible: MultipartBody.Part,
                    @Part lat: MultipartBody.Part,
                    @Part lon: MultipartBody.Part,
                    @Part locationAge: MultipartBody.Part,
                    @Part locationRadius: MultipartBody.Part): Observable<ResponseImage>

    /**
     * Posts with no body. The reply is a ResponseImage for the resulting image.
     */
    @POST("images/{id}/copy/")
    fun copyImage(@Path("id") sourceId: Long): Observable<ResponseImage>

    /**
     * Reads one image's stored fields by server id.
     */
    @GET("images/{id}/")
    fun getImage(@Path("id") imageId: Long): Observable<ResponseImage>

    /**
     * Sends the full Image model, but the reply is parsed as a ResponseImage.
     */
    @PUT("images/{id}/")
    fun updateImage(@Path("id") id: Long, @Body body: Image): Observable<ResponseImage>

    /**
     * Even the DELETE reply is parsed as a ResponseImage.
     */
    @DELETE("images/{id}/")
    fun deleteImage(@Path("id") id: Long): Observable<ResponseImage>

    @Multipart
    @POST("file_upload/")
    fun uploadFileAttachment(@Part file: MultipartBody.Part,
                             @Part lat: MultipartBody.Part,
                             @Part lng: MultipartBody.Part,
                             @Part locationAge: MultipartBody.Part,
                             @Part locationRadius: MultipartBody.Part): Observable<ResponseFileAttachment>

    /**
     * Posts with no body. The reply describes the resulting attachment.
     */
    @POST("files/{id}/copy/")
    fun copyFileAttachment(@Path("id") sourceId: Long): Observable<ResponseFileAttachment>

    /**
     * Sends the FileAttachment model, and the reply is a ResponseFileAttachment.
     */
    @PUT("files/{id}/")
    fun updateFileAttachment(@Path("id") id: Long, @Body body: FileAttachment): Observable<ResponseFileAttachment>

    /**
     * The DELETE reply is parsed as a ResponseFileAttachment.
     */
    @DELETE("files/{id}/")
    fun deleteFileAttachment(@Path("id") id: Long): Observable<ResponseFileAttachment>

    /**
     * The body is a POSTSignature, and the reply is parsed as a Signature.
     */
    @POST("signatures/")
    fun postSignature(@Body body: POSTSignature): Observable<Signature>

    /**
     * Reuses the POSTSignature body for the update.
     */
    @PUT("signatures/{id}/")
    fun updateSignature(@Path("id") id: Long, @Body body: POSTSignature): Observable<Signature>

    /**
     * Removes the signature by server id, and the reply is parsed as a Signature.
     */
    @DELETE("signatures/{id}/")
    fun deleteSignature(@Path("id") id: Long): Observable<Signature>

    /**
     * Sketches take the same POSTSignature body as signatures but reply with a Sketch.
     */
    @POST("sketches/")
    fun postSketch(@Body body: POSTSignature): Observable<Sketch>

    /**
     * Updating a sketch also sends a POSTSignature body.
     */
    @PUT("sketches/{id}/")
    fun updateSketch(@Path("id") id: Long, @Body body: POSTSignature): Observable<Sketch>

    /**
     * Removes the sketch by server id, and the reply is parsed as a Sketch.
     */
    @DELETE("sketches/{id}/")
    fun deleteSketch(@Path("id") id: Long): Observable<Sketch>

    // Time cards, timesheets, daily reports, time and material

    @GET("timecards/")
    fun getTimeCards(@Query("application") appId: Long,
                     @Query("is_active") active: Boolean,
                     @Query("page") page: Int,
                     @Query("page_size") pageSize: Int,
                     @Query("ordering") ordering: String,
                     @Query("updated_since") updatedSince: String?): Observable<PagedList<TimeCard>>

    /**
     * The request is a TimeCardBody, and the reply is a TimeCardResponse rather than a TimeCard.
     */
    @POST("timecards/")
    fun postTimeCard(@Body body: TimeCardBody): Observable<TimeCardResponse>

    /**
     * Reuses the TimeCardBody for the update.
     */
    @PUT("timecards/{id}/")
    fun updateTimeCard(@Path("id") id: Long, @Body body: TimeCardBody): Observable<TimeCardResponse>

    /**
     * The period is "from,to" as yyyy-MM-dd days.
     */
    @GET("timesheets/")
    fun getTimeSheets(@Query("application") appId: Long,
                      @Query("is_active") active: Boolean,
                      @Query("period") period: String,
                      @Query("deleted") deleted: Boolean,
                      @Query("page") page: Int,
                      @Query("page_size") pageSize: Int): Observable<PagedList<TimeSheet>>

    /**
     * application is sent even though the sheet is fetched by server id.
     */
    @GET("timesheets/{id}/")
    fun getTimeSheet(@Path("id") id: Long, @Query("application") appId: Long): Observable<TimeSheet>

    /**
     * A raw RequestBody skips the converter, so the caller supplies both the bytes and the content
     * type.
     */
    @POST("timesheets/")
    fun postTimeSheet(@Body body: RequestBody): Observable<TimeSheetBody>

    /**
     * Also takes a raw RequestBody, which the caller builds.
     */
    @PUT("timesheets/{id}/")
    fun updateTimeSheet(@Path("id") id: Long, @Body body: RequestBody): Observable<TimeSheetBody>

    /**
     * Not paged: one TimeSheetUsers reply covers the whole period.
     */
    @GET("timesheets/available_users/")
    fun getTimeSheetAvailableUsers(@Query("supervisor") supervisorId: Long,
                                   @Query("application") appId: Long,
                                   @Query("period") period: String,
                                   @Query("deleted") deleted: Boolean): Observable<TimeSheetUsers>

    /**
     * The mirror of getTimeSheetAvailableUsers, keyed by user instead of supervisor.
     */
    @GET("timesheets/available_supervisors/")
    fun getTimeSheetAvailableSupervisors(@Query("user") userId: Long,
                                         @Query("application") appId: Long,
                                         @Query("period") period: String,
                                         @Query("deleted") deleted: Boolean): Observable<TimeSheetUsers>

    /**
     * The project ids go out as one preformatted string in a single projects value.
     */
    @GET("cost_codes/")
    fun getCostCodesByProjectIds(@Query("page") page: Int,
                                 @Query("page_size") pageSize: Int,
                                 @Query("projects") projectIds: String): Observable<PagedList<CostCode>>

    /**
     * Without a page parameter, each call yields one page, so pageSize caps how many settings
     * arrive.
     */
    @GET("timecard_settings/")
    fun getTimeCardsSetting(@Query("application") appId: Long,
                            @Query("page_size") pageSize: Int): Observable<PagedList<TimeCardSettings>>

    /**
     * Same single-page pattern as getTimeCardsSetting.
     */
    @GET("tm_settings/")
    fun getTMSetting(@Query("application") appId: Long,
                     @Query("page_size") pageSize: Int): Observable<PagedList<TMSettings>>

    /**
     * Same single-page pattern as getTimeCardsSetting.
     */
    @GET("tm_terms/")
    fun getTMTerms(@Query("application") appId: Long,
                   @Query("page_size") pageSize: Int): Observable<PagedList<TMTerms>>

    /**
     * active is a plain Boolean, so it is always sent, lowercase.
     */
    @GET("timecard_notes/")
    fun getTimeCardNoteList(@Query("application") appId: Long,
                            @Query("page") page: Int,
                            @Query("page_size") pageSize: Int,
                            @Query("is_active") active: Boolean): Observable<PagedList<TimeCardNote>>

    /**
     * The body and the reply are both TimeCardNoteBody.
     */
    @POST("timecard_notes/")
    fun postTimeCardNote(@Body body: TimeCardNoteBody): Observable<TimeCardNoteBody>

    /**
     * The Activity model is both the body and the reply.
     */
    @POST("activities/")
    fun postActivity(@Body body: Activity): Observable<Activity>

    /**
     * Sends the whole Activity to its server id.
     */
    @PUT("activities/{id}/")
    fun updateActivity(@Path("id") id: Long, @Body body: Activity): Observable<Activity>

    /**
     * The date is a yyyy-MM-dd day.
     */
    @GET("daily_report_projects/")
    fun getDailyReportProjects(@Query("date") date: String,
                               @Query("page_size") pageSize: Int): Observable<PagedList<DailyReportProject>>

    /**
     * Uses the same yyyy-MM-dd date as getDailyReportProjects, narrowed to one project's crew.
     */
    @GET("daily_report_crew_users/")
    fun getDailyReportCrewUsers(@Query("date") date: String,
                                @Query("project") projectId: Long,
                                @Query("page_size") pageSize: Int): Observable<PagedList<CrewUser>>

    /**
     * Single page sized by pageSize, with no other filter.
     */
    @GET("crew_categories/")
    fun getCrewCategory(@Query("page_size") pageSize: Int): Observable<PagedList<CrewCategory>>

    /**
     * The reply holds only the new report's id, as a DailyReportId.
     */
    @POST("daily_reports/")
    fun postDailyReport(@Body body: DailyReport): Observable<DailyReportId>

    /**
     * The reply is a CrewResponse rather than the posted Crew.
     */
    @POST("crews/")
    fun postCrew(@Body body: Crew): Observable<CrewResponse>

    /**
     * The TMTicket model is both the body and the reply.
     */
    @POST("tm_tickets/")
    fun postTMTicket(@Body body: TMTicket): Observable<TMTicket>

    /**
     * The reply holds only the new value's id, as a TMValueId.
     */
    @POST("tm_values/")
    fun postTMValue(@Body body: TMValue): Observable<TMValueId>
}
