/*
 * Fills in the report's title field with a default title before the report is finalised. A
 * temporary report with no filled fields is left untouched. Otherwise it walks all field view
 * models looking for report-title fields backed by a report field. When a title is empty, or is
 * still the default while more than one field is filled, the view model's default title is written
 * into a copy of the stored report field and into the field's value.
 */
package com.elrilix.whitelabel.viewmodel

import android.util.Log
import com.elrilix.whitelabel.db.ReportFieldTable
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.model.ReportField
import com.elrilix.whitelabel.viewmodel.form.FieldBackedFormFieldViewModel
import com.elrilix.whitelabel.viewmodel.form.FormFieldViewModel
import java.lang.System.currentTimeMillis

internal class FinalEnsureReportTitleHandler(private val invalidFieldIndex: Int, private val countOfFilledFields: Int, private val viewModel: FormViewModel) {
    fun execute() {
        Log.d("FINAL_ENSURE_REPORT", "finalEnsureReport $invalidFieldIndex, $countOfFilledFields")
        viewModel.ensureReport()
        // For example, countOfFilledFields 0 on a temporary report writes nothing.
        if (countOfFilledFields == 0 && viewModel.report.temporary) {
            return
        }
        var foundTitleField = false
        for (field in viewModel.allFieldViewModels.value!!) {
            if (field !is FieldBackedFormFieldViewModel || field.viewType != FormFieldViewModel.ViewType.REPORT_TITLE) {
                continue
            }
            val currentTitle = field.currentValue.value
            val title = currentTitle?.toString()
            val filledOut = currentTitle != null && title?.isNotEmpty() == true
            val recordName = field.data.setId
            foundTitleField = true
            // && binds tighter than ||, so a non-empty title is replaced only when it is the
            // default and countOfFilledFields exceeds 1; with exactly 1 filled field a default
            // title is kept.
            if (!filledOut || viewModel.isReportTitleDefault() && countOfFilledFields > 1) {
                val newTitle = viewModel.defaultTitle
                val report = viewModel.report.copy()
                // Prefers the stored row whose externalFieldId matches the field's; otherwise
                // falls back to reportFieldNotBlocking.
                val reportField = getListBlocking(viewModel.db, ReportField::class.java, ReportFieldTable.reportQuery(report._id, report.id)).find {
                    it.externalFieldId == field.reportField?.externalFieldId
                } ?: viewModel.reportFieldNotBlocking(field, false)
                val finalField = reportField.copy(setId = recordName, dirtyAt = currentTimeMillis(), text = newTitle)
                field.reportField = finalField
                Log.d("FINAL_ENSURE_REPORT", "put field6 ${field.formField.type}: $finalField")
                viewModel.dbMetadata.putBlocking(finalField)
                field.currentValue.value = newTitle
                // Stops after the first title field that receives a new title.
                break
            } else {
                Log.d("FINAL_ENSURE_REPORT", "keep existing title $title")
            }
        }
        if (!foundTitleField) {
            Log.d("FINAL_ENSURE_REPORT", "didn't find TitleField")
        }
        if (invalidFieldIndex != -1) {
            Log.d("FINAL_ENSURE_REPORT", "has invalid field index")
        }
    }

}

internal fun handleFinalEnsureReportTitle(invalidFieldIndex: Int, countOfFilledFields: Int, viewModel: FormViewModel) =
    FinalEnsureReportTitleHandler(invalidFieldIndex, countOfFilledFields, viewModel).execute()
