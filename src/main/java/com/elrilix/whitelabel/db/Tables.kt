/*
 * Holds one static list of 36 TableCompanion instances, so callers can reach every table's name,
 * columns and shared query builders through a single collection.
 */
package com.elrilix.whitelabel.db

class Tables {
    companion object {
        /**
         * Entries keep their listOf order, so any caller looping over this list visits tables in
         * this order, and a table missing from it is not reachable through it.
         */
        val ALL_TABLES: List<TableCompanion> = listOf(
            NewsTable,
            ProjectTable,
            CategoryTable,
            CabinetTable,
            FileTable,
            LessonTable,
            QuestionTable,
            ObservationTable,
            AnswerTable,
            ImageTable,
            FileAttachmentTable,
            SignatureTable,
            SketchTable,
            ProcedureTable,
            ProcessFlowTable,
            SafetyDataSheetTable,
            NoteTable,
            ToolboxNoteTable,
            ObservationNoteTable,
            InternalUserTable,
            CorrectiveActionTable,
            FormTable,
            ReportTable,
            ReportFieldTable,
            IssueTable,
            EmployeeTable,
            ToolboxTopicTable,
            ToolboxTalkTable,
            SynchronizationTable,
            InAssignee2AnswerTable,
            ExAssignee2AnswerTable,
            ExternalUserTable,
            ReportField2MultiAnswerTable,
            PartyObservedTable,
            PartyObservedAnswerTable,
            TimeCardTable
        )
    }
}
