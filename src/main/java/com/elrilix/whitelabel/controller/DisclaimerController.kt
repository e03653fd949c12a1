/*
 * Shows the view model's disclaimer text with an accept button that pops only this controller,
 * returning to whatever the router held beneath it.
 */
package com.elrilix.whitelabel.controller

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.base.BaseController
import com.elrilix.whitelabel.viewmodel.DisclaimerViewModel

class DisclaimerController: BaseController<DisclaimerViewModel> {

    /**
     * Stays 0, since nothing in this class assigns it.
     */
    private var _menuResId: Int = 0
    override val menuResId: Int
        get() = _menuResId

    private val _layoutResId: Int = R.layout.controller_disclaimer
    override val layoutResId: Int
        get() = _layoutResId

    /**
     * Conductor calls this constructor when restoring the controller from saved state.
     */
    constructor(bundle: Bundle) : super(bundle){

    }

    constructor(viewModel: DisclaimerViewModel): super(viewModel){

    }

    override fun onBindView(view: View) {
        super.onBindView(view)
        view.findViewById<TextView>(R.id.textView).text = viewModel.text
        // Accepting has the same effect as going back.
        view.findViewById<Button>(R.id.btnAccept).setOnClickListener {
            this@DisclaimerController.router.popController(this@DisclaimerController)
        }
    }
}
