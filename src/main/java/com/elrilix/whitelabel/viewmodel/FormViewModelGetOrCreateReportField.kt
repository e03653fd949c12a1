/*
 * Returns the stored report field behind a form field view model. On first request it creates one,
 * caches it on the view model and stores it. A new field takes its report ids from the form's
 * report and its field and set ids from the view model. An existing field is written to dbMetadata
 * again only for types outside the listed value types. reportFieldInBackground just forwards with
 * the view model passed in.
 */
package com.elrilix.whitelabel.viewmodel

import android.util.Log

import com.elrilix.whitelabel.model.FormFieldType
import com.elrilix.whitelabel.model.ReportField
import com.elrilix.whitelabel.viewmodel.form.FieldBackedFormFieldViewModel

internal fun FormViewModel.getOrCreateReportField(from: FieldBackedFormFieldViewModel, dirtyIfCreating: Boolean): ReportField {
    Log.d("FormViewModel", "return REPORT FIELD type: ${from.formField.type} :${from.reportField}")

    // A cached field is reused, so each view model gets at most one created field.
    if (from.reportField != null) {
        // An existing field is stored again only when its type is none of the value types listed here
        if (from.formField.type != FormFieldType.TEXT && from.formField.type != FormFieldType.NUMBER && from.formField.type != FormFieldType.REPORT_TITLE && from.formField.type != FormFieldType.CURRENCY && from.formField.type != FormFieldType.DIMENSION &&              from.formField.type != FormFieldType.MASS && from.formField.type != FormFieldType.TEMPERATURE && from.formField.type != FormFieldType.MULTIPLE_OPTIONS && from.formField.type != FormFieldType.DATE && from.formField.type != FormFieldType.TIME && from.formField.type != FormFieldType.REPORT_TITLE)
            {
            Log.d("FormViewModel", "put field1: ${from.reportField}")
            dbMetadata.putBlocking(from.reportField!!)
        }
        return from.reportField!!
    } else {
        // With dirtyIfCreating true, the new field is stamped with the current time; otherwise
        // dirtyAt stays null.
        val dirtyAt = if (dirtyIfCreating) System.currentTimeMillis() else null
        return ReportField(_id = null, id = null, reportId = report._id, updatedAt = null, externalReportId = report.id, externalFieldId = from.formField.id, setId = from.data.setId, dirtyAt = dirtyAt,
                text = null, date = null, time = null, options = null, chosenAnswer = null).also {
            // The cache is set before the write, so a later call takes the reuse branch.
            from.reportField = it
            Log.d("FormViewModel", "put field2: $it")
            dbMetadata.putBlocking(it)
        }
    }
}

/**
 * Background form of [getOrCreateReportField], as FormViewModel.reportField calls it.
 */
internal fun reportFieldInBackground(from: FieldBackedFormFieldViewModel, viewModel: FormViewModel, dirtyIfCreating: Boolean): ReportField =
    viewModel.getOrCreateReportField(from, dirtyIfCreating)
