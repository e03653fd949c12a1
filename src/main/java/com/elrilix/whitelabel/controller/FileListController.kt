/*
 * Shows a searchable list of files that can be narrowed to one folder, and opens a tapped file as
 * a PDF. The search box and the folder spinner each push their values into the view model's search
 * and selectedFolder, and every subscription is tied to the view's lifecycle. Tapping a row
 * records the file id in the view model, checks connectivity and the cached-file flag, then
 * storage permission, and then runs the download command. The command's executing flag drives a
 * progress dialog. Its results open a PDF viewer, and its errors show an error dialog.
 */
package com.elrilix.whitelabel.controller

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.app.ActivityCompat
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.hideKeyboard
import com.elrilix.whitelabel.extensions.setVisible
import com.elrilix.whitelabel.extensions.showDialog
import com.elrilix.whitelabel.extensions.showErrorDialog
import com.elrilix.whitelabel.model.DbModel
import com.elrilix.whitelabel.util.RxViewHolder
import com.elrilix.whitelabel.util.bindToLifecycle
import com.elrilix.whitelabel.viewmodel.FileListViewModel
import com.elrilix.whitelabel.viewmodel.FolderNameId
import com.elrilix.whitelabel.viewmodel.SafetyDataSheetListViewModel
import com.elrilix.whitelabel.widget.HintArrayAdapter
import com.elrilix.whitelabel.widget.HintSpinner
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding.internal.VoidToUnit
import com.jakewharton.rxbinding.view.RxView
import com.jakewharton.rxbinding.widget.RxAdapterView
import com.jakewharton.rxbinding.widget.RxTextView
import conductor.butterknife.bindView
import rx.android.schedulers.AndroidSchedulers

/**
 * Rows use ExtendedViewHolder when the view model is a SafetyDataSheetListViewModel and plain
 * ViewHolder otherwise; viewHolder and bindViewHolder must make the same choice or the casts fail.
 */
class FileListController<DataType: DbModel> : FilterableListController<DataType, FileListViewModel<DataType>, RxViewHolder> {
    override val menuResId: Int = R.menu.support_home
    override val layoutResId: Int = R.layout.controller_file_list

    constructor(bundle: Bundle) : super(bundle)
    constructor(viewModel: FileListViewModel<DataType>) : super(viewModel)

    val etSearch by bindView<EditText>(com.elrilix.woodframing.R.id.etSearch)
    val btnClear by bindView<ImageButton>(com.elrilix.woodframing.R.id.btnClear)

    /**
     * Folders sorted by name without regard to case; spinner positions index into this list, so it
     * must be replaced before the adapter that shows it.
     */
    private var sortedFolders = listOf<FolderNameId>()

    override fun onBindView(view: View) {
        super.onBindView(view)

        val spnFolder = view.findViewById<HintSpinner>(R.id.spnFolder)
        spnFolder.setVisible(viewModel.hasFolders)

        //Sort folder list
        bindToLifecycle(viewModel.folders.asObservable(), this)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { nameIds ->
                    sortedFolders = nameIds.sortedWith(Comparator {s1, s2 -> s1.name.compareTo(s2.name, true)} )
                    // The adapter is rebuilt on every folder emission, so the spinner always
                    // reflects the latest sorted list; for example names "beta", "Alpha" become
                    // "Alpha", "beta".
                    spnFolder.setAdapter(HintArrayAdapter(activity!!,
                            R.layout.support_simple_spinner_dropdown_item,
                            android.R.id.text1,
                            sortedFolders,
                            R.string.choose_folder))
                    // Restores the view model's folder after the adapter is replaced; indexOfFirst
                    // gives -1 when the saved id is not among the folders.
                    val listSelectedId = viewModel.selectedFolder.value
                    if (listSelectedId != null) {
                        spnFolder.setViewModelSelection(sortedFolders.indexOfFirst { it.id == listSelectedId })
                    }
                    else {
                        // With no folder chosen the selection goes to the index one past the last
                        // folder, e.g. 3 for three folders.
                        spnFolder.setViewModelSelection(sortedFolders.size)
                    }
                }

        // Bind search to viewModel and viewModel to list
        val searchText = RxTextView.textChanges(etSearch)
                .map { charSeq -> charSeq.toString()  }
        // Every keystroke sends the full current text into the view model's search, so filtering
        // follows the box as typed.
        bindTo(bindToLifecycle(searchText, this), viewModel.search)

        // The clear button stays visible while either the box or the view model's search holds
        // text, and is hidden only when both are empty.
        bindToLifecycle(RxTextView.textChanges(etSearch), this)
                .map { charSeq -> charSeq.toString()  }
                .subscribe {text ->
                    btnClear.visibility = if (text.isNullOrEmpty() && viewModel.search.value.isEmpty()) View.GONE else View.VISIBLE
                }

        val clearClicks = RxView.clicks(btnClear).map(VoidToUnit)
        bindToLifecycle(clearClicks, this)
                .subscribe {
                    // The view model's search is reset before the box is cleared; setText then
                    // emits "" through the search binding as well.
                    viewModel.search.value = ""
                    etSearch.setText("")
                    etSearch.hideKeyboard()
                    etSearch.clearFocus()
                    // Forces the list to redraw with the unfiltered data before scrolling back to
                    // the first row.
                    recyclerView.adapter!!.notifyDataSetChanged()
                    recyclerView.smoothScrollToPosition(0) // invalidate list and scroll to top
                }

        etSearch.hint = viewModel.searchPlaceholder

        //Bind Selected folder to viewModel
        val folderSelection = RxAdapterView.itemSelections(spnFolder)
                .skip(1)
                .map { position ->
                    val spinner = view.findViewById<HintSpinner>(R.id.spnFolder)
                    (spinner.selectedItem as? FolderNameId)?.id
                }
        // skip(1) drops the selection that itemSelections reports on subscribe, so binding does
        // not overwrite the stored folder; a selected item that is not a FolderNameId maps to null
        // and clears the filter.
        bindTo(bindToLifecycle(folderSelection, this), viewModel.selectedFolder)

        val listSelectedId = viewModel.selectedFolder.value
        if (listSelectedId != null) {
            spnFolder.setViewModelSelection(sortedFolders.indexOfFirst { it.id == listSelectedId })
        }
        else {
            spnFolder.setViewModelSelection(sortedFolders.size)
        }

        // Held outside the subscription so the same dialog can be dismissed when executing turns
        // false.
        var progressDialog: Dialog? = null
        bindToLifecycle(viewModel.downloadCommand.executing.observeOn(AndroidSchedulers.mainThread()), this)
                .subscribe { isExecuting ->
                    if (isExecuting) {
                        // Repeated true values while the dialog is up do not stack a second
                        // dialog.
                        if (progressDialog?.isShowing == true) return@subscribe
                        val animView = LayoutInflater.from(activity).inflate(R.layout.animated_dialog, null)
                        progressDialog = AlertDialog.Builder(activity).setView(animView)
                                .setTitle("Downloading File")
                                .setMessage("Please wait...")
                                .setCancelable(false).show()
                    } else {
                        progressDialog?.takeIf { it.isShowing }?.let { it.dismiss() }
                    }
                }

        // These subscriptions are wrapped in bindToLifecycle, like the ones above, so they end
        // with the bound view.
        bindToLifecycle(viewModel.downloadCommand.elements, this).subscribe {
            // An empty Uri from the command means the file does not exist.
            if (it == Uri.EMPTY) {
                showErrorDialog("File does not exist.")
            } else {
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(it, "application/pdf")
                    // Lets the receiving viewer read the content Uri; if no app can handle a PDF,
                    // startActivity throws and the catch shows a message.
                    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    startActivity(intent)
                } catch (e: Exception) {
                    showErrorDialog("There are no PDF viewers installed on this device.")
                }
            }
        }

