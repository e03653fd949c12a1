/*
 * Persists an edited field value in a fixed order. The field is written on the IO dispatcher
 * first, then multiple-option answers are updated, then updateSyncField runs. persistFieldChange
 * only forwards to persistValue with the form view model passed in.
 */
package com.elrilix.whitelabel.viewmodel

import com.elrilix.whitelabel.model.FormFieldType
import com.elrilix.whitelabel.model.ReportField
import com.elrilix.whitelabel.model.ReportField2MultiAnswer
import com.elrilix.whitelabel.viewmodel.form.FieldBackedFormFieldViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FormViewModel.persistValue(
    viewModel: FieldBackedFormFieldViewModel,
    reportField: ReportField,
    selectedMultiOptions: List<ReportField2MultiAnswer>?,
    field: ReportField
) {
    // withContext suspends until the write finishes, so the later steps see the stored field.
    withContext(Dispatchers.IO) {
        dbMetadata?.putBlocking(field)
    }

    // Answers are tied to reportField, not to the field just written.
    if (viewModel.formField.type == FormFieldType.MULTIPLE_OPTIONS) {
        updateMultiOptions(reportField, selectedMultiOptions)
    }

    updateSyncField()
}

internal suspend fun persistFieldChange(
    viewModel: FieldBackedFormFieldViewModel,
    formViewModel: FormViewModel,
    reportField: ReportField,
    selectedMultiOptions: List<ReportField2MultiAnswer>?,
    field: ReportField
) = formViewModel.persistValue(viewModel, reportField, selectedMultiOptions, field)
