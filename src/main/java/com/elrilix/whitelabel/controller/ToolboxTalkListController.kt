/*
 * Lists toolbox talks paired with their topics in the inherited searchable list, adding a creation
 * date and a sync indicator to each row. viewHolder inflates the detail row layout into a
 * TalkViewHolder, which bindViewHolder casts back to after the base binding. Tapping a row pushes
 * a ToolboxTalkController for that project, topic and talk, sliding horizontally on both push and
 * pop.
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
import com.elrilix.whitelabel.viewmodel.ToolboxTalkListViewModel
import com.elrilix.whitelabel.viewmodel.ToolboxTalkViewModel
import com.elrilix.whitelabel.viewmodel.ToolboxTopicTalkPair

class ToolboxTalkListController : SearchableListController<ToolboxTopicTalkPair, ToolboxTalkListViewModel> {

    constructor(viewModel: ToolboxTalkListViewModel) : super(viewModel)

    constructor(bundle: Bundle) : super(bundle)

    override fun bindViewHolder(viewHolder: ViewHolder, data: ToolboxTopicTalkPair) {
        super.bindViewHolder(viewHolder, data)
        // The cast holds because viewHolder always returns a TalkViewHolder; any other holder type
        // would throw ClassCastException.
        viewHolder as TalkViewHolder

        viewHolder.tvDate.text = DateOnlyDate.format(data.talk.createdAt.time)
        // The progress view shows while the talk is not yet synchronised and hides once it is.
        viewHolder.progressView.setVisible(!data.talk.synchronised)

        viewHolder.itemView.setOnClickListener {
            // Each !! throws if the project, topic or talk id is null when the row is tapped.
            router.pushController(RouterTransaction.with(ToolboxTalkController(
                    ToolboxTalkViewModel.create(
                            viewModel.project.id!!,
                            data.topic.id!!,
                            data.talk._id!!)
            ))
                    .pushChangeHandler(HorizontalChangeHandler())
                    .popChangeHandler(HorizontalChangeHandler()))
        }
    }

    override fun viewHolder(parent: ViewGroup): TalkViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_searchable_list_with_detail, parent, false)
        return TalkViewHolder(view)
    }

    class TalkViewHolder(view: View) : ViewHolder(view) {
        val tvDate by bindView<TextView>(R.id.tvDate)
        val progressView by bindView<View>(com.elrilix.woodframing.R.id.progress)
    }

}