        // Any download error is reported with the same generic message.
        bindToLifecycle(viewModel.downloadCommand.errors, this).subscribe {
            showErrorDialog("A problem occurred while downloading your file. Please try again.")
        }
    }

    /**
     * Safety data sheet lists get the extended row with a description line; all others get the
     * single-title row.
     */
    override fun viewHolder(parent: ViewGroup): ViewHolder {
        return if (viewModel is SafetyDataSheetListViewModel) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_searchable_list_extended, parent, false)
            ExtendedViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_searchable_list, parent, false)
            ViewHolder(view)
        }
    }

    override fun bindViewHolder(viewHolder: RxViewHolder, data: DataType) {
        if (viewModel is SafetyDataSheetListViewModel) {
            val extendedViewHolder = viewHolder as ExtendedViewHolder
            extendedViewHolder.textView.text = viewModel.titleForModel(data)
            extendedViewHolder.descView.text = viewModel.descForModel(data)
        } else {
            (viewHolder as ViewHolder).textView.text = viewModel.titleForModel(data)
        }

        viewHolder.itemView.setOnClickListener {
            viewModel.trackItemClick()
            // Recorded before the connectivity check, so it is set even when the offline dialog is
            // shown.
            viewModel.selectedFileId = data._id
            // The offline dialog appears only when there is neither a connection nor a cached
            // file; either one alone lets the download proceed.
            if (!viewModel.hasInternetConnection() && !viewModel.hasCashedFile) {
                showDialog("Failure Downloading PDF", "The Internet connection appears to be offline.")
            } else {
                downloadWithPermission()
            }
        }
    }

    fun downloadWithPermission() {
        // Write permission is checked only below API 33 (TIRAMISU); from 33 on this always goes
        // straight to the download.
        if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            // Without a rationale to show, the system prompt is requested directly; otherwise an
            // indefinite snackbar waits for OK before asking again.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermissions(permissions, REQUEST_PERMISSION_WRITE_EXTERNAL) // show the dialog
            } else { // show dialog explaining
                Snackbar.make(view!!, "Could not download data", Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.ok) { requestPermissions(permissions, REQUEST_PERMISSION_WRITE_EXTERNAL) }.show()
            }
        } else { // We have permission to write, perform action
            viewModel.downloadCommand.execute(Unit)
        }
    }

    /**
     * On a grant, downloadWithPermission is called again, and its check now passes, so it runs the
     * command; an empty or denied result shows an error instead.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQUEST_PERMISSION_WRITE_EXTERNAL) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadWithPermission()
            } else {
                showErrorDialog("Could not download data")
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    companion object {
        /**
         * Request code shared between requestPermissions and onRequestPermissionsResult to
         * recognize this controller's storage request.
         */
        val REQUEST_PERMISSION_WRITE_EXTERNAL = 13
    }

    /**
     * Open so ExtendedViewHolder can reuse the title field; findViewById results are asserted
     * non-null, so each row layout must contain textView.
     */
    open class ViewHolder(view: View) : RxViewHolder(view) {
        val textView = view.findViewById<TextView>(R.id.textView)!!
    }

    /**
     * Adds the description field, which exists only in row_searchable_list_extended.
     */
    class ExtendedViewHolder(view: View) : ViewHolder(view) {
        val descView = view.findViewById<TextView>(R.id.descTextView)!!
    }

}
