/*
 * Sets a map-snapshot value on the form field at a position. After ensureReport, it retires any
 * valid existing snapshot image by marking it deleted and dirty. It then builds a new Image owned
 * by the field's report field and authored by the signed-in user, and stores it with the address
 * as the field's value. The report field is always stamped dirty and written, then the sync field
 * and the max sub-group are updated.
 */
package com.elrilix.whitelabel.viewmodel

import android.util.Log
import com.elrilix.whitelabel.model.Author
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.ImageOwnerType
import com.elrilix.whitelabel.model.MapSnapshot
import com.elrilix.whitelabel.viewmodel.form.FieldBackedFormFieldViewModel
import com.google.android.gms.maps.model.LatLng
import java.lang.System.currentTimeMillis

internal class CurrentLocationValueSetHandler(private val address: String?, private val position: Int, private val filepath: String?, private val viewModel: FormViewModel, private val location: LatLng?) {
    suspend fun execute() {
        Log.d("FormViewModel", "currentLocationValueSet $address $position $filepath")
        viewModel.ensureReport()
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
        val field = viewModel.reportField(fieldViewModel, true)
        // The signed-in user must be set; a null user throws here.
        val user = viewModel.syncManager.accountManager.user!!
        // Latitude and longitude stay null when no location was given.
        val image = Image(null, null, currentTimeMillis(), true, Author(user.id, user.username, user.firstName, user.lastName, user.companyName), null, field._id, ImageOwnerType.MAP_SNAPSHOT, null, location?.latitude,
            location?.longitude, null, null, ISO8601Date(currentTimeMillis()), false, filepath)
        fieldViewModel.currentValue.value = MapSnapshot(address, image)
        // Without a file path the new image lives only in the field's value and is not written
        // here.
        if (filepath != null) {
            viewModel.dbMetadata.putBlocking(image)
        }
        with(viewModel.dbMetadata) {
            val reportField = fieldViewModel.reportField!!
            reportField.dirtyAt = currentTimeMillis()
            putBlocking(reportField)
        }
        viewModel.updateSyncField()
        viewModel.updateMaxSubGroup(fieldViewModel)
    }

}

internal suspend fun handleCurrentLocationValueSet(address: String?, position: Int, filepath: String?, viewModel: FormViewModel, location: LatLng?) =
    CurrentLocationValueSetHandler(address, position, filepath, viewModel, location).execute()
