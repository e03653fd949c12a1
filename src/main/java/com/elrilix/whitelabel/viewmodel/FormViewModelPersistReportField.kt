/*
 * Writes a report field to dbMetadata, either as an extension on FormViewModel or through a helper
 * that takes the view model.
 */
package com.elrilix.whitelabel.viewmodel

import com.elrilix.whitelabel.model.ReportField

fun FormViewModel.persistReportField(field: ReportField) = dbMetadata.putBlocking(field)

internal fun persistValueInBackground(viewModel: FormViewModel, field: ReportField) = viewModel.persistReportField(field)
