/*
 * Shows toolbox topics in the inherited searchable list and makes each row open a
 * ToolboxTalkController for that topic. The talk's view model is built from the list view model's
 * dbMetadata and account manager plus the topic and project ids, with a horizontal slide on push
 * and pop.
 */
package com.elrilix.whitelabel.controller

import android.os.Bundle
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.elrilix.whitelabel.model.ToolboxTopic
import com.elrilix.whitelabel.viewmodel.ToolboxTalkViewModel
import com.elrilix.whitelabel.viewmodel.ToolboxTopicListViewModel

class ToolboxTopicListController : SearchableListController<ToolboxTopic, ToolboxTopicListViewModel> {

    constructor(viewModel: ToolboxTopicListViewModel) : super(viewModel)

    constructor(bundle: Bundle) : super(bundle)

    override fun bindViewHolder(viewHolder: ViewHolder, data: ToolboxTopic) {
        super.bindViewHolder(viewHolder, data)

        viewHolder.itemView.setOnClickListener {
            // Both !! calls throw if the topic or project id is still null when the row is tapped.
            router.pushController(RouterTransaction.with(ToolboxTalkController(
                    ToolboxTalkViewModel.create(
                            viewModel.dbMetadata,
                            viewModel.accountManager,
                            data.id!!,
                            viewModel.project.id!!)
            ))
                    .pushChangeHandler(HorizontalChangeHandler())
                    .popChangeHandler(HorizontalChangeHandler()))
        }
    }
}
