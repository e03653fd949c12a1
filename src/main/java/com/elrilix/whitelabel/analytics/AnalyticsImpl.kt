/*
 * Keeps every piece of analytics state in SharedPreferences and reports events only to the Android
 * log. The opt-in and enabled flags both read false until something writes them, so a fresh
 * install counts as not asked and records nothing. turnOnAnalytics stores the enabled flag and the
 * app id together. From then on, each event method hands a fixed label and up to two named ids to
 * record, which checks the flag on every call. Because nothing is cached in fields, a flag change
 * shows up in the next event without re-creating the object.
 */
package com.elrilix.whitelabel.analytics

import android.content.SharedPreferences
import android.util.Log
import com.elrilix.whitelabel.App

/**
 * Analytics kept on the device. The opt-in answer, the enabled flag and the app id persist in
 * SharedPreferences; while tracking is enabled each event is recorded to the log with its ids and
 * the app id. No tracking service is attached.
 */
class AnalyticsImpl(private val sharedPreferences: SharedPreferences) : Analytics {

    /**
     * Only records that the question was put to the user, not what the user answered; it stays
     * false until setOptInAnalyticsTrackingAsked has run once.
     */
    override val isOptInAnalyticsTrackingAsked: Boolean
        get() = sharedPreferences.getBoolean(KEY_OPT_IN_ASKED, false)

    override fun setOptInAnalyticsTrackingAsked() {
        // apply() updates the in-memory preferences at once and writes to disk later, so
        // isOptInAnalyticsTrackingAsked already returns true right after this call. Calling it
        // again rewrites the same true.
        sharedPreferences.edit().putBoolean(KEY_OPT_IN_ASKED, true).apply()
    }

    /**
     * Nothing to connect to; only notes in the log whether tracking is on for this app.
     */
    override fun initAnalytics(app: App) {
        // App.onCreate calls this after injection, so the line shows the flag as stored at
        // start-up, for example enabled=false on a fresh install. Nothing else is set up, and
        // events do not depend on this having run.
        Log.d(TAG, "Analytics for ${app.packageName}: enabled=$isAnalyticsEnabled")
    }

    /**
     * Read straight from preferences each time instead of being kept in a field, so record sees a
     * turnOnAnalytics made moments earlier.
     */
    override val isAnalyticsEnabled: Boolean
        get() = sharedPreferences.getBoolean(KEY_ENABLED, false)

    /**
     * One editor and one apply carry both values, so readers see the flag and the id change
     * together. A repeated call leaves the flag true and replaces the stored id with the new one.
     */
    override fun turnOnAnalytics(app_id: String) {
        sharedPreferences.edit().putBoolean(KEY_ENABLED, true).putString(KEY_APP_ID, app_id).apply()
    }

