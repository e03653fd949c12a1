/*
 * Lists observations in a searchable list where each row shows its creation date and a progress
 * indicator that stays visible until the observation is synchronised. Tapping a row opens that
 * observation's screen. viewHolder creates the rows, and bindViewHolder fills them after the
 * superclass binds the shared fields.
 */
package com.elrilix.whitelabel.controller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import butterknife.bindView
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.extensions.setVisible
import com.elrilix.whitelabel.model.DateOnlyDate
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.viewmodel.ObservationListViewModel
import com.elrilix.whitelabel.viewmodel.ObservationViewModel

class ObservationListController: SearchableListController<Observation, ObservationListViewModel> {

    constructor(viewModel: ObservationListViewModel): super(viewModel)

    constructor(bundle: Bundle): super(bundle)

    /**
     * The row is inflated without attaching it to the parent, because the list attaches it.
     * bindViewHolder relies on this method returning an ObservationViewHolder when it casts.
     */
    override fun viewHolder(parent: ViewGroup): ObservationViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_searchable_list_with_detail, parent, false)
        return ObservationViewHolder(view)
    }

    override fun bindViewHolder(viewHolder: SearchableListController.ViewHolder, data: Observation) {
        super.bindViewHolder(viewHolder, data)

        val _viewHolder = viewHolder as ObservationViewHolder
        // createdAt must be non-null here, and so must _id and the project id when a row is
        // tapped, or a null pointer exception is thrown.
        _viewHolder.tvDate.text = DateOnlyDate.format(data.createdAt!!.time)

        _viewHolder.progressView.setVisible(!data.synchronised)

        etSearch.requestFocus()
        etSearch.setOnClickListener({
            viewModel.analytics.eventUsedObservationSearch(data.category.id.toString())
        })

        // The listener captures this row's data and builds the detail view model from the
        // observation and project ids. The new screen slides in horizontally on push and slides
        // out the same way on pop.
        viewHolder.itemView.setOnClickListener { _ ->
            val viewModel = ObservationViewModel.create(data._id!!, viewModel.project.id!!, null)
            router.pushController(RouterTransaction
                .with(ObservationController(viewModel))
                .pushChangeHandler(HorizontalChangeHandler())
                .popChangeHandler(HorizontalChangeHandler())
            )
        }
    }

    class ObservationViewHolder(view: View): SearchableListController.ViewHolder(view) {
        val tvDate: TextView by bindView(R.id.tvDate)
        val progressView: View by bindView(com.elrilix.woodframing.R.id.progress)
    }

}
