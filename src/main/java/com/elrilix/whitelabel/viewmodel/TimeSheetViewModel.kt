/*
 * Backs a time-sheet screen. It reads its start-up arguments from a bundle, loads the users that
 * can be picked and the cost codes of active projects, then fetches or builds a TimeSheet and
 * turns it into one TimeSheetDay row per Day value. Screen edits pass through updateTime into the
 * matching TimeCard of currentTimeSheet, then back through updateCurrentTimeSheet, which
 * recomputes the rows and the button and signature flags exposed as Variables. save, submit,
 * approve and autoSave post currentTimeSheet and report the result through submitted. The init
 * order matters: injection comes before bundle reading, and the period must be set before users
 * and the sheet are loaded.
 */
package com.elrilix.whitelabel.viewmodel

import android.content.SharedPreferences

import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.db.InternalUserTable
import com.elrilix.whitelabel.db.ProjectTable
import com.elrilix.whitelabel.domain.base.OnUseCaseResult
import com.elrilix.whitelabel.domain.base.OnUseCaseResultWithFinish
import com.elrilix.whitelabel.domain.timesheet.CostCodeUseCase
import com.elrilix.whitelabel.domain.timesheet.TimeSheerUsersUseCase
import com.elrilix.whitelabel.domain.timesheet.TimeSheetUseCase
import com.elrilix.whitelabel.domain.timesheet.TimeSheetUsers
import com.elrilix.whitelabel.domain.timesheet.UploadSignatureImageUseCase
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.extensions.getOneListAsObservable
import com.elrilix.whitelabel.model.Activity
import com.elrilix.whitelabel.model.ActivityToShow
import com.elrilix.whitelabel.model.CostCode
import com.elrilix.whitelabel.model.DateOnlyDate
import com.elrilix.whitelabel.model.Day
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.InternalUser
import com.elrilix.whitelabel.model.Project
import com.elrilix.whitelabel.model.TimeCard
import com.elrilix.whitelabel.model.TimeCardNote
import com.elrilix.whitelabel.model.TimeSheet
import com.elrilix.whitelabel.model.TimeSheetSupervisor
import com.elrilix.whitelabel.model.TimeSheetUser
import com.elrilix.whitelabel.model.TimecardSupervisor
import com.elrilix.whitelabel.model.TimecardUser
import com.elrilix.whitelabel.network.NetworkService
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.TimeCardSettingsSharedPrefHelper
import com.elrilix.whitelabel.util.TimeUtils
import com.elrilix.whitelabel.util.Variable
import com.pushtorefresh.storio.sqlite.StorIOSQLite

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

import javax.inject.Inject

import rx.lang.kotlin.onError

/**
 * currentTimeSheet is the single mutable model. The TimeSheetDay rows are derived from it and
 * rebuilt every time updateCurrentTimeSheet runs.
 */
