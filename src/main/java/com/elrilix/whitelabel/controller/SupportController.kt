package com.elrilix.whitelabel.controller

import android.os.Bundle
import android.view.View
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.base.BaseController
import com.elrilix.whitelabel.extensions.setRxCommand
import com.elrilix.whitelabel.viewmodel.SupportViewModel
import kotlinx.android.synthetic.main.controller_support.view.*

class SupportController : BaseController<SupportViewModel> {

    constructor(bundle: Bundle) : super(bundle)

    constructor(viewModel: SupportViewModel) : super(viewModel)

    override val layoutResId = R.layout.controller_support
    override val menuResId = R.menu.home

    override fun onBindView(view: View) {
        super.onBindView(view)

        // The call and email buttons are bound to view-model commands with this controller passed,
        // which ties each binding to this controller.
        view.btnCall.setRxCommand(this, viewModel.callCommand)
        view.btnEmail.setRxCommand(this, viewModel.sendEmailCommand)
        view.btnFaq.setOnClickListener {
            viewModel.analytics.eventTapFAQ()

            displayFaq()
        }
        // The backstack is cleared before onLogout so no screen from the signed-out session stays
        // reachable by going back, and the main menu, destroyed with it, starts no fetch when the
        // open issues count is zeroed; such a fetch could store rows after the tables are reset.
        view.btnLogout.setOnClickListener {
            viewModel.analytics.eventTapLogout()
            router.setBackstack(emptyList(), null)
            viewModel.onLogout()
        }
    }


    // Horizontal handlers on both push and pop make the FAQ slide in and slide back out the same
    // way.
    fun displayFaq() {
        router.pushController(RouterTransaction.with(FAQController())
                .pushChangeHandler(HorizontalChangeHandler())
                .popChangeHandler(HorizontalChangeHandler()))
    }
}
