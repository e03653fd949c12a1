/*
 * Contract for the app's analytics tracker: an opt-in flag pair, setup calls, then one no-return
 * method per user action, each recording a single named event. Implementations get the App in
 * initAnalytics and an id string in turnOnAnalytics. Callers only fire events, passing along the
 * id of the project, category, form or topic that the action concerns.
 */
package com.elrilix.whitelabel.analytics

import com.elrilix.whitelabel.App

interface Analytics {
  /**
   * Paired with setOptInAnalyticsTrackingAsked: this property reports whether the opt-in question
   * has been put to the user, and the setter records that it has, so callers can check before
   * asking again.
   */
  val isOptInAnalyticsTrackingAsked: Boolean
  fun setOptInAnalyticsTrackingAsked()
  /**
   * Setup takes the App instance, turnOnAnalytics below takes an id string named app_id, and
   * isAnalyticsEnabled reports the current tracking state.
   */
  fun initAnalytics(app: App)
  val isAnalyticsEnabled: Boolean
  fun turnOnAnalytics(app_id: String)

  /**
   * Observation events carry a category identifier as a string; some parameters are named category
   * and others categoryId, but all are plain strings passed through.
   */
  fun eventUsedObservationCategorySearch(categoryId: String)
  fun eventUsedObservationSearch(categoryId: String)
  fun eventTapHome()
  /**
   * Taps that open a project section pass that project's id; the parameterless taps carry no
   * context beyond the event itself.
   */
  fun eventTapFileCabinet(projectId: String)
  fun eventTapFileCabinetFolderSelected()
  fun eventTapFileCabinetFileSelected()
  fun eventTapLogout()
  fun eventTapEditToolboxTalks(projectId: String)
  fun eventTapNewToolboxTalks(projectId: String)
  fun eventTapToolboxTalks(projectId: String)
  fun eventTapNewObservations(projectId: String)
  fun eventTapObservations(projectId: String)
  fun eventTapEditObservations(projectId: String)
  fun eventTapObservationsFinished(categoryId: String)
  fun eventTapObservationsSendEmail(categoryId: String)
  fun eventTapObservationQuestionSendDetailsByEmail(category: String)
  fun eventTapObservationQuestionSearch(categoryId: String)
  fun eventTapObservationCopyQuestionButton(category: String)
  fun eventTapObservationCopyQuestionIcon(category: String)
  fun eventTapObservationQuestionYes(category: String)
  fun eventTapObservationQuestionFollowUpRequired(category: String)
  fun eventTapObservationQuestionIssueResolved(category: String)
  fun eventTapObservationAddGeneralNote(categoryId: String)
  fun eventTapObservationAddNote(category: String)
  fun eventTapObservationRemoveNote(categoryId: String)
  fun eventTapObservationAddCorrectiveAction(category: String)
  fun eventTapObservationRemoveCorrectiveAction(categoryId: String)
  fun eventTapObservationAddPhoto(category: String)
  fun eventTapObservationRemovePhoto(categoryId: String)
  fun eventTapObservationAddSignature(categoryId: String)
  fun eventTapObservationRemoveSignature(categoryId: String)
  fun eventTapObservationAssignInternalEmployee(category: String)
  fun eventTapObservationAssignExternalEmployee(category: String)
  fun eventTapMyOpenIssues()
  fun eventTapOpenIssuesItem()
  fun eventTapAssignedIssues()
  fun eventTapSendEmail()
  fun eventTapFAQ()
  fun eventTapCall()
  fun eventTapSyncManager()
  fun eventTapQRCodeScanner()
  fun eventSelectSupport()
  fun eventSelectOpenIssues()
  fun eventSelectGoals()
  fun eventSelectLessonLearned()
  fun eventSelectProjects()
  fun eventSelectBatchReports()
  fun eventTapBatchReportButton()
  fun eventTapEmailBatchReport()
  fun eventTapFinishedNewLesson()
  fun eventTapLessonAddPhoto()
  fun eventTapLessonRemovePhoto()
  fun eventTapLessonAddDescription()
  fun eventTapCreateNewLesson()

  /**
   * Mobile form events: the section taps take a project id, while the per-form actions take the
   * form id.
   */
  fun eventTapMobileForms(projectId: String)
  fun eventTapEditMobileForms(projectId: String)
  fun eventTapNewMobileForms(projectId: String)
  fun eventTapMobileFormAddPhoto(formId: String)
  fun eventTapMobileFormRemovePhoto(formId: String)
  fun eventTapMobileFormAddSketch(formId: String)
  fun eventTapMobileFormRemoveSketch(formId: String)
  fun eventTapMobileFormAddSignature(formId: String)
  fun eventTapMobileFormRemoveSignature(formId: String)
  fun eventTapMobileFormAddFiles(formId: String)
  fun eventTapMobileFormRemoveFiles(formId: String)
  fun eventTapMobileFormAddLocation(formId: String)
  fun eventTapMobileFormRemoveLocation(formId: String)
  /**
   * The only event here taking two strings, a form id and a report id.
   */
  fun eventTapMobileFormCopy(formId: String, reportId: String)
  fun eventTapMobileFormSendEmail(formId: String)
  fun eventTapMobileFormFinished(formId: String)

  /**
   * Document-library sections: opening one passes the project id, and selecting an item inside
   * passes nothing.
   */
  fun eventTapProcedures(projectId: String)
  fun eventTapProcedureItemSelected()
  fun eventTapProcessFlow(projectId: String)
  fun eventTapProcessFlowItemSelected()
  fun eventTapSDSFlow(projectId: String)
  fun eventTapSDSItemSelected()

  /**
   * Toolbox talk events are all keyed by the toolbox topic id rather than by the project id.
   */
  fun eventTapToolboxTalksAddSignature(toolboxTopicId: String)
  fun eventTapToolboxTalksSummary(toolboxTopicId: String)
  fun eventTapToolboxTalksDiscussionItems(toolboxTopicId: String)
  fun eventTapToolboxTalksLessonsLearned(toolboxTopicId: String)
  fun eventTapToolboxTalksAddPhoto(toolboxTopicId: String)
  fun eventTapToolboxTalksRemovePhoto(toolboxTopicId: String)
  fun eventTapToolboxTalksThingsToConsider(toolboxTopicId: String)
  fun eventTapToolboxTalksWhyIsThisImportant(toolboxTopicId: String)
  fun eventTapToolboxTalksAddNote(toolboxTopicId: String)
  fun eventTapToolboxTalksRemoveNote(toolboxTopicId: String)
  fun eventTapToolboxTalksFinished(toolboxTopicId: String)
  fun eventTapToolboxTalksSendEmail(toolboxTopicId: String)
  fun eventTapToolboxTalksRemoveSignature(toolboxTopicId: String)
}
