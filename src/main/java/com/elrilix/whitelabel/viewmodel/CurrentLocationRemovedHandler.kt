/*
 * Clears the map-snapshot value of the form field at a given position. If the field holds a valid
 * snapshot image, that image is marked deleted, stamped dirty and written. The field's value then
 * becomes an empty snapshot, and its report field is stamped dirty and written before the sync
 * field is refreshed.
 */
package com.elrilix.whitelabel.viewmodel

import android.util.Log
import com.elrilix.whitelabel.model.MapSnapshot
import com.elrilix.whitelabel.viewmodel.form.FieldBackedFormFieldViewModel
import java.lang.System.currentTimeMillis

internal class CurrentLocationRemovedHandler(private val position: Int, private val viewModel: FormViewModel) {
    fun execute() {
        Log.d("FormViewModel", "onLocationRemoved $position")
        // Returns without changes when the position holds a field not backed by a report field;
        // fieldViewModels must already be set or the !! throws.
        val fieldViewModel = viewModel.fieldViewModels.value!![position] as? FieldBackedFormFieldViewModel
            ?: return
        val imageSnapshot = fieldViewModel.currentValue.value as MapSnapshot?
        if (imageSnapshot != null && imageSnapshot.hasValidImage()) {
            with(viewModel.dbMetadata) {
                imageSnapshot.image!!.isDeleted = true
                imageSnapshot.image!!.dirtyAt = currentTimeMillis()
                putBlocking(imageSnapshot.image!!)
            }
        }
        fieldViewModel.currentValue.value = MapSnapshot(null, null)
        with(viewModel.dbMetadata) {
            val reportField = fieldViewModel.reportField!!
            reportField.dirtyAt = currentTimeMillis()
            putBlocking(reportField)
        }
        viewModel.updateSyncField()
    }

}

internal fun handleCurrentLocationRemoved(position: Int, viewModel: FormViewModel) =
    CurrentLocationRemovedHandler(position, viewModel).execute()
