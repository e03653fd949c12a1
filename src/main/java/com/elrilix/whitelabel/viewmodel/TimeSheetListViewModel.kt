/*
 * Shows timesheets one week at a time: it keeps the first and last day of the shown week, loads
 * that week's sheets through TimeSheetUseCase, and steps the week by seven days either way.
 * Injection in init must run before accountManager is read, and init() defers the first load.
 * Helpers decide whether a sheet opens for editing and format its payroll period.
 */
package com.elrilix.whitelabel.viewmodel

import android.os.Handler
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.domain.base.OnUseCaseResult
import com.elrilix.whitelabel.domain.timesheet.TimeSheetUseCase
import com.elrilix.whitelabel.model.DateOnlyDate
import com.elrilix.whitelabel.model.TimeSheet
import com.elrilix.whitelabel.network.NetworkService
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.Variable
import com.elrilix.whitelabel.viewmodel.TimeSheetViewModel.Companion.TIMESHEET_STATE
import java.util.Calendar
import java.util.Date
import javax.inject.Inject

class TimeSheetListViewModel (bundle: JvmBundle) : ViewModel(bundle){
    @Inject
    lateinit var accountManager: AccountManager
    @Inject
    lateinit var service: NetworkService
    @Inject
    lateinit var syncManager: SyncManager
    override var title = "Timesheets"
    val timesheetList = Variable(listOf<TimeSheet>())
    var firstDayOfWeek =  Variable(Date())
    var lastDayOfWeek =  Variable(Date())
    /**
     * Read once at construction, so a later role change does not alter the sort order.
     */
    var isSupervisor = false
    companion object {
        fun create(): TimeSheetListViewModel {
            return TimeSheetListViewModel(JvmBundle())
        }
    }
    init {
        DaggerService.appComponent.inject(this)
        isTitleUpperCase.value = false
        isSupervisor = accountManager.isAdminOrSupervisor()
        init()
    }

    /**
     * Moves seven days past the shown first day, so a week starting on the 3rd requests one
     * starting on the 10th; getRange then derives the new first and last days.
     */
    fun nextWeek() {
        val current = firstDayOfWeek.value
        val cal: Calendar = Calendar.getInstance()
        cal.setTime(current)
        cal.add(Calendar.DATE, 7)

        val newDate = cal.time
        setNewWeekForTimeSheet(newDate)
    }

    fun previousWeek() {
        val current = firstDayOfWeek.value
        val cal: Calendar = Calendar.getInstance()
        cal.setTime(current)
        cal.add(Calendar.DATE, -7)

        val newDate = cal.time
        setNewWeekForTimeSheet(newDate)
    }

    fun hasInternetConnection() : Boolean{
        return syncManager.connected.value
    }

    fun init() {
        // Handler() binds to the calling thread's looper, so the first load runs there 500 ms
        // later; until then the list stays empty and both dates hold the construction time.
        var handler = Handler()
        handler.postDelayed(
                Runnable { setNewWeekForTimeSheet(Date()) },
                500
        )
    }
    /**
     * A sheet counts as the user's own only when both users are present and their ids match, so a
     * missing user on either side never counts as own.
     */
    fun getTimesheetState(timeSheet: TimeSheet): TIMESHEET_STATE {
        val isOwnTimeSheet = (timeSheet.user != null &&
                accountManager.user != null &&
                timeSheet.user!!.id == accountManager.user!!.id)
        // Only an admin or supervisor viewing someone else's sheet in stage o, s or a gets EDIT;
        // every other case is VIEW.
        if (accountManager.isAdminOrSupervisor() &&
                !isOwnTimeSheet &&
                        (timeSheet.stage.equals("o") ||
                        timeSheet.stage.equals("s") ||
                        timeSheet.stage.equals("a"))) {
            return TIMESHEET_STATE.EDIT
        } else {
            return TIMESHEET_STATE.VIEW
        }
    }
    fun getTimeSheetPeriodString(timeSheet: TimeSheet): String {
        // If either payroll bound is missing, the period shows as an empty string.
        return if (timeSheet.payrollStart != null && timeSheet.payrollEnd != null) {
            DateOnlyDate.formatTextToDateFormat2(timeSheet.payrollStart!!) + " - " + DateOnlyDate.formatTextToDateFormat2(timeSheet.payrollEnd!!)
        } else {
            ""
        }
    }
    private fun setNewWeekForTimeSheet(date: Date){
        val dates = DateOnlyDate.getRange(date, 7)
        firstDayOfWeek.value =  dates.first
        lastDayOfWeek.value =  dates.second
        // Each week change starts a new request and nothing cancels the old one, so a response
        // only sets the list while its week is still the displayed one.
        val requestedFirstDay = dates.first
        TimeSheetUseCase(service).getTimeSheets(firstDayOfWeek.value, lastDayOfWeek.value, object : OnUseCaseResult<List<TimeSheet>> {
            override fun onFinished(output: List<TimeSheet>?) {
                if (output != null && firstDayOfWeek.value == requestedFirstDay) {
                    // A null output leaves the old list in place. Supervisors sort by the owner's
                    // lowercased first name and others by the supervisor's; a missing name gives a
                    // null key, which sorts first.
                    timesheetList.value = output.filterNotNull().sortedBy {
                        if(isSupervisor)it.user?.first_name?.lowercase()
                        else it.supervisor?.first_name?.lowercase()
                    }
                }
            }
        })
    }
}