class TimeSheetViewModel(bundle: JvmBundle) : ViewModel(bundle) {
    companion object {
        /**
         * Bundle keys written by create. The keys read back in initFromBundle and
         * initCurrentTimeSheet must match these names exactly.
         */
        val KEY_TIME_SHEET_ID = "TimeSheetViewModel.timeSheetId"

        val KEY_TIME_SHEET_EMPLOYEE = "TimeSheetViewModel.employee"

        val KEY_TIME_SHEET_EMPLOYEE_ID = "TimeSheetViewModel.employeeId"

        val KEY_TIME_SHEET_EMPLOYEE_TEXT_ID =
                "TimeSheetViewModel.employeeTextId"

        val KEY_TIME_SHEET_USED_SUPERVISOR_LIST =
                "TimeSheetViewModel.usedSupervisorList"

        val KEY_TIME_SHEET_STATE = "TimeSheetViewModel.timeSheetState"

        val KEY_TIME_SHEET_PERIOD = "TimeSheetViewModel.timeSheetPeriod"

        val KEY_TIME_SHEET_PERIOD_START =
                "TimeSheetViewModel.timeSheetPeriodStart"

        val KEY_TIME_SHEET_PERIOD_END =
                "TimeSheetViewModel.timeSheetPeriodEnd"

        val KEY_TIME_SHEET_STAGE_VALUE =
                "TimeSheetViewModel.timeSheetStageValue"

        /**
         * Creates the view model with its arguments stored in the bundle
         */
        fun create(
            timeSheetId: Long?,
            employee: String?,
            employeeId: Long?,
            employeeTextId: String?,
            usedSupervisorList: List<Long>?,
            timesheetState: TIMESHEET_STATE,
            period: String,
            periodStart: Long,
            periodEnd: Long,
            stageValue: String
        ): TimeSheetViewModel {
            // The state is stored as its ordinal, and initFromBundle maps the number back by
            // matching ordinals, so reordering the enum entries changes which state a stored
            // bundle means.
            return TimeSheetViewModel(
                JvmBundle()
                    .put(KEY_TIME_SHEET_ID, timeSheetId)
                    .put(KEY_TIME_SHEET_EMPLOYEE, employee)
                    .put(KEY_TIME_SHEET_EMPLOYEE_ID, employeeId)
                    .put(KEY_TIME_SHEET_EMPLOYEE_TEXT_ID, employeeTextId)
                    .putLongList(KEY_TIME_SHEET_USED_SUPERVISOR_LIST, usedSupervisorList)
                    .put(KEY_TIME_SHEET_STATE, timesheetState.ordinal)
                    .put(KEY_TIME_SHEET_PERIOD, period)
                    .put(KEY_TIME_SHEET_PERIOD_START, periodStart)
                    .put(KEY_TIME_SHEET_PERIOD_END, periodEnd)
                    .put(KEY_TIME_SHEET_STAGE_VALUE, stageValue)
            )
        }

        /**
         * CREATE loads employees for the supervisor to choose from, while EDIT and VIEW load
         * supervisors. Only VIEW shows the total-hours layout, and autoSave treats EDIT and VIEW
         * differently.
         */
        enum class TIMESHEET_STATE {
            CREATE, EDIT, VIEW
        }
    }

    @Inject
    lateinit var db: StorIOSQLite

    @Inject
    lateinit var service: NetworkService

    @Inject
    lateinit var sharedPrefs: SharedPreferences

    @Inject
    lateinit var accountManager: AccountManager

    @Inject
    lateinit var syncManager: SyncManager

    /**
     * Stays null until the cost-code request finishes and either the fetched sheet or a newly
     * built one is passed to updateCurrentTimeSheet. Every method that posts it checks for null
     * first.
     */
    var currentTimeSheet: TimeSheet? = null

    /**
     * Set by updateSupervisor, updateEmployee and updateTimeCardInCurrentTimeSheet. In EDIT state
     * autoSave posts only while this is true.
     */
    var currentTimeSheetEdited: Boolean = false

    /**
     * Takes the fromTimePicker value of the latest updateTime call and keeps it until the next
     * call. While true, every updateCurrentTimeSheet resets an "a" or "s" sheet to "o" and drops
     * its signature.
     */
    var currentTimeSheetOnlyTimeEdited: Boolean = false

    /**
     * Overwritten on each card update, so it reflects only the most recently edited day. It is
     * read by postCurrentTimesheet.
     */
    private var isActivitiesChanged: Boolean = false

    override var title = ""

    var timesheetState: Variable<TIMESHEET_STATE> = Variable(TIMESHEET_STATE.CREATE)

    val period: Variable<String> = Variable("")

    val periodStart: Variable<Long> = Variable(0)

    val periodEnd: Variable<Long> = Variable(0)

    val stage: Variable<String> = Variable("")

    val textHint: Variable<String> = Variable("")

    val employeeId: Variable<Long?> = Variable(null)

    /**
     * Holds the full filtered user set before any search. userList is always rebuilt from it and
     * is never written back.
     */
    private val originalUserList: Variable<List<InternalUser>> = Variable(listOf())

    val userList: Variable<List<InternalUser>> = Variable(listOf())

    val userSearchQuery: Variable<String> = Variable("")

    val choosedUser: Variable<InternalUser?> = Variable(null)

    val supervisorName: Variable<String> = Variable("")

    val timeSheetDayList: Variable<List<TimeSheetDay>> = Variable(listOf())

    /**
     * Filled in place by the cost-code callback. Activity cost codes are resolved against this
     * list, which is why the sheet is only built in that request's onFinished.
     */
    val costCodeList: Variable<MutableList<CostCode>> = Variable(mutableListOf())

    val showTotalHoursLayout: Variable<Boolean> = Variable(false)

