/*
 * Drives the login screen: text and checkbox changes flow into the LoginViewModel, and the login
 * button runs its loginCommand. Each constructor subscribes to that command's three streams before
 * any view exists. The executing stream shows or dismisses a progress dialog that cannot be
 * cancelled. The errors stream shows an error dialog. The elements stream closes the dialog,
 * undoes the portrait lock and pan input mode set in onChangeStarted, and swaps this screen for
 * the loading screen. Other buttons push the disclaimer and forgot-credential screens on top of
 * this one.
 */
package com.elrilix.whitelabel.controller

import android.app.AlertDialog
import android.app.Dialog
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.ControllerChangeType
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.update.CheckUpdatesController
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.log
import com.elrilix.whitelabel.extensions.setRxCommand
import com.elrilix.whitelabel.extensions.showErrorDialog
import com.elrilix.whitelabel.util.bindToLifecycle
import com.elrilix.whitelabel.viewmodel.DisclaimerViewModel
import com.elrilix.whitelabel.viewmodel.ForgotCredentialViewModel
import com.elrilix.whitelabel.viewmodel.LoadingViewModel
import com.elrilix.whitelabel.viewmodel.LoginVerificationException
import com.elrilix.whitelabel.viewmodel.LoginViewModel
import com.jakewharton.rxbinding.view.clicks
import com.jakewharton.rxbinding.widget.checkedChanges
import com.jakewharton.rxbinding.widget.textChanges
import kotlinx.android.synthetic.main.controller_login.view.*
import rx.android.schedulers.AndroidSchedulers

/**
 * A screen with no menu and no app bar, whose widgets are reached through synthetic view
 * properties in onBindView.
 */
class LoginController : CheckUpdatesController<LoginViewModel> {
    override val layoutResId = R.layout.controller_login
    override val menuResId = 0
    override val usesAppbar = false

    /**
     * Used when the controller is rebuilt from a Bundle. The view model comes from the superclass,
     * and the same three loginCommand subscriptions as the other constructor are set up.
     */
    constructor(bundle: Bundle) : super(bundle) {
        // Captured by all three handlers below, so the success handler and the executing handler
        // dismiss the same dialog instance.
        var loadingDialog: Dialog? = null

        viewModel.loginCommand.elements
                .bindToLifecycle(this)
                .subscribe {
                    loadingDialog?.dismiss()
                    // The activity keeps these settings after this controller leaves, so the
                    // portrait lock and pan mode from onChangeStarted are reset here.
                    activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                    // Replaces rather than pushes, so going back from the loading screen does not
                    // return to the login form.
                    router.replaceTopController(RouterTransaction.with(LoadingController(LoadingViewModel.create()))
                            .pushChangeHandler(FadeChangeHandler())
                            .popChangeHandler(FadeChangeHandler()))
                }

        viewModel.loginCommand.errors
                .bindToLifecycle(this)
                .subscribe {
                    it.printStackTrace()

                    // Only LoginVerificationException supplies its own message for the dialog. Any
                    // other failure shows the generic text.
                    if (it is LoginVerificationException) {
                        showErrorDialog(it.errorMessage)
                    } else {
                        showErrorDialog("An error occurred while submitting your credentials. Please try again.")
                    }
                }

        // Moved to the main thread because this handler creates and dismisses dialogs.
        viewModel.loginCommand.executing
                .observeOn(AndroidSchedulers.mainThread())
                .bindToLifecycle(this)
                .subscribe {
                    log("executing")
                    if (it) {
                        // Stops a second dialog from stacking when true arrives twice. For
                        // example, true, true, false shows one dialog and dismisses it once.
                        if (loadingDialog == null || !loadingDialog!!.isShowing) {
                            val dialogView = LayoutInflater.from(activity).inflate(R.layout.animated_dialog, null)

                            // Not cancelable, so it closes only when executing emits false or the
                            // login succeeds.
                            loadingDialog = AlertDialog.Builder(activity)
                                    .setView(dialogView)
                                    .setTitle("Logging In")
                                    .setMessage("Please wait...")
                                    .setCancelable(false)
                                    .show()
                        }
                    }

                    else loadingDialog?.dismiss()
                }
    }

