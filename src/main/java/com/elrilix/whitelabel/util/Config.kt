/*
 * Reads feature flags and user-facing labels from Android boolean and string resources, once, when
 * a Config is built from a Resources object. Most labels put a base display name into a shared
 * format template, and singular forms come from getSingleForm trimming a trailing "s". Properties
 * are set in declaration order, so each composed label uses base labels declared above it.
 * Building a Config also overwrites the mutable companion values. Code that reads the companion
 * sees the built-in English defaults until the first Config exists, and the latest instance's
 * resource values after that.
 */
package com.elrilix.whitelabel.util

import android.content.res.Resources
import com.elrilix.whitelabel.R
import java.util.Locale

class Config(res: Resources) {
    // App Components
    val hasObservations = res.getBoolean(R.bool.has_observations)
    /**
     * Each flag is read once in the constructor, so a different resource value is only seen by a
     * new Config instance.
     */
    val hasNews = res.getBoolean(R.bool.has_company_news)
    val hasToolboxTalks = res.getBoolean(R.bool.has_toolbox_talks)
    val hasProcedures = res.getBoolean(R.bool.has_procedures)
    val hasProcessFlows = res.getBoolean(R.bool.has_process_flows)
    val hasFileCabinet = res.getBoolean(R.bool.has_file_cabinet)
    val hasSafetyDataSheets = res.getBoolean(R.bool.has_sds)
    val hasTimecard = res.getBoolean(R.bool.has_timecard)
    val hasAnalytics = res.getBoolean(R.bool.has_analytics)
    val hasLessons = res.getBoolean(R.bool.has_lessons)

    // Display Text
    val projectsDisplay: String = res.getString(R.string.projects_display)
    /**
     * The projects_search_hint text serves as a format template with one %s, here filled with
     * projectsDisplay. If the label were "Sites" and the template "Search %s", the result would be
     * "Search Sites". The same template is reused for the other search labels below.
     */
    val projectsSearchDisplay = String.format(res.getString(R.string.projects_search_hint), projectsDisplay)
    val projectsFilterDisplay = String.format(res.getString(R.string.filter_by_project), projectsDisplay)
    val projectsNameDisplay = String.format(res.getString(R.string.project_name), projectsDisplay)
    val projectsChooseDisplay = String.format(res.getString(R.string.choose_project), projectsDisplay)
    val openIssuesDisplay = res.getString(R.string.open_issues_display)
    val analyticsDisplay = res.getString(R.string.analytics_display)
    val timecardDisplay = res.getString(R.string.main_menu_timecard)
    val lessonsLearnedDisplay: String = res.getString(R.string.lessons_learned_display)
    /**
     * getSingleForm runs during property initialization, which works because it reads only its
     * argument and no instance state.
     */
    val lessonsLearnedSingle: String = getSingleForm(lessonsLearnedDisplay)
    val createLessonsLearnedDisplay = String.format(res.getString(R.string.create_x), lessonsLearnedDisplay)
    val batchReportingDisplay = res.getString(R.string.batch_reporting_display)
    val batchReportingSingle = getSingleForm(batchReportingDisplay)
    /**
     * The choose_project and filter_by_project templates are reused with the batch reporting label
     * in place of the projects label.
     */
    val batchReportingChooseDisplay = String.format(res.getString(R.string.choose_project), batchReportingDisplay)
    val batchReportingFilterDisplay = String.format(res.getString(R.string.filter_by_project), batchReportingDisplay)
    /**
     * These two labels are built from literal English format strings, not from resources.
     */
    val batchReportingFinalizeDisplay = String.format("Finalize %s", batchReportingDisplay)
    val batchReportingEmailDisplay = String.format("Email %s", batchReportingDisplay)
    val supportDisplay = res.getString(R.string.support_display)
    val observationsDisplay = res.getString(R.string.observations_display)
    /**
     * This search label is the plain search string, not a template filled with the observations
     * label.
     */
    val observationsSearchDisplay = res.getString(R.string.search)
    /**
     * A label such as "Observations" becomes "Observation".
     */
    val observationsSingle = getSingleForm(observationsDisplay)
    val noteDisplay = res.getString(R.string.observation_note_header)
    val correctiveActionDisplay = res.getString(R.string.observation_corrective_action_header)
    val toolboxTalksDisplay = res.getString(R.string.toolbox_talks_display)
    val toolboxTalksSearchDisplay = String .format(res.getString(R.string.projects_search_hint), toolboxTalksDisplay)
    val toolboxTalksSingle = getSingleForm(toolboxTalksDisplay)
    val mobileFormsDisplay = res.getString(R.string.mobile_form_display)
    val mobileFormsSingle = getSingleForm(mobileFormsDisplay)