    val totalWeeklyHoursValue: Variable<String> = Variable("")

    val signatureImage: Variable<Image?> = Variable(null)

    val showSignatureBlock: Variable<Boolean> = Variable(false)

    val showSubmitButton: Variable<Boolean> = Variable(false)

    val showApproveButton: Variable<Boolean> = Variable(false)

    val showSaveButton: Variable<Boolean> = Variable(false)

    val notePrompts: Variable<List<String>> = Variable(listOf())

    var signed = false

    /**
     * Becomes true only when the latest post reports true. A false or null result sets it to
     * false.
     */
    val submitted: Variable<Boolean> = Variable(false)

    val loading: Variable<Boolean> = Variable(false)

    /**
     * Injection must come first because initFromBundle reads sharedPrefs. initUsers and
     * initCurrentTimeSheet then rely on periodStart and periodEnd already being set from the
     * bundle.
     */
    init {
        DaggerService.appComponent.inject(this)
        initFromBundle()
        initUsers()
        initCurrentTimeSheet()
        notePrompts.value = TimeCardSettingsSharedPrefHelper.getNotePromptList(sharedPrefs)?.toList()
            ?: emptyList()
    }

    private fun initFromBundle() {
        val timesheetState = this.timesheetState
        // first throws if no enum ordinal equals the stored number, and the !! throws if the key
        // is absent, so create must always have been used to build the bundle.
        TIMESHEET_STATE.values().first { it.ordinal == bundle.int(KEY_TIME_SHEET_STATE)!! }
            .apply {
                timesheetState.value = this
                isTitleUpperCase.value = false
                titleVariable.value = bundle.string(KEY_TIME_SHEET_EMPLOYEE) ?: ""
                subTitleVariable.value = bundle.string(KEY_TIME_SHEET_EMPLOYEE_TEXT_ID) ?: ""
                employeeId.value = bundle.long(KEY_TIME_SHEET_EMPLOYEE_ID)
                textHint.value = TimeCardSettingsSharedPrefHelper.getTextHint(sharedPrefs)
                period.value = bundle.string(KEY_TIME_SHEET_PERIOD) ?: ""
                periodStart.value = bundle.long(KEY_TIME_SHEET_PERIOD_START) ?: 0
                periodEnd.value = bundle.long(KEY_TIME_SHEET_PERIOD_END) ?: 0
                stage.value = bundle.string(KEY_TIME_SHEET_STAGE_VALUE) ?: ""
            }
    }

    private fun initUsers() {
        // In CREATE the candidates are available users that are not trainees and are active.
        // Otherwise they are available admins or supervisors for the employee, falling back to the
        // signed-in account's id.
        if (timesheetState.value == TIMESHEET_STATE.CREATE) {
            val usersUseCase = TimeSheerUsersUseCase(service)
            // Date(periodStart.value!!) turns the epoch-millisecond period bounds into Dates; both
            // Variables default to 0 rather than null, so the !! only matters if they were
            // cleared.
            usersUseCase.getAvailableUsers(currentTimeSheet?.supervisor?.id ?: accountManager.user!!.id, Date(periodStart.value!!), Date(periodEnd.value!!), object :
                OnUseCaseResult<TimeSheetUsers?> {
                override fun onFinished(output: TimeSheetUsers?) {
                    // A null response leaves originalUserList empty, so the picker shows no users.
                    if (output != null) {
                        db.getOneListAsObservable(InternalUser::class.java, InternalUserTable.ALL_USERS)
                            .onBackpressureDrop()
                            .onError { it.printStackTrace() }
                            .map { it.filter { output.ids?.contains(it.id) == true } }
                            .map { it.filter { accountManager.isNotTraineeUser(it) } }
                            .map { it.filter { it.isActive } }
                            .bindTo(originalUserList)
                    }
                }
            })
        } else {
            val usersUseCase = TimeSheerUsersUseCase(service)
            usersUseCase.getAvailableSupervisors(employeeId.value ?: accountManager.user!!.id, Date(periodStart.value!!), Date(periodEnd.value!!), object :
                OnUseCaseResult<TimeSheetUsers?> {
                override fun onFinished(output: TimeSheetUsers?) {
                    if (output != null) {
                        db.getOneListAsObservable(InternalUser::class.java, InternalUserTable.ALL_USERS)
                            .onBackpressureDrop()
                            .onError { it.printStackTrace() }
                            .map { it.filter { output.ids?.contains(it.id) == true } }
                            .map { it.filter { accountManager.isAdminOrSupervisor(it) } }
                            .bindTo(originalUserList)
                    }
                }
            })
        }
        // Each new source list replaces userList with the full sorted list, even while a search
        // query is in effect.
        originalUserList.asObservable().subscribe {
            userList.value = getUsers()
        }
        userSearchQuery.asObservable().subscribe {
            // An empty query shows everyone; otherwise the list is narrowed by a case-insensitive
            // substring match on "first last".
            userList.value = if (it.isEmpty()) {
                getUsers()
            } else {
                getUsersBySearchQuery(it)
            }
        }
    }

