/*
 * While its view is bound, watches the view model's update stream and, for an update marked
 * forced, shows an update dialog whose button opens a store page. Subscriptions are collected in a
 * composite that is unsubscribed when the lifecycle ends. The dialog guard sits in the companion
 * object, so every instance shares it, and it is only ever set to true.
 */
package com.elrilix.whitelabel.controller.update

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.base.BaseController
import com.elrilix.whitelabel.extensions.addToComposite
import com.elrilix.whitelabel.extensions.showUpdateDialog
import com.elrilix.whitelabel.extensions.toAndroidBundle
import com.elrilix.whitelabel.util.bindToLifecycle
import com.elrilix.whitelabel.viewmodel.update.CheckUpdatesViewModel
import rx.lang.kotlin.PublishSubject
import rx.lang.kotlin.onError
import rx.subscriptions.CompositeSubscription

abstract class CheckUpdatesController<VM : CheckUpdatesViewModel> : BaseController<VM> {

  constructor(bundle: Bundle) : this(null, bundle)

  constructor(viewModel: VM) : this(viewModel, viewModel.bundle.toAndroidBundle())

  constructor(viewModel: VM?, bundle: Bundle) : super(viewModel, bundle) {}

  override fun onBindView(view: View) {
    super.onBindView(view)
    val cancelEvents = PublishSubject<Unit>().asObservable()
    val subscription = CompositeSubscription()
    // Unsubscribes everything collected in the composite once the lifecycle ends
    PublishSubject<Unit>().bindToLifecycle(this).subscribe({}, {}, { subscription.unsubscribe() })

    val updateSubj = viewModel.updates
    // Events stop when cancelEvents emits or the lifecycle ends. Errors only print a stack trace,
    // and updates without forceUpdate are ignored.
    updateSubj.asObservable().takeUntil(cancelEvents).bindToLifecycle(this)
            .onError { it.printStackTrace() }
            .subscribe { update ->
              if (update.forceUpdate) {
                showUpdateAvailableDialog(update.title, update.message)
              }
            }
            .addToComposite(subscription)
  }

  private fun showUpdateAvailableDialog(title: String?, message: String?) {
    // The flag is set before the dialog is shown, so later forced updates on any instance skip it.
    if (!showUpdateDialog) {
      showUpdateDialog = true
      this.showUpdateDialog(
              title = title ?: activity?.getString(R.string.attention) ?: "",
              message = message ?: activity?.getString(R.string.update_app_request) ?: "",
              positiveButtonText = R.string.update_now,
              positiveOnClick = { openGooglePlayPage() }
      )
    }
  }

  private fun openGooglePlayPage() {
    val packageName = "com.elrilix.woodframing"
    // If no app handles the market: URI, startActivity throws ActivityNotFoundException and the
    // https page is opened instead.
    try {
      openUrl("market://details?id=$packageName")
    } catch (e: ActivityNotFoundException) {
      openUrl("https://play.google.com/store/apps/details?id=$packageName")
    }
  }

  private fun openUrl(url: String) {
    val uri = Uri.parse(url)
    startActivity(Intent(Intent.ACTION_VIEW, uri))
  }

  companion object {

    private var showUpdateDialog = false
  }
}