    /**
     * Each event method below only names its event and passes its id under a fixed key. All of
     * them return whatever record returns, which is Unit, and none logs anything while tracking is
     * disabled.
     */
    override fun eventUsedObservationCategorySearch(categoryId: String) = record("UsedObservationCategorySearch", "categoryId" to categoryId)
    override fun eventUsedObservationSearch(categoryId: String) = record("UsedObservationSearch", "categoryId" to categoryId)
    override fun eventTapHome() = record("TapHome")
    override fun eventTapFileCabinet(projectId: String) = record("TapFileCabinet", "projectId" to projectId)
    override fun eventTapFileCabinetFolderSelected() = record("TapFileCabinetFolderSelected")
    override fun eventTapFileCabinetFileSelected() = record("TapFileCabinetFileSelected")
    override fun eventTapLogout() = record("TapLogout")
    override fun eventTapEditToolboxTalks(projectId: String) = record("TapEditToolboxTalks", "projectId" to projectId)
    override fun eventTapNewToolboxTalks(projectId: String) = record("TapNewToolboxTalks", "projectId" to projectId)
    override fun eventTapToolboxTalks(projectId: String) = record("TapToolboxTalks", "projectId" to projectId)
    override fun eventTapNewObservations(projectId: String) = record("TapNewObservations", "projectId" to projectId)
    override fun eventTapObservations(projectId: String) = record("TapObservations", "projectId" to projectId)
    override fun eventTapEditObservations(projectId: String) = record("TapEditObservations", "projectId" to projectId)
    override fun eventTapObservationsFinished(categoryId: String) = record("TapObservationsFinished", "categoryId" to categoryId)
    override fun eventTapObservationsSendEmail(categoryId: String) = record("TapObservationsSendEmail", "categoryId" to categoryId)
    /**
     * The argument is called category here but is logged under the key categoryId, like the
     * methods whose parameter is named categoryId. A log reader therefore sees no difference
     * between the two spellings.
     */
    override fun eventTapObservationQuestionSendDetailsByEmail(category: String) = record("TapObservationQuestionSendDetailsByEmail", "categoryId" to category)
    override fun eventTapObservationQuestionSearch(categoryId: String) = record("TapObservationQuestionSearch", "categoryId" to categoryId)
    override fun eventTapObservationCopyQuestionButton(category: String) = record("TapObservationCopyQuestionButton", "categoryId" to category)
    override fun eventTapObservationCopyQuestionIcon(category: String) = record("TapObservationCopyQuestionIcon", "categoryId" to category)
    override fun eventTapObservationQuestionYes(category: String) = record("TapObservationQuestionYes", "categoryId" to category)
    override fun eventTapObservationQuestionFollowUpRequired(category: String) = record("TapObservationQuestionFollowUpRequired", "categoryId" to category)
    override fun eventTapObservationQuestionIssueResolved(category: String) = record("TapObservationQuestionIssueResolved", "categoryId" to category)
    override fun eventTapObservationAddGeneralNote(categoryId: String) = record("TapObservationAddGeneralNote", "categoryId" to categoryId)
    override fun eventTapObservationAddNote(category: String) = record("TapObservationAddNote", "categoryId" to category)
    override fun eventTapObservationRemoveNote(categoryId: String) = record("TapObservationRemoveNote", "categoryId" to categoryId)
    override fun eventTapObservationAddCorrectiveAction(category: String) = record("TapObservationAddCorrectiveAction", "categoryId" to category)
    override fun eventTapObservationRemoveCorrectiveAction(categoryId: String) = record("TapObservationRemoveCorrectiveAction", "categoryId" to categoryId)
    override fun eventTapObservationAddPhoto(category: String) = record("TapObservationAddPhoto", "categoryId" to category)
    override fun eventTapObservationRemovePhoto(categoryId: String) = record("TapObservationRemovePhoto", "categoryId" to categoryId)
    override fun eventTapObservationAddSignature(categoryId: String) = record("TapObservationAddSignature", "categoryId" to categoryId)
    override fun eventTapObservationRemoveSignature(categoryId: String) = record("TapObservationRemoveSignature", "categoryId" to categoryId)
    override fun eventTapObservationAssignInternalEmployee(category: String) = record("TapObservationAssignInternalEmployee", "categoryId" to category)
    override fun eventTapObservationAssignExternalEmployee(category: String) = record("TapObservationAssignExternalEmployee", "categoryId" to category)
    override fun eventTapMyOpenIssues() = record("TapMyOpenIssues")
    override fun eventTapOpenIssuesItem() = record("TapOpenIssuesItem")
    override fun eventTapAssignedIssues() = record("TapAssignedIssues")
    override fun eventTapSendEmail() = record("TapSendEmail")
    override fun eventTapFAQ() = record("TapFAQ")
    override fun eventTapCall() = record("TapCall")
    override fun eventTapSyncManager() = record("TapSyncManager")
    override fun eventTapQRCodeScanner() = record("TapQRCodeScanner")
    override fun eventSelectSupport() = record("SelectSupport")
    override fun eventSelectOpenIssues() = record("SelectOpenIssues")
    override fun eventSelectGoals() = record("SelectGoals")
    override fun eventSelectLessonLearned() = record("SelectLessonLearned")
    override fun eventSelectProjects() = record("SelectProjects")
    override fun eventSelectBatchReports() = record("SelectBatchReports")
    override fun eventTapBatchReportButton() = record("TapBatchReportButton")
    override fun eventTapEmailBatchReport() = record("TapEmailBatchReport")
    override fun eventTapFinishedNewLesson() = record("TapFinishedNewLesson")
    override fun eventTapLessonAddPhoto() = record("TapLessonAddPhoto")
    override fun eventTapLessonRemovePhoto() = record("TapLessonRemovePhoto")
    override fun eventTapLessonAddDescription() = record("TapLessonAddDescription")
    override fun eventTapCreateNewLesson() = record("TapCreateNewLesson")
    override fun eventTapMobileForms(projectId: String) = record("TapMobileForms", "projectId" to projectId)
    override fun eventTapEditMobileForms(projectId: String) = record("TapEditMobileForms", "projectId" to projectId)
    override fun eventTapNewMobileForms(projectId: String) = record("TapNewMobileForms", "projectId" to projectId)
    override fun eventTapMobileFormAddPhoto(formId: String) = record("TapMobileFormAddPhoto", "formId" to formId)
    override fun eventTapMobileFormRemovePhoto(formId: String) = record("TapMobileFormRemovePhoto", "formId" to formId)
    override fun eventTapMobileFormAddSketch(formId: String) = record("TapMobileFormAddSketch", "formId" to formId)
    override fun eventTapMobileFormRemoveSketch(formId: String) = record("TapMobileFormRemoveSketch", "formId" to formId)
    override fun eventTapMobileFormAddSignature(formId: String) = record("TapMobileFormAddSignature", "formId" to formId)
    override fun eventTapMobileFormRemoveSignature(formId: String) = record("TapMobileFormRemoveSignature", "formId" to formId)
    override fun eventTapMobileFormAddFiles(formId: String) = record("TapMobileFormAddFiles", "formId" to formId)
    override fun eventTapMobileFormRemoveFiles(formId: String) = record("TapMobileFormRemoveFiles", "formId" to formId)
    override fun eventTapMobileFormAddLocation(formId: String) = record("TapMobileFormAddLocation", "formId" to formId)
    override fun eventTapMobileFormRemoveLocation(formId: String) = record("TapMobileFormRemoveLocation", "formId" to formId)
    /**
     * The only event with two ids; they are printed in argument order, for example formId=7,
     * reportId=9.
     */
    override fun eventTapMobileFormCopy(formId: String, reportId: String) = record("TapMobileFormCopy", "formId" to formId, "reportId" to reportId)
    override fun eventTapMobileFormSendEmail(formId: String) = record("TapMobileFormSendEmail", "formId" to formId)
    override fun eventTapMobileFormFinished(formId: String) = record("TapMobileFormFinished", "formId" to formId)
    override fun eventTapProcedures(projectId: String) = record("TapProcedures", "projectId" to projectId)
    override fun eventTapProcedureItemSelected() = record("TapProcedureItemSelected")
    override fun eventTapProcessFlow(projectId: String) = record("TapProcessFlow", "projectId" to projectId)
    override fun eventTapProcessFlowItemSelected() = record("TapProcessFlowItemSelected")
    override fun eventTapSDSFlow(projectId: String) = record("TapSDSFlow", "projectId" to projectId)
    override fun eventTapSDSItemSelected() = record("TapSDSItemSelected")
    override fun eventTapToolboxTalksAddSignature(toolboxTopicId: String) = record("TapToolboxTalksAddSignature", "toolboxTopicId" to toolboxTopicId)
    override fun eventTapToolboxTalksSummary(toolboxTopicId: String) = record("TapToolboxTalksSummary", "toolboxTopicId" to toolboxTopicId)
    override fun eventTapToolboxTalksDiscussionItems(toolboxTopicId: String) = record("TapToolboxTalksDiscussionItems", "toolboxTopicId" to toolboxTopicId)
    override fun eventTapToolboxTalksLessonsLearned(toolboxTopicId: String) = record("TapToolboxTalksLessonsLearned", "toolboxTopicId" to toolboxTopicId)
    override fun eventTapToolboxTalksAddPhoto(toolboxTopicId: String) = record("TapToolboxTalksAddPhoto", "toolboxTopicId" to toolboxTopicId)
    override fun eventTapToolboxTalksRemovePhoto(toolboxTopicId: String) = record("TapToolboxTalksRemovePhoto", "toolboxTopicId" to toolboxTopicId)
    override fun eventTapToolboxTalksThingsToConsider(toolboxTopicId: String) = record("TapToolboxTalksThingsToConsider", "toolboxTopicId" to toolboxTopicId)
    override fun eventTapToolboxTalksWhyIsThisImportant(toolboxTopicId: String) = record("TapToolboxTalksWhyIsThisImportant", "toolboxTopicId" to toolboxTopicId)
    override fun eventTapToolboxTalksAddNote(toolboxTopicId: String) = record("TapToolboxTalksAddNote", "toolboxTopicId" to toolboxTopicId)
    override fun eventTapToolboxTalksRemoveNote(toolboxTopicId: String) = record("TapToolboxTalksRemoveNote", "toolboxTopicId" to toolboxTopicId)
    override fun eventTapToolboxTalksFinished(toolboxTopicId: String) = record("TapToolboxTalksFinished", "toolboxTopicId" to toolboxTopicId)
    override fun eventTapToolboxTalksSendEmail(toolboxTopicId: String) = record("TapToolboxTalksSendEmail", "toolboxTopicId" to toolboxTopicId)
    override fun eventTapToolboxTalksRemoveSignature(toolboxTopicId: String) = record("TapToolboxTalksRemoveSignature", "toolboxTopicId" to toolboxTopicId)

