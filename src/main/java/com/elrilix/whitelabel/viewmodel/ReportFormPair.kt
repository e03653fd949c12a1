/*
 * Joins a report with the form it was filled from, copying common fields into constructor
 * parameters that have defaults. reportId and formId use !!, so a report or form without a local
 * id throws at construction. Init scans the form's fields once to record the report-title field
 * and the file-attachment fields.
 */
package com.elrilix.whitelabel.viewmodel

import com.elrilix.whitelabel.model.Form
import com.elrilix.whitelabel.model.FormFieldType
import com.elrilix.whitelabel.model.Report
import java.util.Date

data class ReportFormPair(val report: Report,
                     val form: Form,
                     val reportId: Long = report._id!!,
                     val externalReportId: Long = report.id ?: -1,
                     val temporary: Boolean = report.temporary,
                     val notCompleted: Boolean = report.visible,
                     val formId: Long = form.id!!,
                     val name: String = form.name,
                     val createdAt: Date = report.createdAt,
                     var synchronized: Boolean = true,
                     var hasFiles: Boolean = false
) {
    var formReportTitleId : Long? = null
    var reportTitle: String? = null
    fun setTitle(title: String?)
    {
        reportTitle = title
        // A null or empty title falls back to the form name, " - " and the report's creation date
        // as given by toSimpleString.
        if (title == null || title.isEmpty()) {
            this.reportTitle = form.name + " - " + report.createdAt.toSimpleString()
        }
    }
    var formReportFileIds : MutableSet<Long>

    init {
        formReportFileIds = HashSet()
        // If several fields are REPORT_TITLE, the last one wins, while every FILE_ATTACHMENTS
        // field id is collected.
        for(field in form.fields) {
            if(field.type == FormFieldType.REPORT_TITLE) {
                formReportTitleId = field.id
            }
            if(field.type == FormFieldType.FILE_ATTACHMENTS) {
                formReportFileIds.add(field.id)
            }
        }
    }
}
