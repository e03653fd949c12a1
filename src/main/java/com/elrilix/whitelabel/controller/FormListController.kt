/*
 * Makes each row of the searchable form list open that form. A tap builds a fresh FormViewModel
 * from the list's metadata, account manager, the form's id and the project's id. It then pushes a
 * FormController with horizontal transitions.
 */
package com.elrilix.whitelabel.controller

import android.os.Bundle

import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.elrilix.whitelabel.model.Form
import com.elrilix.whitelabel.viewmodel.FormListViewModel
import com.elrilix.whitelabel.viewmodel.FormViewModel

class FormListController : SearchableListController<Form, FormListViewModel> {

    constructor(viewModel: FormListViewModel) : super(viewModel)

    constructor(bundle: Bundle) : super(bundle)

    override fun bindViewHolder(viewHolder: ViewHolder, data: Form) {
        super.bindViewHolder(viewHolder, data)

        viewHolder.itemView.setOnClickListener {
            // Both ids are forced non-null, so a form or project without an id throws here on tap.
            val formViewModel = FormViewModel.create(viewModel.dbMetadata, viewModel.accountManager, data.id!!, viewModel.project.id!!)
            router.pushController(RouterTransaction.with(FormController(formViewModel))
                    .pushChangeHandler(HorizontalChangeHandler())
                    .popChangeHandler(HorizontalChangeHandler()))
        }
    }

}
