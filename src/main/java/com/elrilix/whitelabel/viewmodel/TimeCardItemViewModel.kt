/*
 * Fixed menu entries pairing string and drawable resource ids; entries flagged optional are shown
 * only to admins or supervisors by TimeCardViewModel.
 */
package com.elrilix.whitelabel.viewmodel

import com.elrilix.whitelabel.R

enum class TimeCardItemViewModel(val title: Int, val image: Int, val optional: Boolean = false) {

    MY_TIMECARD(R.string.my_timecard, R.drawable.ic_timecard),
    TIMESHEETS(R.string.timesheets, R.drawable.ic_timesheet),
    DAILY_REPORTS(R.string.daily_reports, R.drawable.ic_reports, true),
    T_AND_M_TICKETS(R.string.tm_tickets, R.drawable.ic_tickets, true)
}
