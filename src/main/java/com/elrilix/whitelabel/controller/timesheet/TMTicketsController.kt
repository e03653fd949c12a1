/*
 * Drives a time-and-material ticket form: project header fields chosen from two searchable
 * dropdowns, a date, client PO and description, three lists of hours or material lines with
 * running totals, a markup, terms and a drawn signature. onBindView wires every widget once. User
 * input is pushed into the view model's observable fields, and the view model's observables are
 * subscribed to redraw text, lists and totals. Picking a project in either dropdown sets
 * viewModel.project, and that subscription fills the header and collapses both choosers. Saving
 * writes the signature bitmap to a file and passes its path to saveTM; a true value on the saved
 * stream then replaces this screen with the done screen.
 */
package com.elrilix.whitelabel.controller.timesheet

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import butterknife.bindView

import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.MediaPickingController
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.getColor
import com.elrilix.whitelabel.extensions.hideKeyboardWithAppWindowToken
import com.elrilix.whitelabel.extensions.showAttentionDialogWithoutCancel
import com.elrilix.whitelabel.extensions.showCancelDialog
import com.elrilix.whitelabel.extensions.showCustomAddHoursOrMaterialDialog
import com.elrilix.whitelabel.extensions.showCustomAddMarkupDialog
import com.elrilix.whitelabel.extensions.showKeyboard
import com.elrilix.whitelabel.model.DateOnlyDate
import com.elrilix.whitelabel.model.Project
import com.elrilix.whitelabel.util.RxRecyclerViewAdapter
import com.elrilix.whitelabel.util.RxViewHolder
import com.elrilix.whitelabel.util.animateDropDown
import com.elrilix.whitelabel.util.animateDropDownArrow
import com.elrilix.whitelabel.util.bindToLifecycle
import com.elrilix.whitelabel.viewmodel.TMTicketsDoneViewModel
import com.elrilix.whitelabel.viewmodel.TMTicketsViewModel
import com.github.gcacace.signaturepad.views.SignaturePad
import com.jakewharton.rxbinding.internal.VoidToUnit
import com.jakewharton.rxbinding.view.RxView
import com.jakewharton.rxbinding.view.clicks
import com.jakewharton.rxbinding.widget.textChanges
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.text.DecimalFormat
import java.util.Calendar

import kotlinx.android.synthetic.main.controller_tm_tickets.view.*

import rx.Observable

/**
 * Screen controller typed on TMTicketsViewModel; all state it shows lives in that view model, so
 * the views can be rebuilt by running onBindView again.
 */
class TMTicketsController : MediaPickingController<TMTicketsViewModel> {
    /**
     * Conductor recreates controllers through their Bundle constructor, so this one must stay even
     * though new screens are built with the view model constructor below.
     */
    constructor(bundle: Bundle) : super(bundle)

    constructor(viewModel: TMTicketsViewModel) : super(viewModel)

    override val layoutResId: Int = R.layout.controller_tm_tickets

    private val formatForNumbers = DecimalFormat("0.00")
    private val formatForNumbers2 = DecimalFormat("0.##")

