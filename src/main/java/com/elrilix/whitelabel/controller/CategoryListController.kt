/*
 * Shows a searchable list of categories. Tapping a row builds an ObservationViewModel for that
 * category's id from the list's database, metadata and project. It then pushes an
 * ObservationController with horizontal transitions.
 */
package com.elrilix.whitelabel.controller

import android.os.Bundle

import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.elrilix.whitelabel.model.Category
import com.elrilix.whitelabel.viewmodel.CategoryListViewModel
import com.elrilix.whitelabel.viewmodel.ObservationViewModel

class CategoryListController : SearchableListController<Category, CategoryListViewModel> {
    constructor(viewModel: CategoryListViewModel) : super(viewModel)
    /**
     * Conductor uses this Bundle constructor to recreate the controller from saved state.
     */
    constructor(bundle: Bundle) : super(bundle)

    override fun bindViewHolder(viewHolder: SearchableListController.ViewHolder, data: Category) {
        super.bindViewHolder(viewHolder, data)
        etSearch.requestFocus()
        // Each bind replaces this listener, so the logged id is that of the most recently bound
        // row.
        etSearch.setOnClickListener({
            viewModel.analytics.eventUsedObservationCategorySearch(data.id.toString())
        })

        viewHolder.itemView.setOnClickListener { _ ->
            val model = ObservationViewModel.create(viewModel.db, viewModel.dbMetadata, viewModel.project, data.id!!)
            this.router.pushController(RouterTransaction.with(ObservationController(model))
                    .pushChangeHandler(HorizontalChangeHandler())
                    .popChangeHandler(HorizontalChangeHandler()))
        }
    }
}