    private fun initCurrentTimeSheet() {
        // Runs a blocking database query on the calling thread. Null project ids are dropped
        // before the cost-code request.
        val projectList =
                db.getListBlocking(Project::class.java, ProjectTable.ACTIVE_QUERY).mapNotNull { it ->
                    it.id
                }
        loading.value = true
        CostCodeUseCase(service).getCostCodesByProjectIds(projectList, object :
            OnUseCaseResultWithFinish<List<CostCode>> {
            override fun onResult(output: List<CostCode>) {
                // Results are appended, so if the callback fires more than once the codes
                // accumulate; null entries are dropped.
                costCodeList.value.addAll(output.filterNotNull())
            }

            override fun onFinished() {
                // When an id was passed, the stored sheet is fetched. A null response leaves
                // currentTimeSheet null while still clearing loading.
                if (bundle.long(KEY_TIME_SHEET_ID) != null) {
                    val timeSheetId = bundle.long(KEY_TIME_SHEET_ID)!!
                    val timeSheetUseCase = TimeSheetUseCase(service)
                    timeSheetUseCase.getTimeSheet(timeSheetId, object : OnUseCaseResult<TimeSheet?> {
                        override fun onFinished(output: TimeSheet?) {
                            if (output != null) {
                                updateCurrentTimeSheet(output)
                            }
                            // For an existing sheet, loading is cleared only in this callback. The
                            // new-sheet branch below clears it after building the sheet.
                            loading.value = false
                        }
                    })
                } else {
                    // A new sheet starts from the period start formatted as a date-only string,
                    // with the signed-in account as supervisor and an empty mutable list that
                    // getTimeCardByDay later appends each day's new card to.
                    updateCurrentTimeSheet(
                        TimeSheet(
                            null, null, DateOnlyDate.format(periodStart.value), null, null, null, null,
                            TimeSheetSupervisor(
                                accountManager.user!!.id, accountManager.user!!.firstName, accountManager
                                .user!!.lastName
                            ),
                            null, arrayListOf(), "o", null, true, false, ISO8601Date(System.currentTimeMillis()), System.currentTimeMillis()
                        )
                    )
                    // The save button is enabled only for a newly built sheet; fetched sheets
                    // leave it at false.
                    showSaveButton.value = true
                    loading.value = false
                }
            }
        })
    }

    fun updateCurrentTimeSheet(timeSheet: TimeSheet) {
        currentTimeSheet = timeSheet
        // A time-picker edit on a sheet at stage "a" or "s" removes the signature and returns it
        // to "o", so it has to be signed and submitted again.
        if (currentTimeSheetOnlyTimeEdited &&
            (currentTimeSheet!!.stage == "a" || currentTimeSheet!!.stage == "s")
        ) {
            currentTimeSheet!!.signature = null
            currentTimeSheet!!.stage = "o"
        }
        if (timeSheet.supervisor?.first_name != null && timeSheet.supervisor?.last_name != null) {
            supervisorName.value = "${timeSheet.supervisor!!.first_name} ${timeSheet.supervisor!!.last_name}"
        } else {
            supervisorName.value = ""
        }

        // A null hours value leaves the previously shown weekly total unchanged.
        timeSheet.hours?.let {
            totalWeeklyHoursValue.value = TimeUtils.convertFloatToHoursAndMinutes(it)
        }

        // This conversion also appends a fresh card to currentTimeSheet for every day that has
        // none, so after the first call each Day has a card.
        timeSheetDayList.value = convertTimeSheetToDayList(timeSheet)

        // Submitting is offered only to the sheet's own user, and only while the stage is "o".
        showSubmitButton.value =
            timeSheet.user != null &&
                    timeSheet.user?.id != null &&
                    timeSheet.user?.id == accountManager.user?.id &&
                    timeSheet.stage == "o"

        // The account must be the supervisor and the stage must be "s". Every day with a start
        // time must be green-checked, and at least one day must have a start time. With no started
        // days, all() is true on the empty list but any() is false, so the button stays hidden. A
        // missing supervisor throws.
        showApproveButton.value =
            timeSheet.supervisor!!.id == accountManager.user!!.id &&
                    timeSheet.stage == "s" &&
                    timeSheetDayList.value.filter { it.startTime != null }.all { it.greenCheck } &&
                    timeSheetDayList.value.any { it.startTime != null }

        // The block appears only when no day is left clocked-in without an end, the account owns
        // the sheet, and the stage is "o".
        showSignatureBlock.value =
            timeSheetDayList.value.none { it.redCircle } &&
                    timeSheet.user?.id == accountManager.user?.id &&
                    timeSheet.user?.id != null &&
                    timeSheet.stage == "o"

        showTotalHoursLayout.value = timesheetState.value == TIMESHEET_STATE.VIEW
    }