    override val menuResId: Int = R.menu.support_home
    /**
     * Wires the whole form in one pass. The section headers are bound first, then each field's
     * two-way link with the view model, then the lists and totals, the signature and the buttons.
     * It ends with a network check that may leave the screen at once.
     */
    override fun onBindView(view: View) {
        onBindMainItems(view)

        // Single place where a chosen project reaches the header. Both dropdown row clicks set
        // viewModel.project, and this fills the four fields and closes both chooser menus. A null
        // project empties the fields instead.
        viewModel.project.asObservable()
            .bindToLifecycle(this)
            .onBackpressureDrop()
            .subscribe {
                if (it != null) {
                    view.projectIdChooserEditText.setText(it.number)
                    view.projectNameChooserEditText.setText(it.name)
                    // Null parts become empty strings but the separating spaces stay. With address
                    // "12 Main", city null and the rest set, the text has two spaces between "12
                    // Main" and the state.
                    view.projectAddressEditEd.setText("${it.address ?: ""} ${it.city ?: ""} ${it.state ?: ""} ${it.zipCode ?: ""}")
                    view.customerEt.setText(it.clientName)
                    hideProjectIdChooseMenu(view)
                    hideProjectNameChooseMenu(view)
                }
                else {
                    view.projectIdChooserEditText.text?.clear()
                    view.projectNameChooserEditText.text?.clear()
                    view.projectAddressEditEd.text?.clear()
                    view.customerEt.text?.clear()
                }
            }

        // The label string carries a format placeholder that receives the project config display
        // name; the name and address labels below use the same pattern.
        view.projectIdTv.text = resources!!.getString(R.string.project_id_value).format(viewModel.projectConfigDisplayName)

        RxView.clicks(view.projectIdTv)
            .map(VoidToUnit)
            .bindToLifecycle(this)
            .subscribe {
                // The edit icon doubles as the open or closed state. hideProjectIdChooseMenu puts
                // ic_edit on the right and shoProjectIdChooseMenu removes every drawable. So a
                // drawable present means the chooser is closed and this click opens it, and none
                // present means it is open and this click closes it. Opening one chooser first
                // closes the other, so at most one is open.
                if (view.projectIdTv.compoundDrawables.any { drawable -> drawable != null }) {
                    hideProjectNameChooseMenu(view)
                    shoProjectIdChooseMenu(view)
                }
                else
                    hideProjectIdChooseMenu(view)
            }

        onBindProjectIdChooserView(view)


        view.projectNameTv.text = resources!!.getString(R.string.project_name_value).format(viewModel.projectConfigDisplayName)
        RxView.clicks(view.projectNameTv)
            .map(VoidToUnit)
            .bindToLifecycle(this)
            .subscribe {
                // Same drawable-based toggle as the project id header, with the roles of the two
                // choosers swapped.
                if (view.projectNameTv.compoundDrawables.any { drawable -> drawable != null }) {
                    hideProjectIdChooseMenu(view)
                    showProjectNameChooseMenu(view)
                }
                else
                    hideProjectNameChooseMenu(view)
            }

        onBindProjectNameChooserView(view)

        view.projectAddressTv.text = resources!!.getString(R.string.project_address_value).format(viewModel.projectConfigDisplayName)

        // The one Calendar instance is shared by the initial value and the picker below. The form
        // starts on today, and the view model's projectInfoDate holds today before the user
        // touches the picker.
        val currentDate = Calendar.getInstance()
        view.dateEt.setText(DateOnlyDate.formatDateWithDay(currentDate.timeInMillis))
        viewModel.projectInfoDate.value = currentDate.time

        view.dateTv.clicks()
            .bindToLifecycle(this)
            .subscribe {
                // dateToShow is the same object as currentDate, not a copy. Each picked date is
                // written into it, so the next time the picker opens it starts on the last chosen
                // day, not on today.
                val dateToShow = currentDate
                val dpd = DatePickerDialog.newInstance(DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                    dateToShow.set(Calendar.YEAR, year)
                    // The picker's monthOfYear is zero-based like Calendar.MONTH, so it is stored
                    // unchanged.
                    dateToShow.set(Calendar.MONTH, monthOfYear)
                    dateToShow.set(Calendar.DAY_OF_MONTH, dayOfMonth)

                    viewModel.projectInfoDate.value = dateToShow.time

                    view.dateEt.setText(DateOnlyDate.formatDateWithDay(dateToShow.timeInMillis))
                },
                    dateToShow.get(Calendar.YEAR), dateToShow.get(Calendar.MONTH), dateToShow.get(Calendar.DAY_OF_MONTH))

                // The picker is a support-library dialog fragment, so it needs the hosting
                // AppCompatActivity's fragment manager. This cast assumes the host is one.
                dpd.show((activity!! as AppCompatActivity).supportFragmentManager, "date")
            }

        view.clientPOTv.clicks()
            .bindToLifecycle(this)
            .subscribe {
                // The label acts as an edit toggle for the PO field. Each tap flips isEnabled, and
                // the new state decides whether the keyboard and focus are given or taken away.
                view.clientPOEt.isEnabled = !view.clientPOEt.isEnabled

                if (view.clientPOEt.isEnabled) {
                    showKeyboard(view.clientPOEt)
                    view.clientPOEt.requestFocus()
                } else {
                    hideKeyboardWithAppWindowToken(view.clientPOEt)
                    view.clientPOEt.clearFocus()
                }
            }

        // Every keystroke is sent as a String to viewModel.clientPO. Events that arrive faster
        // than they are consumed are dropped by onBackpressureDrop rather than buffered.
        view.clientPOEt.textChanges()
            .map { it.toString() }
            .bindToLifecycle(this)
            .onBackpressureDrop()
            .bindTo(viewModel.clientPO)

        view.descriptionEt.textChanges()
            .map { it.toString() }
            .bindToLifecycle(this)
            .onBackpressureDrop()
            .bindTo(viewModel.description)

