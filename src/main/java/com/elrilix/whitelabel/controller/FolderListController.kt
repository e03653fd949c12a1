/*
 * Makes each row of the searchable folder list open that folder. A tap logs an analytics event,
 * then pushes a file-list controller built from the project's external id and the tapped folder's
 * id and name. Horizontal transitions are used both ways.
 */
package com.elrilix.whitelabel.controller

import android.os.Bundle

import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.elrilix.whitelabel.model.Folder
import com.elrilix.whitelabel.viewmodel.FileCabinetFileListViewModel
import com.elrilix.whitelabel.viewmodel.FileCabinetFolderListViewModel

class FolderListController : SearchableListController<Folder, FileCabinetFolderListViewModel> {

    constructor(viewModel: FileCabinetFolderListViewModel) : super(viewModel)

    constructor(bundle: Bundle) : super(bundle)

    override fun bindViewHolder(viewHolder: ViewHolder, data: Folder) {
        super.bindViewHolder(viewHolder, data)

        // The listener is replaced on every bind, so a recycled row always opens the folder it
        // currently shows rather than an earlier one.
        viewHolder.itemView.setOnClickListener {
            viewModel.analytics.eventTapFileCabinetFolderSelected()
            router.pushController(RouterTransaction.with(FolderFileListController(FileCabinetFileListViewModel.create(viewModel.externalProjectId, data.id, data.name)))
                    .pushChangeHandler(HorizontalChangeHandler())
                    .popChangeHandler(HorizontalChangeHandler()))
        }
    }

}
