/*
 * Confirmation screen shown once a time-and-material ticket is done. Binding the view subscribes
 * the number label to the view model's number stream for as long as the view exists. Pressing Done
 * swaps this screen for a fresh time card screen.
 */
package com.elrilix.whitelabel.controller.timesheet

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.base.BaseController
import com.elrilix.whitelabel.util.bindToLifecycle
import com.elrilix.whitelabel.viewmodel.TMTicketsDoneViewModel
import com.elrilix.whitelabel.viewmodel.TimeCardViewModel

/**
 * The layout and menu resource ids are read by BaseController, which inflates them for this
 * screen.
 */
class TMTicketsDoneController : BaseController<TMTicketsDoneViewModel> {
    /**
     * Get the layout resource Id
     */
    override val layoutResId = R.layout.controller_tm_tickets_done
    /**
     * Get the menu resource Id
     */
    override val menuResId = R.menu.support_home

    /**
     * Rebuilds the screen from a saved Bundle when the router restores it.
     */
    constructor(bundle: Bundle) : super(bundle)
    /**
     * Creates the screen directly around a view model that the caller has already prepared.
     */
    constructor(viewModel: TMTicketsDoneViewModel) : super(viewModel)

    override fun onBindView(view: View) {

        // Each emitted number replaces the label text until the view is destroyed.
        viewModel.number.asObservable().bindToLifecycle(this).subscribe { number -> view.findViewById<TextView>(R.id.number).text = number }

        // The Done button calls replaceTopController rather than push, so this done screen is
        // dropped from the back stack and Back cannot return to it. The new time card screen gets
        // its own fresh view model from TimeCardViewModel.create(). Both transitions slide
        // horizontally.
        view.findViewById<Button>(R.id.done).setOnClickListener { view ->
            router.replaceTopController(
                    RouterTransaction.with(TimeCardController(TimeCardViewModel.create()))
                            .pushChangeHandler(HorizontalChangeHandler())
                            .popChangeHandler(HorizontalChangeHandler()))
        }
    }
}