    val mobileFormsSearchDisplay = String .format(res.getString(R.string.projects_search_hint), mobileFormsDisplay)
    val proceduresDisplay = res.getString(R.string.procedure_display)
    val proceduresSearchDisplay = String.format(res.getString(R.string.projects_search_hint), proceduresDisplay)
    val processFlowsDisplay: String = res.getString(R.string.process_flow_display)
    val processFlowsSearchDisplay = String.format(res.getString(R.string.projects_search_hint), processFlowsDisplay)
    val fileCabinetDisplay: String = res.getString(R.string.app_file_cabinet)
    val fileCabinetSearchDisplay = String.format(res.getString(R.string.projects_search_hint), fileCabinetDisplay)
    val safetyDataSheetsDisplay: String = res.getString(R.string.data_sheets_display)
    val safetyDataSheetsSearchDisplay = res.getString(R.string.search)
    val partyObservedDisplay = res.getString(R.string.observation_party_observed)
    val partyObservedChooseDisplay = String.format(res.getString(R.string.choose_project), partyObservedDisplay)
    val partyObservedFilterDisplay = String.format(res.getString(R.string.filter_by_project), partyObservedDisplay)
    val categoriesDisplay = res.getString(R.string.categories_display)
    val categoriesSearchDisplay = String.format(res.getString(R.string.projects_search_hint), categoriesDisplay)
    val topicDisplay = res.getString(R.string.topics_display)
    val topicSearchDisplay = String.format(res.getString(R.string.projects_search_hint), topicDisplay)

    val loginLoadingMessageDisplay = res.getString(R.string.login_loading_message)
    val initialLoginLoadingMessageDisplay = res.getString(R.string.app_login_message)
    /**
     * Drops one trailing lowercase "s" when present, so "Toolbox Talks" becomes "Toolbox Talk".
     * The check is case-sensitive, so an all-caps "TALKS" is returned unchanged. An empty string
     * is also returned unchanged, because it does not end with "s".
     */
    fun getSingleForm(input: String): String {
        var result = input
        result = if (result.endsWith("s")) {
            input.substring(0, input.length - 1)
        } else if (input.endsWith("es")) {
            input.substring(0, input.length - 2)
        } else {
            input
        }
        return result
    }

    // App identity, URLs and support contacts
    val appId = res.getString(R.string.app_id)
    val appName = res.getString(R.string.app_name)
    /**
     * URLs and contact details are taken as raw strings with no checks here.
     */
    val hostBaseURL = res.getString(R.string.host_base_url)
    val shareBaseURL = res.getString(R.string.share_base_url)
    val supportPhoneNumber = res.getString(R.string.support_phone_number)
    val supportEmailAddress = res.getString(R.string.support_email_address)


    // Replace the companion defaults with the app's resource values
    init {
        // Severity labels are uppercased with the device's default locale, so the result follows
        // locale casing rules. This matches the all-caps style of the defaults.
        SEVERITY_LOW = res.getString(R.string.observation_low_severity).uppercase(Locale.getDefault())
        SEVERITY_MEDIUM = res.getString(R.string.observation_medium_severity).uppercase(Locale.getDefault())
        SEVERITY_HIGH = res.getString(R.string.observation_high_severity).uppercase(Locale.getDefault())
        // These duplicate some instance labels, such as observationsDisplay. The companion copies
        // let code that holds no Config instance read the resource values.
        OBSERVATION_DISPLAY = res.getString(R.string.observations_display)
        OPEN_ISSUES_DISPLAY = res.getString(R.string.open_issues_display)
        FILE_CABINET_DISPLAY = res.getString(R.string.app_file_cabinet)
        MOBILE_FORMS_DISPLAY = res.getString(R.string.mobile_form_display)
        TOOLBOX_TALKS_DISPLAY = res.getString(R.string.toolbox_talks_display)
        ASSIGNED_ISSUES_DISPLAY = res.getString(R.string.assigned_issue_btn)
        ANSWER_FOLLOW_UP_REQUIRED = res.getString(R.string.observation_follow_up_required)
        ANSWER_ISSUE_RESOLVED = res.getString(R.string.observation_issue_resolved)
        ANSWER_PENDING_REVIEW = res.getString(R.string.pending_review)
        ANSWER_PENDING_APPROVE = res.getString(R.string.pending_approval)
        SAFETY_DATA_SHEETS_DISPLAY = res.getString(R.string.data_sheets_display)
    }

    /**
     * Shared mutable state. Every Config construction overwrites these values, so until the first
     * one is built they hold the defaults below.
     */
    companion object {
        var SEVERITY_LOW = "LOW SEVERITY"
        var SEVERITY_MEDIUM: String =  "MEDIUM SEVERITY"
        var SEVERITY_HIGH: String = "HIGH SEVERITY"
        var OBSERVATION_DISPLAY = "Observations"
        var OPEN_ISSUES_DISPLAY = "Open Issues"
        var FILE_CABINET_DISPLAY = "File Cabinet"
        var MOBILE_FORMS_DISPLAY = "Mobile Forms"
        var TOOLBOX_TALKS_DISPLAY = "Toolbox Talks"
        var ASSIGNED_ISSUES_DISPLAY = "Assigned Issues"
        /**
         * ANSWER_NA and ANSWER_YES are never assigned in init, so they always keep these literal
         * values, whatever the resources hold.
         */
        var ANSWER_NA = "n/a"
        var ANSWER_YES = "Yes"
        var ANSWER_FOLLOW_UP_REQUIRED  = "Follow Up Required"
        var ANSWER_ISSUE_RESOLVED = "Issue Resolved"
        var ANSWER_PENDING_REVIEW = "Pending Review"
        var ANSWER_PENDING_APPROVE = "Pending Approval"
        var SAFETY_DATA_SHEETS_DISPLAY = "Safety Data Sheets"
    }
}