    /**
     * Throws if the connection Variable holds no value yet.
     */
    fun hasInternetConnection(): Boolean = syncManager.connected.value!!

    /**
     * Posting waits on the signature upload. If the upload returns no id, nothing is posted and
     * submitted is left unchanged. On success the new id becomes the signature and the stage moves
     * to "s".
     */
    fun submit(imageFilename: String) {
        val uploadSignatureImageCase = UploadSignatureImageUseCase(service)
        uploadSignatureImageCase.uploadSignatureImage(imageFilename, object : OnUseCaseResult<Long?> {
            override fun onFinished(output: Long?) {
                if (output != null && currentTimeSheet != null) {
                    currentTimeSheet!!.signature = output
                    currentTimeSheet!!.stage = "s"
                    val timeSheetUseCase = TimeSheetUseCase(service)
                    timeSheetUseCase.postTimeSheet(currentTimeSheet!!, object : OnUseCaseResult<Boolean> {
                        override fun onFinished(output: Boolean?) {
                            submitted.value = output == true
                        }
                    })
                }
            }
        })
    }

    /**
     * Marks the sheet "a" before posting. No check against the approve-button conditions is made
     * here.
     */
    fun approve() {
        if (currentTimeSheet != null) {
            currentTimeSheet!!.stage = "a"

            val timeSheetUseCase = TimeSheetUseCase(service)
            timeSheetUseCase.postTimeSheet(currentTimeSheet!!, object : OnUseCaseResult<Boolean> {
                override fun onFinished(output: Boolean?) {
                    submitted.value = output == true
                }
            })
        }
    }

    /**
     * Because the stage is set to "o" first, the recheck of approved sheets in
     * postCurrentTimesheet never applies to saves.
     */
    fun save() {
        if (currentTimeSheet != null) {
            currentTimeSheet!!.stage = "o"
            postCurrentTimesheet()
        }
    }

    private fun postCurrentTimesheet() {
        // An approved sheet whose activities changed is downgraded. It goes to "s" if it has a
        // signature and its cards pass the green-check scan, otherwise to "o". For example, with a
        // signature and cards [true, null, true] the flag stays true and the stage becomes "s";
        // with [true, false] the scan stops at false and the stage becomes "o".
        if (isActivitiesChanged && currentTimeSheet!!.stage == "a") {
            // Stops at the first card without a green check; cards without a value keep the previous result
            var allGreenChecked = false
            currentTimeSheet?.timecardList?.let { timecardList ->
                for (timeCard in timecardList) {
                    allGreenChecked = timeCard.greenCheck ?: allGreenChecked
                    if (!allGreenChecked) break
                }
            }
            currentTimeSheet!!.stage = if (currentTimeSheet!!.signature != null && allGreenChecked) "s" else "o"
        }
        currentTimeSheet?.let {
            TimeSheetUseCase(service).postTimeSheet(it, object : OnUseCaseResult<Boolean> {
                override fun onFinished(output: Boolean?) {
                    submitted.value = output == true
                }
            })
        }
    }