    /**
     * Returns before reading the app id when tracking is off, so a disabled event costs one
     * preference read. Otherwise each pair becomes key=value, joined by a comma and a space. For
     * example, record("TapMobileFormCopy", "formId" to "7", "reportId" to "9") with app id a1 logs
     * "TapMobileFormCopy [app=a1] formId=7, reportId=9". If no app id is stored, it prints as
     * app=null.
     */
    private fun record(event: String, vararg params: Pair<String, String>) {
        if (!isAnalyticsEnabled) return
        val appId = sharedPreferences.getString(KEY_APP_ID, null)
        val details = params.joinToString(", ") { "${it.first}=${it.second}" }
        // With no pairs the details part is empty and the text would end in a space; trimEnd
        // removes it, so "TapHome [app=a1] " becomes "TapHome [app=a1]". Trailing whitespace in
        // the last value is removed as well.
        Log.i(TAG, "$event [app=$appId] $details".trimEnd())
    }

    /**
     * The keys are the names of values already stored on devices. Renaming one makes its old value
     * unreachable, so the opt-in and enabled flags would read false again and a stored app id
     * would be lost.
     */
    companion object {
        /**
         * One tag covers both the debug line from initAnalytics and the info line for each event,
         * so a single log filter shows both.
         */
        private const val TAG = "Analytics"
        private const val KEY_OPT_IN_ASKED = "Analytics.optInTrackingAsked"
        private const val KEY_ENABLED = "Analytics.enabled"
        private const val KEY_APP_ID = "Analytics.appId"
    }
}