    /**
     * Used for a new screen with a given view model. this.viewModel reads the property rather than
     * the parameter of the same name.
     */
    constructor(viewModel: LoginViewModel) : super(viewModel) {
        var loadingDialog: Dialog? = null

        this.viewModel.loginCommand.elements
                .bindToLifecycle(this)
                .subscribe {
                    loadingDialog?.dismiss()
                    activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                    router.replaceTopController(RouterTransaction.with(LoadingController(LoadingViewModel.create()))
                            .pushChangeHandler(FadeChangeHandler())
                            .popChangeHandler(FadeChangeHandler()))
                }

        this.viewModel.loginCommand.errors
                .bindToLifecycle(this)
                .subscribe {
                    it.printStackTrace()

                    if (it is LoginVerificationException) {
                        showErrorDialog(it.errorMessage)
                    } else {
                        showErrorDialog("An error occurred while submitting your credentials. Please try again.")
                    }
                }

        this.viewModel.loginCommand.executing
                .observeOn(AndroidSchedulers.mainThread())
                .bindToLifecycle(this)
                .subscribe {
                    log("executing")
                    if (it) {
                        if (loadingDialog == null || !loadingDialog!!.isShowing) {
                            val dialogView = LayoutInflater.from(activity).inflate(R.layout.animated_dialog, null)

                            loadingDialog = AlertDialog.Builder(activity)
                                    .setView(dialogView)
                                    .setTitle("Logging In")
                                    .setMessage("Please wait...")
                                    .setCancelable(false)
                                    .show()
                        }
                    }

                    else loadingDialog?.dismiss()
                }
    }

    /**
     * Each widget stream passes through bindToLifecycle before it reaches the view model or a
     * navigation handler.
     */
    override fun onBindView(view: View) {
        super.onBindView(view)

        view.etUsername.textChanges()
                .map { it.toString() }
                .bindToLifecycle(this)
                .bindTo(viewModel.username)

        view.etPassword.textChanges()
                .map { it.toString() }
                .bindToLifecycle(this)
                .bindTo(viewModel.password)

        // The checkbox state goes to disclaimerChecked unchanged.
        view.cbDisclaimer.checkedChanges()
                .bindToLifecycle(this)
                .bindTo(viewModel.disclaimerChecked)

        view.btnReadDisclaimer.clicks()
                .bindToLifecycle(this)
                .subscribe {
                    // Pushed rather than replaced, so going back returns to this form with its
                    // fields intact.
                    router.pushController(RouterTransaction.with(DisclaimerController(DisclaimerViewModel.create(resources!!.getString(R.string.app_disclaimer_text))))
                            .pushChangeHandler(HorizontalChangeHandler())
                            .popChangeHandler(HorizontalChangeHandler()))
                }

        view.btnForgotUsername.clicks()
                .bindToLifecycle(this)
                .subscribe {
                    // Username and password recovery share one controller, chosen by the Type
                    // given to the view model.
                    router.pushController(RouterTransaction.with(ForgotCredentialController(ForgotCredentialViewModel.create(ForgotCredentialViewModel.Type.USERNAME)))
                            .pushChangeHandler(HorizontalChangeHandler())
                            .popChangeHandler(HorizontalChangeHandler()))
                }

        view.btnForgotPassword.clicks()
                .bindToLifecycle(this)
                .subscribe {
                    router.pushController(RouterTransaction.with(ForgotCredentialController(ForgotCredentialViewModel.create(ForgotCredentialViewModel.Type.PASSWORD)))
                            .pushChangeHandler(HorizontalChangeHandler())
                            .popChangeHandler(HorizontalChangeHandler()))
                }

        // Connects the button to loginCommand. The dialog, error and navigation reactions come
        // from the constructor subscriptions.
        view.btnLogin.setRxCommand(this, viewModel.loginCommand)
        view.txtVersionName.text = "Version - 2.1.2 (126)"

        // appbar may be null, so it is hidden only when present, matching usesAppbar being false.
        appbar?.hide()
    }

    /**
     * Only on entry is the activity locked to portrait and set to pan for the keyboard. The login
     * success handler reverses both settings.
     */
    override fun onChangeStarted(changeHandler: ControllerChangeHandler, changeType: ControllerChangeType) {
        if (changeType.isEnter) {
            activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        }
        super.onChangeStarted(changeHandler, changeType)
    }
}
