/*
 * Shows saved reports as searchable rows, each giving its date, its title (the form name when the
 * title is missing), a sync indicator, an attachment icon and a copy button, and opens a tapped
 * row in a FormController pushed onto the router. Tapping copy logs an analytics event and asks
 * for confirmation; confirming launches a main-thread coroutine that shows a blocking progress
 * dialog, clones the report through the view model, dismisses the dialog and opens the copy. The
 * shared progressDialog field lets a repeat request skip creating a second dialog, and onDestroy
 * cancels any clone still in flight.
 */
package com.elrilix.whitelabel.controller

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import butterknife.bindView
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.extensions.getColor
import com.elrilix.whitelabel.extensions.setVisible
import com.elrilix.whitelabel.extensions.showCustomDialogWithAutoDismissing
import com.elrilix.whitelabel.model.DateOnlyDate
import com.elrilix.whitelabel.viewmodel.FormViewModel
import com.elrilix.whitelabel.viewmodel.ReportFormPair
import com.elrilix.whitelabel.viewmodel.ReportListViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class ReportListController : SearchableListController<ReportFormPair, ReportListViewModel> {

    /**
     * The view-model constructor is used when navigating here; the Bundle constructor is the form
     * Conductor uses when it restores the controller.
     */
    constructor(viewModel: ReportListViewModel) : super(viewModel)

    constructor(bundle: Bundle) : super(bundle)

    /**
     * Main.immediate keeps the dialog and router calls in cloneReportAndOpen on the UI thread, and
     * cancelChildren in onDestroy stops pending work while the scope stays usable.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main.immediate)
    var progressDialog: Dialog? = null

    override fun viewHolder(parent: ViewGroup): ReportViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.row_searchable_form_list_with_detail, parent, false)
        return ReportViewHolder(view)
    }

    override fun bindViewHolder(viewHolder: ViewHolder, data: ReportFormPair) {
        super.bindViewHolder(viewHolder, data)
        // Smart cast that only holds because viewHolder() below always creates a ReportViewHolder;
        // any other holder type would throw ClassCastException here.
        viewHolder as ReportViewHolder
        viewHolder.tvDate.text = DateOnlyDate.format(data.createdAt.time)
        viewHolder.tvReportTitle.text = if (data.reportTitle.isNullOrEmpty()) data.form.name else data.reportTitle
        viewHolder.itemView.setOnClickListener { openReport(data) }
        viewHolder.ivCopy.setOnClickListener {
            // The event is logged on every tap, before the user confirms or cancels.
            viewModel.analytics.eventTapMobileFormCopy(data.form.id.toString(), data.report.id.toString())
            showCustomDialogWithAutoDismissing(
                "",
                "Do you wish to copy this mobile report?",
                "OK",
                { cloneReportAndOpen(data) },
                "Cancel",
                {}
            )
        }
        val textView = viewHolder.textView
        // The progress indicator stays visible for as long as the row is not synchronized.
        viewHolder.progressView.setVisible(!data.synchronized)

        // Rows are recycled, so both branches must set the compound drawable; otherwise a row
        // without files could keep a paperclip from an earlier item.
        if (data.hasFiles) {
            viewHolder.textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_paperclip, 0, 0, 0)
            viewHolder.textView.compoundDrawablePadding = 16
        } else {
            viewHolder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }

        // Both branches set every colour and the copy icon for the same recycling reason;
        // incomplete reports take the required-title tint throughout.
        if (data.notCompleted) {
            val tint = textView.getColor(R.color.requiredTitleColor)
            textView.setTextColor(tint)
            viewHolder.tvReportTitle.setTextColor(tint)
            viewHolder.tvDate.setTextColor(tint)
            viewHolder.ivCopy.setImageDrawable(
                ContextCompat.getDrawable(
                    textView.context,
                    R.drawable.ic_content_copy_required
                )
            )
        } else {
            textView.setTextColor(textView.getColor(R.color.mdtp_light_gray))
            viewHolder.tvReportTitle.setTextColor(textView.getColor(R.color.mdtp_done_text_color_dark_disabled))
            viewHolder.tvDate.setTextColor(textView.getColor(R.color.colorIconDefault))
            viewHolder.ivCopy.setImageDrawable(
                ContextCompat.getDrawable(
                    textView.context,
                    R.drawable.ic_content_copy
                )
            )
        }
    }

    /**
     * Pushes a FormController built from the pair's form, report and external report ids, sliding
     * horizontally in both directions.
     */
    private fun openReport(data: ReportFormPair) {
        router.pushController(
            RouterTransaction.with(
                FormController(
                    FormViewModel.create(
                        data.formId,
                        data.reportId,
                        data.externalReportId
                    )
                )
            )
                .pushChangeHandler(HorizontalChangeHandler())
                .popChangeHandler(HorizontalChangeHandler())
        )
    }

    class ReportViewHolder(view: View) : ViewHolder(view) {
        val tvReportTitle: TextView by bindView(R.id.tvReportTitle)

        val tvDate: TextView by bindView(R.id.tvDate)

        val ivCopy: ImageView by bindView(R.id.ivCopy)

        val progressView: View by bindView(com.elrilix.woodframing.R.id.progress)

        val ivFileAttachment: ImageView by bindView(R.id.ivFileAttachment)
    }

    fun cloneReportAndOpen(data: ReportFormPair) {
        // The dialog is shown before the clone call and hidden once it returns, and only then is
        // the returned copy opened.
        scope.launch {
            showProgressDialog()
            val report = viewModel.cloneReport(data)
            hideProgressDialog()
            openReport(report)
        }
    }

    private fun showProgressDialog() {
        // Skips creating a dialog when one is already showing, so a second confirmation does not
        // stack a second dialog.
        if (progressDialog?.isShowing == true) {
            return
        }
        val progressView = LayoutInflater.from(activity).inflate(R.layout.animated_dialog, null)

        progressDialog = AlertDialog.Builder(activity)
            .setView(progressView)
            .setTitle("Copying Report...")
            .setCancelable(false)
            .show()
    }

    private fun hideProgressDialog() {
        progressDialog?.dismiss()
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.coroutineContext.cancelChildren()
    }
}