    fun autoSave() {
        // && binds tighter than ||. A post happens when the sheet is edited, unsubmitted and in
        // EDIT state, or whenever the state is VIEW and the account is an admin or supervisor,
        // whatever the edited or submitted flags say. submitted.value!! is evaluated only when the
        // first condition is reached.
        if (!submitted.value!! && currentTimeSheetEdited && timesheetState.value == TIMESHEET_STATE.EDIT
            || timesheetState.value == TIMESHEET_STATE.VIEW && accountManager.isAdminOrSupervisor()
        ) {
            postCurrentTimesheet()
        }
    }

    fun updateSupervisor(internalUser: InternalUser) {
        choosedUser.value = internalUser
        // Only the sheet's supervisor changes; the TimecardSupervisor already on each card keeps
        // its earlier value.
        currentTimeSheet?.supervisor = TimeSheetSupervisor(internalUser.id, internalUser.firstName,
            internalUser.lastName)
        currentTimeSheetEdited = true
    }

    fun updateEmployee(internalUser: InternalUser) {
        choosedUser.value = internalUser
        val newUser = TimeSheetUser(
            internalUser.id,
            internalUser.username,
            internalUser.firstName,
            internalUser.lastName
        )
        val newTimeCardUser = TimecardUser(internalUser.id)
        currentTimeSheet?.apply {
            user = newUser
            // Every existing card is pointed at the new employee. The !! throws if the sheet has
            // no card list.
            timecardList!!.forEach {
                it.user = newTimeCardUser
            }
        }
        currentTimeSheetEdited = true
    }

    /**
     * Treats a time earlier than the previous one as falling on the next day. For example, a start
     * of 22:00 and an end of 02:00 on the same date moves the end forward 24 hours to 02:00 the
     * following day. Equal or later times are returned unchanged.
     */
    private fun shiftTimeInterval(
        previousTimeObject: Long,
        currentTimeObject: Long
    ): Long {
        var result = currentTimeObject

        if (result < previousTimeObject) {
            val cal = Calendar.getInstance()
            cal.time = Date(result)
            cal.add(Calendar.HOUR_OF_DAY, 24)
            result = cal.time.time
        }
        return result
    }

    fun updateTime(timeSheetDay: TimeSheetDay, fromTimePicker: Boolean = false) {
        currentTimeSheetOnlyTimeEdited = fromTimePicker
        // Shifted values are written to the matching row in timeSheetDayList, but the card update
        // reads the passed timeSheetDay. The shifts therefore reach the card only when the caller
        // passes that same row object.
        timeSheetDayList.value.filter { it.day == timeSheetDay.day }.forEach {
            if (timeSheetDay.startTime != null && timeSheetDay.mealStartTime != null) {
                it.mealStartTime =
                    shiftTimeInterval(timeSheetDay.startTime!!, timeSheetDay.mealStartTime!!)
            }
            if (timeSheetDay.mealStartTime != null && timeSheetDay.mealEndTime != null) {
                it.mealEndTime =
                    shiftTimeInterval(timeSheetDay.mealStartTime!!, timeSheetDay.mealEndTime!!)
            }
            if (timeSheetDay.endTime != null) {
                // Compares the end with the latest time that is set: meal end, then meal start,
                // then start. With none of them set it compares against 0, which never triggers a
                // shift.
                val previousTimeObject =
                    timeSheetDay.mealEndTime ?: (timeSheetDay.mealStartTime ?: timeSheetDay.startTime)
                    ?: 0
                it.endTime = shiftTimeInterval(previousTimeObject, timeSheetDay.endTime!!)
            }
            updateTimeCardInCurrentTimeSheet(timeSheetDay)
        }
    }

