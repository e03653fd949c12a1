package com.elrilix.whitelabel.controller.form

import android.view.View
import android.widget.Button
import butterknife.bindView
import com.elrilix.whitelabel.controller.FormController
import com.elrilix.whitelabel.extensions.showNotSynchedEmailDialog
import com.elrilix.whitelabel.viewmodel.form.BottomButtonsFormFieldViewModel
import com.elrilix.woodframing.R

/**
 * Footer row holding the Finished and Email buttons of a form.
 */
class BottomButtonsViewHolder(view: View, var mainController: FormController) : FormViewHolder<BottomButtonsFormFieldViewModel>(view) {

  val btnEmail by bindView<Button>(R.id.btnEmail)
  val btnFinished by bindView<Button>(R.id.btnFinished)

  override fun bind(viewModel: BottomButtonsFormFieldViewModel) {
    btnFinished.setOnClickListener {
      mainController.viewModel.analytics.eventTapMobileFormFinished(mainController.viewModel.form.id.toString())
      // true is passed through to closeControllerWithFieldsChecking on finish.
      mainController.closeControllerWithFieldsChecking(true)
    }

    btnEmail.setOnClickListener {
      mainController.viewModel.analytics.eventTapMobileFormSendEmail(mainController.viewModel.form.id.toString())

      // Email is sent at once only when the report is synced and the status check returns -1 or
      // less; otherwise the user must confirm through the not-synced dialog first.
      if (mainController.viewModel.reportSynchStatus.value
        && mainController.viewModel.getCurrentReportStatusBeforeEmailing() <= -1)
        mainController.viewModel.sendEmail()
      else mainController.showNotSynchedEmailDialog {
        mainController.viewModel.sendEmail()
      }
    }
  }
}