        //description
        view.yesCb.clicks()
            .bindToLifecycle(this)
            .subscribe {
                // The two checkboxes behave as a radio pair. Either click forces one checked and
                // the other unchecked. isWorkCompleted then copies yesCb, so it is true only after
                // Yes was last tapped.
                hideKeyboardWithAppWindowToken(view.descriptionEt)
                view.yesCb.isChecked = true
                view.noCb.isChecked = false
                viewModel.isWorkCompleted.value = view.yesCb.isChecked
            }

        view.noCb.clicks()
            .bindToLifecycle(this)
            .subscribe {
                // Mirror of the Yes handler. Reading yesCb after the update stores false.
                hideKeyboardWithAppWindowToken(view.descriptionEt)
                view.yesCb.isChecked = false
                view.noCb.isChecked = true
                viewModel.isWorkCompleted.value = view.yesCb.isChecked
            }

        //regular hours
        val regularHoursAdapter = RxRecyclerViewAdapter(viewModel.regularHoursList.asObservable(),
            bindToLifecycle(),
            { parent: ViewGroup ->
                HoursViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_tm_hours, parent, false))
            })

        // The regular hours list is fed by viewModel.regularHoursList. Replacing that list's value
        // redraws the rows here and recomputes the section total in the subscription below.
        view.regularHoursRecyclerView.setHasFixedSize(true)
        view.regularHoursRecyclerView.layoutManager = LinearLayoutManager(activity)
        view.regularHoursRecyclerView.adapter = regularHoursAdapter

        regularHoursAdapter.viewBindingSubject.asObservable()
            .bindToLifecycle(this)
            .subscribe {
                // Rows alternate background by position: 0, 2, 4 get the primary color and 1, 3, 5
                // the secondary. The project dropdowns and the other lists use the same rule.
                val color = if (it.position % 2 == 0) R.color.primaryListBackground else R.color.secondaryListBackground
                it.viewHolder.itemView.setBackgroundColor(getColor(color))
                it.viewHolder.nameValue.text = it.data.labor
                it.viewHolder.numberValue.text = formatForNumbers2.format(it.data.number)
                // Hours may be null, shown as an empty cell. In that case the total cell below is
                // not written.
                it.viewHolder.hoursValue.text = it.data.hours?.let { h -> formatForNumbers2.format(h) } ?: ""
                it.viewHolder.rateValue.text = "$" + formatForNumbers.format(it.data.rate)
                if (it.data.hours != null)
                    // Row total is number × hours × rate. For example, 2 workers at 8 hours and a
                    // rate of 45 gives 2 × (8 × 45) = 720, shown as "$720.00".
                    it.viewHolder.totalValue.text =
                        "$" + formatForNumbers.format(it.data.number * (it.data.hours!! * it.data.rate))
            }

        viewModel.regularHoursList.asObservable()
            .bindToLifecycle(this)
            .subscribe {
                // Sums the same per-row formula over the list and skips rows whose hours are null.
                // Rows (2, 8, 45) and (1, null, 30) give 720. The result is stored in
                // totalRegularHours as well as shown, and an empty list gives "$0.00".
                var value = 0F

                it.forEach {
                    if (it.hours != null)
                        value += it.number * (it.hours!! * it.rate)
                }

                viewModel.totalRegularHours.value = value
                view.regularHoursValueTv.text = "$" + formatForNumbers.format(value)
            }

        view.addRegularHours.clicks()
            .bindToLifecycle(this)
            .subscribe {
                // A confirmed dialog appends its entry by assigning a new list (old value plus the
                // entry). Setting the value is what triggers both the adapter and the total
                // subscription. The false flag is what separates the hours dialogs from the
                // material one below, which passes true.
                showCustomAddHoursOrMaterialDialog(this,
                    { viewModel.regularHoursList.value = viewModel.regularHoursList.value + it }, {},
                    resources!!.getString(R.string.regular_hours), false)
            }


        //overtime hours
        val overTimeHoursAdapter = RxRecyclerViewAdapter(viewModel.overtimeHoursList.asObservable(),
            bindToLifecycle(),
            { parent: ViewGroup ->
                HoursViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_tm_hours, parent, false))
            })

        // Overtime section: the same adapter, row binding, totals and add dialog as regular hours,
        // bound to the overtime list and totalOvertimeHours.
        view.overtimeHoursRecyclerView.setHasFixedSize(true)
        view.overtimeHoursRecyclerView.layoutManager = LinearLayoutManager(activity)
        view.overtimeHoursRecyclerView.adapter = overTimeHoursAdapter

        overTimeHoursAdapter.viewBindingSubject.asObservable()
            .bindToLifecycle(this)
            .subscribe {
                val color = if (it.position % 2 == 0) R.color.primaryListBackground else R.color.secondaryListBackground
                it.viewHolder.itemView.setBackgroundColor(getColor(color))
                it.viewHolder.nameValue.text = it.data.labor
                it.viewHolder.numberValue.text = formatForNumbers2.format(it.data.number)
                it.viewHolder.hoursValue.text = it.data.hours?.let { h -> formatForNumbers2.format(h) } ?: ""
                it.viewHolder.rateValue.text = "$" + formatForNumbers.format(it.data.rate)
                // Same rule as regular hours: a row with null hours leaves its total cell
                // unwritten and is skipped in the sum below.
                if (it.data.hours != null)
                    it.viewHolder.totalValue.text =
                        "$" + formatForNumbers.format(it.data.number * (it.data.hours!! * it.data.rate))
            }

        viewModel.overtimeHoursList.asObservable()
            .bindToLifecycle(this)
            .subscribe {
                var value = 0F

                it.forEach {
                    if (it.hours != null)
                        value += it.number * (it.hours!! * it.rate)
                }

                // Stored separately from the regular total so the view model can keep its own
                // figures per section.
                viewModel.totalOvertimeHours.value = value
                view.overtimeHoursValueTv.text = "$" + formatForNumbers.format(value)
            }

        view.addOvertimeHours.clicks()
            .bindToLifecycle(this)
            .subscribe {
                showCustomAddHoursOrMaterialDialog(this,
                    { viewModel.overtimeHoursList.value = viewModel.overtimeHoursList.value + it }, {},
                    resources!!.getString(R.string.overtime_hours), false)
            }

        //material
        val materialAdapter = RxRecyclerViewAdapter(viewModel.materialList.asObservable(),
            bindToLifecycle(),
            { parent: ViewGroup ->
                MaterialViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_tm_material, parent, false))
            })

        // Material lines have no hours. Their row total and section sum use number × rate only,
        // e.g. 3 units at 12.5 gives "$37.50".
        view.materialRecyclerView.setHasFixedSize(true)
        view.materialRecyclerView.layoutManager = LinearLayoutManager(activity)
        view.materialRecyclerView.adapter = materialAdapter

        materialAdapter.viewBindingSubject.asObservable()
            .bindToLifecycle(this)
            .subscribe {
                val color = if (it.position % 2 == 0) R.color.primaryListBackground else R.color.secondaryListBackground
                it.viewHolder.itemView.setBackgroundColor(getColor(color))
                it.viewHolder.nameValue.text = it.data.labor
                it.viewHolder.numberValue.text = formatForNumbers2.format(it.data.number)
                it.viewHolder.rateValue.text = "$" + formatForNumbers.format(it.data.rate)
                it.viewHolder.totalValue.text = "$" + formatForNumbers.format(it.data.number * it.data.rate)
            }

        viewModel.materialList.asObservable()
            .bindToLifecycle(this)
            .subscribe {
                var value = 0F

                it.forEach {
                    // Every material row counts; there is no null check here because the formula
                    // has no hours term.
                    value += it.number * it.rate
                }

                viewModel.totalMaterial.value = value
                view.materialValueTv.text = "$" + formatForNumbers.format(value)
            }


        view.addMaterial.clicks()
            .bindToLifecycle(this)
            .subscribe {
                // The true flag is passed only for this material dialog. The appended entry
                // reaches the list the same way as the hours entries.
                showCustomAddHoursOrMaterialDialog(this,
                    { viewModel.materialList.value = viewModel.materialList.value + it }, {},
                    resources!!.getString(R.string.material_equipment_subcontractor), true)
            }

        //general total
        viewModel.total.asObservable().bindToLifecycle(this).subscribe {
            // The general total, markup amount and grand total come from view model streams. This
            // controller only formats and shows them, so it never adds the section totals itself.
            view.generalTotalValue.text = "$" + formatForNumbers.format(it)
        }

        //markup
        viewModel.markup.asObservable().bindToLifecycle(this).subscribe {
            // Shows the raw markup value followed by a percent sign, e.g. 10 gives "10%".
            view.markupInput.text = "$it%"
        }

        view.markupInput.clicks()
            .bindToLifecycle(this)
            .subscribe {
                // The dialog opens on the current markup as a Float and writes the confirmed value
                // back to viewModel.markup. That in turn redraws the markup label above.
                showCustomAddMarkupDialog({ viewModel.markup.value = it }, viewModel.markup.value.toFloat())
            }

        viewModel.markupValue.asObservable().bindToLifecycle(this).subscribe {
            view.markupValue.text = "$" + formatForNumbers.format(it)
        }

        //grand total
        viewModel.grandTotal.asObservable().bindToLifecycle(this).subscribe {
            view.grandTotalValue.text = "$" + formatForNumbers.format(it)
        }

        //prepared by
        view.preparedByValue.text = "${viewModel.currentUser?.firstName} ${viewModel.currentUser?.lastName}"

        viewModel.termsList.asObservable().bindToLifecycle(this).subscribe {
            // Builds a bullet list with one term per line, each followed by a space and newline.
            // ["A", "B"] becomes "•  A \n•  B \n", and an empty list leaves the text empty.
            var value = ""
            it.forEach {
                value += "•  $it \n"
            }

            view.preparedByDesc.text = value
        }


        // signed tracks whether a finished stroke exists. Starting a stroke resets it to false
        // until onSigned fires. The hint and the remove button swap visibility to match.
        view.signaturePad.setOnSignedListener(object : SignaturePad.OnSignedListener {
            override fun onStartSigning() {
                viewModel.signed.value = false
                view.signatureHint.visibility = View.GONE
                view.signatureRemove.visibility = View.VISIBLE
            }

            override fun onClear() {
                viewModel.signed.value = false
                view.signatureRemove.visibility = View.GONE
            }

            override fun onSigned() {
                viewModel.signed.value = true
            }
        })

        // Manual clear: wipes the pad, brings the hint back and marks the form unsigned.
        view.signatureRemove.setOnClickListener { _ ->
            view.signaturePad.clear()
            view.signatureHint.visibility = View.VISIBLE
            viewModel.signed.value = false
        }

        // The printed name typed under the signature goes to viewModel.signedName on each change.
        view.nameEt.textChanges()
            .map { it.toString() }
            .bindToLifecycle(this)
            .onBackpressureDrop()
            .bindTo(viewModel.signedName)

        //buttons
        viewModel.enableToSave.asObservable()
            .bindToLifecycle(this)
            .subscribe {
                // The save button is enabled and colored from enableToSave alone. The rules for
                // when saving is allowed belong to the view model.
                view.save.isEnabled = it
                if (it)
                    view.save.setBackgroundResource(R.color.colorAccent)
                else
                    view.save.setBackgroundResource(R.color.timesheet_border)
            }

        view.cancel.setOnClickListener {
            activity?.let { currentActivity ->
                currentActivity.showCancelDialog(resources!!.getString(R.string.cancel_question)) {
                    router.handleBack()
                }
            }
        }
        view.save.setOnClickListener {
            // Saving needs a connection. Without one, a dialog is shown and nothing is written. If
            // createFileUri returns null, the tap also does nothing.
            if (viewModel.hasInternetConnection()) {
                if (createFileUri() != null) {
                    // the drawn signature is written to the camera file before saving
                    val file = File(cameraFileFilename)
                    try {
                        val stream: OutputStream = FileOutputStream(file)
                        // The pad's bitmap is compressed as JPEG at quality 70 into the file.
                        view.signaturePad.signatureBitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream)
                        stream.flush()
                        stream.close()
                    } catch (e: IOException) {
                        // Any write failure returns from the click handler without calling saveTM,
                        // so no ticket is sent without its signature file.
                        return@setOnClickListener
                    } catch (e: RuntimeException) {
                        return@setOnClickListener
                    }
                    // The absolute path of that file goes to saveTM only once the bitmap is written.
                    viewModel.saveTM(file.absolutePath)
                }
            } else {
                showAttentionDialogWithoutCancel(this, R.string.network_error_save_daily_reports) {}
            }
        }

        viewModel.saved.asObservable()
            .bindToLifecycle(this)
            .subscribe {
                if (it) {
                    // Only a true value acts. The done screen is built from the current ticket
                    // number. replaceTopController swaps this form out, so going back from the
                    // done screen does not return to the filled form.
                    val dailyReportController = TMTicketsDoneController(TMTicketsDoneViewModel.create(viewModel.tmTicketNumber.value))
                    router.replaceTopController(
                        RouterTransaction.with(dailyReportController)
                            .pushChangeHandler(HorizontalChangeHandler())
                            .popChangeHandler(HorizontalChangeHandler())
                    )
                }
            }

        // Checked once on each bind. Without a connection the user is told and sent back as soon
        // as the dialog is dismissed.
        if (!viewModel.hasInternetConnection())
            showAttentionDialogWithoutCancel(this, R.string.network_error_daily_reports) {
                router.handleBack()
            }
    }

    /**
     * Sets up the four collapsible section headers. Each tap flips the section's visibility and
     * swaps the right-hand arrow: down when collapsed, up when expanded.
     */
    private fun onBindMainItems(view: View) {
        view.projectInfoTextView.text = resources!!.getString(R.string.project_info).format(viewModel.projectConfigDisplayName)

        view.projectInfo.clicks()
            .bindToLifecycle(this)
            .subscribe {
                // The project id row's visibility stands for the whole project-info block.
                // Collapsing also hides both dropdown lists and resets both chooser menus.
                // Expanding only restores the six rows and leaves the dropdowns closed.
                if (view.projectId.visibility == View.VISIBLE) {
                    view.projectId.visibility = View.GONE
                    view.projectName.visibility = View.GONE
                    view.projectAddress.visibility = View.GONE
                    view.date.visibility = View.GONE
                    view.customer.visibility = View.GONE
                    view.clientPO.visibility = View.GONE
                    view.projectIdRecyclerView.visibility = View.GONE
                    view.projectNameRecyclerView.visibility = View.GONE

                    view.projectInfoTextView.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_keyboard_arrow_down,0)

                    hideProjectIdChooseMenu(view)
                    hideProjectNameChooseMenu(view)
                }
                else {
                    view.projectId.visibility = View.VISIBLE
                    view.projectName.visibility = View.VISIBLE
                    view.projectAddress.visibility = View.VISIBLE
                    view.date.visibility = View.VISIBLE
                    view.customer.visibility = View.VISIBLE
                    view.clientPO.visibility = View.VISIBLE

                    view.projectInfoTextView.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_keyboard_arrow_up,0)
                }
            }

        view.description.clicks()
            .bindToLifecycle(this)
            .subscribe {
                // The keyboard is hidden before the description section toggles, so it does not
                // stay up over a collapsed field.
                hideKeyboardWithAppWindowToken(view.descriptionEt)

                if (view.descriptionContent.visibility == View.VISIBLE) {
                    view.descriptionContent.visibility = View.GONE

                    view.descriptionTextView.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_keyboard_arrow_down,0)
                }
                else {
                    view.descriptionContent.visibility = View.VISIBLE

                    view.descriptionTextView.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_keyboard_arrow_up,0)
                }
            }

        view.timeAndMaterial.clicks()
            .bindToLifecycle(this)
            .subscribe {
                if (view.timeAndMaterialContent.visibility == View.VISIBLE) {
                    view.timeAndMaterialContent.visibility = View.GONE

                    view.timeAndMaterialView.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_keyboard_arrow_down,0)
                }
                else {
                    view.timeAndMaterialContent.visibility = View.VISIBLE

                    view.timeAndMaterialView.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_keyboard_arrow_up,0)
                }
            }

        view.authorization.clicks()
            .bindToLifecycle(this)
            .subscribe {
                if (view.authorizationContent.visibility == View.VISIBLE) {
                    view.authorizationContent.visibility = View.GONE

                    view.authorizationTextView.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_keyboard_arrow_down,0)
                }
                else {
                    view.authorizationContent.visibility = View.VISIBLE

                    view.authorizationTextView.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_keyboard_arrow_up,0)
                }
            }
    }

    /**
     * Adds nothing to RxRecyclerViewAdapter; it only fixes the type arguments to project rows
     * shown with ItemViewHolder, so both project dropdowns can share one type.
     */
    inner class ProjectRxDiffRecyclerViewAdapter(
        data: Observable<List<Project>>,
        lifecycleTransformer: Observable.Transformer<List<Project>, List<Project>>,
        viewHolderFactory: (ViewGroup) -> ItemViewHolder
    ) : RxRecyclerViewAdapter<ItemViewHolder, Project>(data, lifecycleTransformer, viewHolderFactory)

    /**
     * Dropdown row holding one text view, value_tv, bound lazily through bindView.
     */
    class ItemViewHolder(view: View) : RxViewHolder(view) {
        val name: TextView by bindView(R.id.value_tv)
    }

    /**
     * Kept so the recycler can be given the adapter built in onBindProjectIdChooserView. It is
     * null until that method runs and is replaced on each bind.
     */
    private var projectIdAdapter: ProjectRxDiffRecyclerViewAdapter? = null

    /**
     * Wires the project id chooser. Text typed in the field is sent to projectSearchId. The list
     * shown comes from projectIdList, and a row tap sets the chosen project.
     */
    private fun onBindProjectIdChooserView(view: View) {
        view.projectIdChooserEditText.textChanges()
            .map { it.toString() }
            .bindToLifecycle(this)
            .onBackpressureDrop()
            .bindTo(viewModel.projectSearchId)

        view.projectIdChooserDropdownArrow.clicks()
            .bindToLifecycle(this)
            .subscribe {
                // The list's current visibility is passed as the state for both animations, so the
                // same tap opens a closed list or closes an open one. The keyboard is hidden only
                // when the list was visible.
                val isVisible = view.projectIdRecyclerView.visibility == View.VISIBLE

                animateDropDown(view.projectIdRecyclerView, isVisible)
                animateDropDownArrow(view.projectIdChooserDropdownArrow, isVisible)

                if (isVisible)
                    hideKeyboardWithAppWindowToken(view.projectIdChooserEditText)
            }

        val adapter = ProjectRxDiffRecyclerViewAdapter(viewModel.projectIdList.asObservable(),
            bindToLifecycle(),
            ::getItemViewHolder)
        projectIdAdapter = adapter

        adapter.viewBindingSubject.asObservable().bindToLifecycle(this)
            .onBackpressureDrop()
            .subscribe {
                val color = if (it.position % 2 == 0) R.color.primaryListBackground else R.color.secondaryListBackground
                it.viewHolder.itemView.setBackgroundColor(getColor(color))

                // A fresh listener is made on every bind, capturing that row's project. Tapping
                // the row sets viewModel.project, and the project subscription in onBindView fills
                // the header and closes the chooser.
                bindProjectIdViewHolder(it.viewHolder, it.data, object : ClickListener {
                    override fun onClick() {
                        viewModel.project.value = it.data
                    }
                })
            }


        view.projectIdRecyclerView.setHasFixedSize(true)
        view.projectIdRecyclerView.layoutManager = LinearLayoutManager(view.projectIdRecyclerView.context)
        view.projectIdRecyclerView.adapter = projectIdAdapter
    }

    /**
     * Opens the chooser. Removing the edit icon marks it as open for the header click handler.
     * Clearing the text sends an empty search to projectSearchId before the list is shown.
     */
    private fun shoProjectIdChooseMenu(view: View) {
        view.projectIdTv.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)

        view.projectIdChooserEditText.isEnabled = true
        view.projectIdChooserEditText.text.clear()
        view.projectIdChooserEditText.hint = resources?.getString(R.string.select)
        view.projectIdChooserDropdownArrow.visibility = View.VISIBLE

        animateDropDown(view.projectIdRecyclerView, false)
        animateDropDownArrow(view.projectIdChooserDropdownArrow, false)
    }

    /**
     * Closes the chooser and restores the edit icon that marks it closed. The field text is kept,
     * so a chosen project number stays visible. The list is hidden directly, without animation.
     */
    private fun hideProjectIdChooseMenu(view: View) {
        view.projectIdTv.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_edit,0)

        view.projectIdChooserEditText.isEnabled = false
        view.projectIdChooserEditText.hint = ""
        view.projectIdRecyclerView.visibility = View.GONE
        view.projectIdChooserDropdownArrow.visibility = View.GONE
    }

    /**
     * Passes a row tap back to code that knows which project the row holds.
     */
    internal interface ClickListener {
        fun onClick()
    }

    /**
     * Shows the project number and forwards taps on the text view to the listener.
     */
    private fun bindProjectIdViewHolder(viewHolder: ItemViewHolder, data: Project, clickListener: ClickListener) {
        viewHolder.name.text = data.number

        RxView.clicks(viewHolder.name)
            .map(VoidToUnit)
            .subscribe {
                clickListener.onClick()
            }
    }

    /**
     * Inflated with attachToRoot false, since the RecyclerView attaches rows itself. Both project
     * adapters use this factory.
     */
    private fun getItemViewHolder(parent: ViewGroup): ItemViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.row_dropdown_list, parent, false)

        return ItemViewHolder(view)
    }

    /**
     * Same role as projectIdAdapter, for the project name chooser.
     */
    private var projectNameAdapter: ProjectRxDiffRecyclerViewAdapter? = null

    /**
     * Mirror of the project id chooser. It searches through projectSearchName, lists
     * projectNameList and sets viewModel.project on a row tap.
     */
    private fun onBindProjectNameChooserView(view: View) {
        view.projectNameChooserEditText.textChanges()
            .map { it.toString() }
            .bindToLifecycle(this)
            .onBackpressureDrop()
            .bindTo(viewModel.projectSearchName)

        view.projectNameChooserDropdownArrow.clicks()
            .bindToLifecycle(this)
            .subscribe {
                // Same toggle logic as the id dropdown arrow: the current visibility drives both
                // animations, and the keyboard is hidden only when closing.
                val isVisible = view.projectNameRecyclerView.visibility == View.VISIBLE

                animateDropDown(view.projectNameRecyclerView, isVisible)
                animateDropDownArrow(view.projectNameChooserDropdownArrow, isVisible)

                if (isVisible)
                    hideKeyboardWithAppWindowToken(view.projectNameChooserEditText)
            }

        val adapter = ProjectRxDiffRecyclerViewAdapter(viewModel.projectNameList.asObservable(),
            bindToLifecycle(),
            ::getItemViewHolder)
        projectNameAdapter = adapter

        adapter.viewBindingSubject.asObservable().bindToLifecycle(this)
            .onBackpressureDrop()
            .subscribe {
                val color = if (it.position % 2 == 0) R.color.primaryListBackground else R.color.secondaryListBackground
                it.viewHolder.itemView.setBackgroundColor(getColor(color))

                bindProjectNameViewHolder(it.viewHolder, it.data, object : ClickListener {
                    override fun onClick() {
                        viewModel.project.value = it.data
                    }
                })
            }


        view.projectNameRecyclerView.setHasFixedSize(true)
        view.projectNameRecyclerView.layoutManager = LinearLayoutManager(view.projectNameRecyclerView.context)
        view.projectNameRecyclerView.adapter = projectNameAdapter
    }

    /**
     * Opens the name chooser. It works like shoProjectIdChooseMenu, but clears the name field,
     * which sends an empty projectSearchName.
     */
    private fun showProjectNameChooseMenu(view: View) {
        view.projectNameTv.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)

        view.projectNameChooserEditText.isEnabled = true
        view.projectNameChooserEditText.text.clear()
        view.projectNameChooserEditText.hint = resources?.getString(R.string.select)
        view.projectNameChooserDropdownArrow.visibility = View.VISIBLE

        animateDropDown(view.projectNameRecyclerView, false)
        animateDropDownArrow(view.projectNameChooserDropdownArrow, false)
    }

    /**
     * Closes the name chooser and keeps the shown project name in the field.
     */
    private fun hideProjectNameChooseMenu(view: View) {
        view.projectNameTv.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_edit,0)

        view.projectNameChooserEditText.isEnabled = false
        view.projectNameChooserEditText.hint = ""
        view.projectNameRecyclerView.visibility = View.GONE
        view.projectNameChooserDropdownArrow.visibility = View.GONE
    }

    /**
     * Same as bindProjectIdViewHolder, but the row shows the project name instead of its number.
     */
    private fun bindProjectNameViewHolder(viewHolder: ItemViewHolder, data: Project, clickListener: ClickListener) {
        viewHolder.name.text = data.name

        RxView.clicks(viewHolder.name)
            .map(VoidToUnit)
            .subscribe {
                clickListener.onClick()
            }
    }


    /**
     * Row for regular and overtime lines. Each !! makes construction throw if row_tm_hours lacks
     * one of these ids.
     */
    class HoursViewHolder(view: View) : RxViewHolder(view) {
        val nameValue = view.findViewById<TextView>(R.id.name)!!
        val numberValue = view.findViewById<TextView>(R.id.number)!!
        val hoursValue = view.findViewById<TextView>(R.id.hours)!!
        val rateValue = view.findViewById<TextView>(R.id.rate)!!
        val totalValue = view.findViewById<TextView>(R.id.total)!!
    }

    /**
     * Row for material lines. It has the hours row's fields except hours, and throws the same way
     * if row_tm_material lacks an id.
     */
    class MaterialViewHolder(view: View) : RxViewHolder(view) {
        val nameValue = view.findViewById<TextView>(R.id.name)!!
        val numberValue = view.findViewById<TextView>(R.id.number)!!
        val rateValue = view.findViewById<TextView>(R.id.rate)!!
        val totalValue = view.findViewById<TextView>(R.id.total)!!
    }
}
