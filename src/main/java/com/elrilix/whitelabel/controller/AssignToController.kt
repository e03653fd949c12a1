/*
 * Searchable contact list that asks for the contacts permission on bind and loads contacts through
 * the view model once it is granted. On tap it returns the contact's email to the target
 * controller and pops itself.
 */
package com.elrilix.whitelabel.controller

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View

import androidx.core.app.ActivityCompat

import com.bluelinelabs.conductor.Controller
import com.elrilix.whitelabel.viewmodel.AssignToViewModel
import com.elrilix.whitelabel.viewmodel.Contact

class AssignToController : SearchableListController<Contact, AssignToViewModel> {

  /**
   * The target must implement AssignToListener, since the click handler casts it to that type.
   */
  constructor(viewModel: AssignToViewModel, target: Controller) : super(viewModel) {
    targetController = target
  }

  constructor(bundle: Bundle) : super(bundle)

  companion object {
    val REQUEST_PERMISSION_CONTACTS = 8
  }

  override fun onBindView(view: View, viewState: Bundle?) {
    super.onBindView(view, viewState)

    doQueryWithContactsPermission()
  }

  override fun bindViewHolder(viewHolder: SearchableListController.ViewHolder, data: Contact) {
    super.bindViewHolder(viewHolder, data)

    viewHolder.itemView.setOnClickListener {
      (targetController as AssignToListener).onAssignToPicked(data.email)

      router.popController(this)
    }
  }

  private fun doQueryWithContactsPermission() {
    if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.READ_CONTACTS)
        == PackageManager.PERMISSION_GRANTED) {
      viewModel.onContactsPermissionGranted()
    } else {
      // The answer arrives in onRequestPermissionsResult under request code 8.
      requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), REQUEST_PERMISSION_CONTACTS)
    }
  }

  override fun onRequestPermissionsResult(requestCode: Int,
      permissions: Array<out String>, grantResults: IntArray
  ) {
    if (requestCode == REQUEST_PERMISSION_CONTACTS) {

      // If request is cancelled, the result arrays are empty.
      if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        // Re-running the check now passes and triggers the contact load; a denial leaves the list
        // unloaded.
        doQueryWithContactsPermission()
      }
    } else {
      // Other request codes are left to the base class.
      super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
  }

  interface AssignToListener {
    fun onAssignToPicked(email: String)
  }
}
