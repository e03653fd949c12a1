/*
 * Lists the files of one selected folder, with a search field, a header naming the folder and a
 * clear button, and opens a tapped file as a PDF. Text typed in the search field feeds the view
 * model's search value, which drives the inherited list. Tapping a row stores the file's id on the
 * view model, then checks connectivity and, below Android 13, write-storage permission before
 * running downloadCommand. That command's executing, elements and errors streams drive a progress
 * dialog, a PDF viewer intent and error dialogs.
 */
package com.elrilix.whitelabel.controller

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.hideKeyboard
import com.elrilix.whitelabel.extensions.showDialog
import com.elrilix.whitelabel.extensions.showErrorDialog
import com.elrilix.whitelabel.model.DbModel
import com.elrilix.whitelabel.util.bindToLifecycle
import com.elrilix.whitelabel.viewmodel.FileListViewModel
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding.internal.VoidToUnit
import com.jakewharton.rxbinding.view.RxView
import com.jakewharton.rxbinding.widget.RxTextView
import conductor.butterknife.bindView
import rx.android.schedulers.AndroidSchedulers

class FolderFileListController<DataType : DbModel> : FilterableListController<DataType, FileListViewModel<DataType>, FileListController.ViewHolder> {
    override val menuResId: Int = R.menu.support_home
    override val layoutResId = R.layout.controller_searchable_list_with_header
    val etSearch: EditText by bindView(com.elrilix.woodframing.R.id.etSearch)
    val btnClear: ImageButton by bindView(com.elrilix.woodframing.R.id.btnClear)

    constructor(viewModel: FileListViewModel<DataType>)
        : super(viewModel) {
    }

    constructor(bundle: Bundle)
        : super(bundle) {
    }

    override fun onBindView(view: View) {
        super.onBindView(view)
        view.findViewById<AppCompatTextView>(R.id.tvHeader).text = viewModel.selectedFolderName

        // Typed text is pushed into the view model's search value. The second subscription on the
        // same field only updates the clear button.
        RxTextView.textChanges(etSearch).map { it.toString() }.bindToLifecycle(this).bindTo(viewModel.search)
        RxTextView.textChanges(etSearch).bindToLifecycle(this).map { it.toString() }.subscribe {
            // The button hides only when both the field and the stored search are empty, so typing
            // "a" or a leftover stored search keeps it visible.
            btnClear.visibility = if (it.isNullOrEmpty() && viewModel.search.value.isEmpty()) View.GONE else View.VISIBLE
        }

        RxView.clicks(btnClear).map(VoidToUnit).bindToLifecycle(this).subscribe {
            // The stored search is reset before the field so the two agree, and the full refresh
            // plus the scroll return the list to its top.
            viewModel.search.value = ""
            etSearch.setText("")
            etSearch.hideKeyboard()
            etSearch.clearFocus()
            val adapter = recyclerView.adapter!!
            adapter.notifyDataSetChanged()
            recyclerView.smoothScrollToPosition(0)
        }

        etSearch.hint = viewModel.searchPlaceholder

        // Held outside the subscription so later emissions can dismiss the same dialog. The
        // isShowing checks keep a second dialog from stacking while one is open.
        var dialog: Dialog? = null
        viewModel.downloadCommand.executing.observeOn(AndroidSchedulers.mainThread()).bindToLifecycle(this).subscribe { executing ->
            if (executing && (dialog == null || !dialog!!.isShowing)) {
                val dialogView = LayoutInflater.from(activity).inflate(R.layout.animated_dialog, null)
                // The dialog cannot be cancelled, so the user waits until executing turns false.
                dialog = AlertDialog.Builder(activity).setView(dialogView)
                        .setTitle("Downloading File").setMessage("Please wait...").setCancelable(false).show()
            } else if (!executing && dialog != null && dialog!!.isShowing) {
                dialog!!.dismiss()
            }
        }
        
        viewModel.downloadCommand.elements.bindToLifecycle(this).subscribe {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                // Each emitted element is a URI handed to a PDF viewer with read permission. If no
                // app can open it, startActivity throws and the catch shows a message.
                intent.setDataAndType(it, "application/pdf")
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                startActivity(intent)
            } catch (e: Exception) {
                showErrorDialog("There are no PDF viewers installed on this device.")
            }
        }
        viewModel.downloadCommand.errors.bindToLifecycle(this).subscribe {
            showErrorDialog("A problem occurred while downloading your file. Please try again.")
        }
    }

    override fun viewHolder(parent: ViewGroup): FileListController.ViewHolder {
        return FileListController.ViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.row_searchable_list, parent, false))
    }

    override fun bindViewHolder(viewHolder: FileListController.ViewHolder, data: DataType) {
        viewHolder.textView.text = viewModel.titleForModel(data)
        viewHolder.itemView.setOnClickListener {
            viewModel.analytics.eventTapFileCabinetFileSelected()
            // The chosen id is set on the view model before any download is attempted.
            viewModel.selectedFileId = data._id

            // A cached file lets the download path run even when offline.
            if (viewModel.hasInternetConnection() || viewModel.hasCashedFile) {
                downloadWithPermission()
            } else {
                showDialog("Failure Downloading PDF", "The Internet connection appears to be offline")
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQUEST_PERMISSION_WRITE_EXTERNAL) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
        else if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadWithPermission()
        }
        else {
            showErrorDialog("Could not download data")
        }
    }

    private fun downloadWithPermission() {
        // Permission is asked for only when it is missing and the device is below Android 13
        // (TIRAMISU). On newer versions the download runs directly.
        if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            // With no rationale to show, the system prompt appears at once. Otherwise an
            // indefinite snackbar waits for OK before asking again.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermissions(permissions, REQUEST_PERMISSION_WRITE_EXTERNAL)
            } else {
                Snackbar.make(view!!, "Could not download data", Snackbar.LENGTH_INDEFINITE)
                        .setAction(android.R.string.ok) { requestPermissions(permissions, REQUEST_PERMISSION_WRITE_EXTERNAL) }
                        .show()
            }
        }
        else {
            viewModel.downloadCommand.execute(Unit)
        }
    }

    companion object {
        /**
         * onRequestPermissionsResult matches this code to tell this request apart from others,
         * which it passes to super.
         */
        const val REQUEST_PERMISSION_WRITE_EXTERNAL = 13
    }
}
