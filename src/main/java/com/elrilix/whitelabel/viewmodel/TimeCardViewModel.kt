/*
 * Backs the time card home screen. Construction injects dependencies and starts sync fetches,
 * adding time and material settings and terms only for admins or supervisors. It then sets the
 * user's name as title, builds the menu list and requests timesheets for a seven-day range to fill
 * timesheetsCount. Each activation reads the open time card from the database and maps its status
 * code to a short label.
 */
package com.elrilix.whitelabel.viewmodel

import android.content.SharedPreferences
import com.elrilix.whitelabel.analytics.Analytics
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.db.TimeCardTable
import com.elrilix.whitelabel.domain.base.OnUseCaseResult
import com.elrilix.whitelabel.domain.timesheet.TimeSheetUseCase
import com.elrilix.whitelabel.extensions.getBlocking
import com.elrilix.whitelabel.model.DateOnlyDate
import com.elrilix.whitelabel.model.TimeCard
import com.elrilix.whitelabel.model.TimeSheet
import com.elrilix.whitelabel.network.NetworkService
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.util.Config
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.Variable
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import java.util.Date
import javax.inject.Inject

class TimeCardViewModel(bundle: JvmBundle) : ViewModel(bundle) {
    @Inject lateinit var analytics: Analytics
    @Inject lateinit var sharedPrefs: SharedPreferences
    @Inject lateinit var syncManager: SyncManager
    @Inject lateinit var service: NetworkService
    @Inject lateinit var db: StorIOSQLite
    @Inject lateinit var config: Config
    @Inject lateinit var accountManager: AccountManager

    override var title = ""

    var timecardItems = listOf<TimeCardItemViewModel>()

    val timesheetsCount = Variable(0)

    /**
     * Text value for my time card status, can either be ML [meal], or IN [in-progress]
     */
    var myTimeCardStatus = ""

    //region Lifecycle.
    init {
        DaggerService.appComponent.inject(this)
        syncManager.checkInternetConnection()

        syncManager.fetchTimeCards()
        syncManager.fetchTimeCardSettings()
        syncManager.fetchTimeCardNoteList()
        syncManager.fetchProjects(true)
        syncManager.fetchInternalUsers()

        // Same isAdminOrSupervisor check that decides whether the optional menu entries are kept.
        if (accountManager.isAdminOrSupervisor()) {
            syncManager.fetchTMSettings()
            syncManager.fetchTMTerms()
        }

        isTitleUpperCase.value = false
        // Without a user the title stays empty; otherwise it is first and last name joined by a
        // space.
        title = if (accountManager.user != null) "${accountManager.user?.firstName} ${accountManager.user?.lastName}" else ""
        updateTimecardItems()
        setNewWeekForTimeSheet(Date())
    }

    override fun onActivated() {
        super.onActivated()

        // A blocking read on each activation, so the label follows the currently open card; no
        // open card gives null and the empty label.
        val timeCard = db.getBlocking(TimeCard::class.java, TimeCardTable.openTimeCardQuery())
        // For example a card with status "mw" shows ML and one with "b" shows IN, while any other
        // code, or null, clears the label.
        myTimeCardStatus = when (timeCard?.status) {
            "i" -> "IN"
            "b" -> "IN"
            "m" -> "ML"
            "mw" -> "ML"
            else -> "" // make sure a value is actually set
        }
    }
    //endregion

    //region Timecard items.
    private fun updateTimecardItems() {
        // Keeps every non-optional entry and keeps optional ones only for admins or supervisors; a
        // regular user gets MY_TIMECARD and TIMESHEETS, a supervisor all four, in declaration
        // order.
        timecardItems = TimeCardItemViewModel.values().toList().filter {
            // Allow optional "admin" items if user is allowed those kinds of objects.
            if (it.optional) {
                return@filter it.optional && accountManager.isAdminOrSupervisor()
            }
            return@filter true
        }
    }
    //endregion

    private fun setNewWeekForTimeSheet(date: Date) {
        DateOnlyDate.getRange(date, 7)
                .let { range ->
                    TimeSheetUseCase(service).getTimeSheets(range.first, range.second, object: OnUseCaseResult<List<TimeSheet>> {
                        override fun onFinished(output: List<TimeSheet>?) {
                            // A null result leaves timesheetsCount at its previous value, 0 at
                            // first; otherwise it becomes the number of timesheets returned.
                            if (output != null) {
                                timesheetsCount.value = output.size
                                updateTimecardItems()
                            }
                        }
                    })
                }
    }

    // Factory.
    companion object {
        fun create() = TimeCardViewModel(JvmBundle())
    }
}
