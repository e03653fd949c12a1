/*
 * Drives a screen where the user enters one value and submits it to a reset command. Hint,
 * keyboard type and button label come from the view model. The init block subscribes once to the
 * command's results, errors and busy state. A progress dialog, held in a local shared by those
 * subscriptions, shows while the command runs. On success a message is shown and the controller
 * pops itself.
 */
package com.elrilix.whitelabel.controller

import android.app.AlertDialog
import android.app.Dialog
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager

import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.ControllerChangeType
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.base.BaseController
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.setRxCommand
import com.elrilix.whitelabel.extensions.showDialog
import com.elrilix.whitelabel.extensions.showErrorDialog
import com.elrilix.whitelabel.util.bindToLifecycle
import com.elrilix.whitelabel.viewmodel.ForgotCredentialViewModel
import com.elrilix.whitelabel.viewmodel.ResetVerificationException
import com.jakewharton.rxbinding.widget.textChanges
import kotlinx.android.synthetic.main.controller_forgot_credential.view.*

import rx.android.schedulers.AndroidSchedulers

class ForgotCredentialController : BaseController<ForgotCredentialViewModel> {

    override val layoutResId: Int = R.layout.controller_forgot_credential
    override val menuResId = 0

    constructor(viewModel: ForgotCredentialViewModel) : super(viewModel)

    constructor(bundle: Bundle) : super(bundle)

    /**
     * Subscriptions live in init rather than onBindView, so they are made once per controller
     * instance instead of once per view binding.
     */
    init {
        var progressDialog: Dialog? = null

        viewModel.resetCommand.elements
                .bindToLifecycle(this)
                .subscribe {
                    // The progress dialog is closed before the success message and the pop, so it
                    // does not outlive this screen.
                    progressDialog?.dismiss()
                    showDialog("Success", "Check your email for further instructions.", "OK")
                    router.popController(this)
                }

        viewModel.resetCommand.errors
                .bindToLifecycle(this)
                .subscribe { error ->
                    if(error is ResetVerificationException)
                        showErrorDialog(error.errorMessage)
                    else
                        showErrorDialog("An error occurred while submitting your credentials. Please try again.")
                }

        viewModel.resetCommand.executing
                .observeOn(AndroidSchedulers.mainThread())
                .bindToLifecycle(this)
                .subscribe { executing ->
                    if (executing) {
                        // `!= true` is true both when no dialog exists yet (null) and when one has
                        // been dismissed. Repeated `true` emissions therefore never stack a second
                        // dialog.
                        if (progressDialog?.isShowing != true) {
                            val view = LayoutInflater.from(activity).inflate(R.layout.animated_dialog, null)
                            progressDialog = AlertDialog.Builder(activity)
                                    .setView(view)
                                    .setTitle("Resetting")
                                    .setMessage("Please wait...")
                                    .setCancelable(false)
                                    .show()
                        }
                    } else {
                        progressDialog?.dismiss()
                    }
                }
    }

    override fun onBindView(view: View) {
        super.onBindView(view)

        view.editText.hint = viewModel.editTextHint
        // For EMAIL the flags combine to TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_EMAIL_ADDRESS. Any
        // other style ORs in 0 and leaves plain text.
        view.editText.inputType = InputType.TYPE_CLASS_TEXT or if (viewModel.editTextStyle == ForgotCredentialViewModel.EditTextStyle.EMAIL) InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS else 0
        view.btnReset.text = viewModel.buttonText

        // Every edit is turned into a String and pushed into enteredValue, so the command always
        // sees the current text.
        view.editText.textChanges()
                .map { it.toString() }
                .bindToLifecycle(this)
                .bindTo(viewModel.enteredValue)

        view.btnReset
                .setRxCommand(this, viewModel.resetCommand)
    }

    override fun onChangeStarted(changeHandler: ControllerChangeHandler, changeType: ControllerChangeType) {
        // Only on entry, orientation is locked to portrait and the window pans for the keyboard.
        // The `!!` assumes the controller is attached to an activity by then.
        if (changeType.isEnter) {
            activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        }
        super.onChangeStarted(changeHandler, changeType)
    }
}