    private fun convertTimeSheetToDayList(
        timesheet: TimeSheet
    ): MutableList<TimeSheetDay> {
        val result = mutableListOf<TimeSheetDay>()
        // The index doubles as the day offset from the payroll start, so row dates follow the
        // declaration order of Day: the first value gets the start date, the third value gets
        // start plus two days.
        Day.values().forEachIndexed { index, day ->
            val timeSheetDay = TimeSheetDay(
                null,
                day,
                System.currentTimeMillis(),
                null,
                false,
                false,
                null,
                null,
                null,
                null,
                null,
                null,
                mutableListOf()
            )
            val timeCard = getTimeCardByDay(day, timesheet)
            timeSheetDay.timecard = timeCard.id
            timeSheetDay.date = calculateDateForDay(timesheet.payrollStart!!, index)
            var mealHours = 0L
            // Meal time is meal-out minus meal-in. When the meal has no end, it runs up to the
            // clock-out instead: meal-in at 12:00, no meal-out and clock-out at 17:00 gives five
            // meal hours subtracted from the day.
            if (timeCard.mealIn != null && (timeCard.mealOut != null || timeCard.outDate != null)) {
                if (timeCard.mealOut != null) {
                    mealHours = timeCard.mealOut!!.time - timeCard.mealIn!!.time
                } else {
                    mealHours = timeCard.outDate!!.time - timeCard.mealIn!!.time
                }
            }

            // The day's total is out minus in minus meal time, as a formatted string. It stays
            // empty until both clock-in and clock-out exist.
            val totalHoursOfTheDay =
                if (timeCard.inDate != null && timeCard.outDate != null) {
                    TimeUtils.getDifferenceBetweenDatesInString(
                        timeCard.outDate!!.time,
                        timeCard.inDate!!.time,
                        mealHours
                    )
                } else {
                    ""
                }

            timeSheetDay.totalHoursOfTheDay = totalHoursOfTheDay
            // Red marks a card that is clocked in but not out, unless its status is "n".
            timeSheetDay.redCircle = timeCard.inDate != null && timeCard.status != "n" && timeCard.outDate == null
            // A card with status "n" shows no start time, which also keeps it out of the
            // approve-button checks.
            timeSheetDay.startTime = if (timeCard.status != "n") timeCard.inDate?.time else null
            timeSheetDay.mealStartTime = timeCard.mealIn?.time
            timeSheetDay.mealEndTime = timeCard.mealOut?.time
            timeSheetDay.endTime = timeCard.outDate?.time
            // Each activity's cost code is looked up by id in costCodeList. An id with no match
            // becomes a null cost code.
            timeSheetDay.activities = timeCard.activities?.map {
                ActivityToShow(
                    it.id,
                    costCodeList.value.firstOrNull { costCode -> costCode.id == it.costcode },
                    it.timeCard,
                    it.duration
                )
            }?.toMutableList()
            // The check compares formatted strings. The summed activity durations, formatted as
            // hours and minutes, must equal the day's total text. A day with no activities or no
            // total fails unless both sides format the same. Status "n" never gets a check.
            timeSheetDay.greenCheck =
                TimeUtils.convertFloatToHoursAndMinutes(
                    timeSheetDay.activities?.map { it.duration }?.filterNotNull()?.sum()
                ) == timeSheetDay.totalHoursOfTheDay &&
                        timeCard.status != "n"
            timeSheetDay.status = timeCard.status
            result.add(timeSheetDay)
        }
        return result
    }

    private fun updateTimeCardInCurrentTimeSheet(timeSheetDay: TimeSheetDay) {
        if (currentTimeSheet != null) {
            val timeCard = getTimeCardByDay(timeSheetDay.day, currentTimeSheet!!)
            // Only non-null row times are copied, so clearing a time on the row never clears it on
            // the card.
            timeSheetDay.startTime?.let { timeCard.inDate = ISO8601Date(it) }
            timeSheetDay.mealStartTime?.let {
                timeCard.mealIn = ISO8601Date(it)
            }
            timeSheetDay.mealEndTime?.let { timeCard.mealOut = ISO8601Date(it) }
            timeSheetDay.endTime?.let { timeCard.outDate = ISO8601Date(it) }
            timeCard.day = timeSheetDay.day
            timeCard.date = timeSheetDay.date
            timeCard.dirtyAt = System.currentTimeMillis()
            var duration = 0.0f
            timeSheetDay.activities?.forEach() {
                duration += it.duration ?: 0.0f
            }
            // The day's check is refreshed from this sum and copied to the card a few lines below.
            timeSheetDay.greenCheck = TimeUtils.convertFloatToHoursAndMinutes(duration) ==
                    timeSheetDay.totalHoursOfTheDay
            // This comparison has to happen before the card's activities are replaced a few lines
            // below. If either list is null, no change is recorded.
            isActivitiesChanged = timeCard.activities != null && timeSheetDay.activities != null &&
                    !isActivitiesEqual(timeCard.activities!!, timeSheetDay.activities!!)
            timeCard.activities = timeSheetDay.activities?.map {
                Activity(
                    it.id,
                    it.costcode?.id,
                    it.timeCard,
                    it.duration
                )
            }
            // The card's notes are appended to the row's list, and then the card is given that
            // same list object, so later changes to either show in both.
            timeCard.notes?.let { timeSheetDay.notes.addAll(it) }
            timeCard.notes = timeSheetDay.notes
            timeCard.greenCheck = timeSheetDay.greenCheck
            // A card still at status "n" becomes "i" once it has a clock-in that differs from its
            // date value.
            if (timeCard.inDate != null &&
                timeCard.inDate!!.time != timeCard.date &&
                timeCard.status == "n"
            ) {
                timeCard.status = "i"
            }
            currentTimeSheetEdited = true
            // Re-running the full refresh recomputes every row and button flag from the edited
            // sheet.
            updateCurrentTimeSheet(currentTimeSheet!!)
        }
    }

