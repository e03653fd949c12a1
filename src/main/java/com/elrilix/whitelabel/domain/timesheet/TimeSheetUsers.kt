package com.elrilix.whitelabel.domain.timesheet

/**
 * User id list depending on supervisors or users for timesheet
 */
data class TimeSheetUsers(val ids: List<Long>?)