    private fun getTimeCardByDay(day: Day, timesheet: TimeSheet) =
            timesheet.timecardList?.firstOrNull {
                if (it.inDate != null && it.id != null) {
                    val dayWithZone = ISO8601Date.formatDayWithTimezone(it.inDate!!.time, "UTC")
                    dayWithZone != null && dayWithZone.lowercase().contains(day.name.lowercase())
                } else {
                    it.day?.name == day.name
                }
            } ?: TimeCard(null,
                null,
                null,
                null,
                null,
                null,
                TimecardSupervisor(currentTimeSheet?.supervisor?.id),
                currentTimeSheet?.id,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                "i",
                TimecardUser(currentTimeSheet?.user?.id),
                null,
                listOf(),
                TimeZone.getDefault().id,
                true,
                false,
                ISO8601Date(System.currentTimeMillis()),
                System.currentTimeMillis(),
                day).apply { currentTimeSheet?.timecardList?.add(
                this@apply) }

    /**
     * dayOfWeek is a day offset, not a weekday number. The payroll start is parsed as a UTC
     * date-only value, for example start plus 2 for the third row. The !! throws if it cannot be
     * parsed.
     */
    private fun calculateDateForDay(
        payrollStart: String,
        dayOfWeek: Int
    ): Long {
        val payrollStartDateOnly = DateOnlyDate.formatInUTC(payrollStart)!!
        return TimeUtils.addDaysToTime(payrollStartDateOnly.time, dayOfWeek)
    }

    private fun getUsers(): List<InternalUser> {
        // Sorting lowercases "first last", so the order ignores letter case.
        return originalUserList.value.sortedBy { userObjectToNameSurname(it).lowercase() }
    }

    private fun getUsersBySearchQuery(searchQuery: String): List<InternalUser> {
        return getUsers().filter { userObjectToNameSurname(it).lowercase().contains(searchQuery.lowercase()) }.sortedBy { userObjectToNameSurname(it).lowercase() }
    }

    fun userObjectToNameSurname(user: InternalUser) = "${user.firstName} ${user.lastName}"

    /**
     * One screen row per weekday. Times are epoch milliseconds, date is the day's date derived
     * from the payroll start, and timecard is the id of the card it mirrors.
     */
    data class TimeSheetDay(
        var timecard: Long?,
        var day: Day,
        var date: Long,
        var totalHoursOfTheDay: String?,
        var greenCheck: Boolean,
        var redCircle: Boolean,
        var startTime: Long?,
        var mealStartTime: Long?,
        var mealEndTime: Long?,
        var endTime: Long?,
        var activities: MutableList<ActivityToShow>?,
        var status: String?,
        var notes: MutableList<TimeCardNote>
    )

    /**
     * Items are compared position by position, so the same activities in a different order count
     * as a change. Durations are compared exactly as stored.
     */
    private fun isActivitiesEqual(
        activities: List<Activity>,
        activitiesToShow: List<ActivityToShow>
    ): Boolean {
        if (activities.size != activitiesToShow.size) return false
        for (x in activities.indices) {
            if (activities[x].id != activitiesToShow[x].id) return false
            if (activities[x].costcode != activitiesToShow[x].costcode?.id) return false
            if (activities[x].timeCard != activitiesToShow[x].timeCard) return false
            if (activities[x].duration != activitiesToShow[x].duration) return false
        }
        return true
    }
}
