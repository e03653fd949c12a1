/*
 * Drives a daily report form. Project fields fill from the view model's selected project, which
 * the user picks from one of two searchable dropdown lists, one listing project numbers and one
 * listing names; the form also has a date picker, weather and work text, a crew list where each
 * member gets a category, and a signature pad. Text input flows into view-model properties through
 * textChanges streams. View-model streams (project, originalUserList, enableToSave, saved) flow
 * back into the views, and every subscription is tied to this controller's lifecycle. On save, the
 * signature is written as a JPEG and its path is handed to saveDailyReport, and the screen pops
 * once saved emits true.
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
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.MediaPickingController
import com.elrilix.whitelabel.domain.timesheet.daily_reports.crew_categories.CrewCategory
import com.elrilix.whitelabel.domain.timesheet.daily_reports.crew_users.CrewUser
import com.elrilix.whitelabel.domain.timesheet.daily_reports.projects.DailyReportProject
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.getColor
import com.elrilix.whitelabel.extensions.hideKeyboardWithAppWindowToken
import com.elrilix.whitelabel.extensions.showAttentionDialogWithoutCancel
import com.elrilix.whitelabel.extensions.showCancelDialog
import com.elrilix.whitelabel.model.DateOnlyDate
import com.elrilix.whitelabel.util.RxRecyclerViewAdapter
import com.elrilix.whitelabel.util.RxViewHolder
import com.elrilix.whitelabel.util.TimeUtils
import com.elrilix.whitelabel.util.animateDropDown
import com.elrilix.whitelabel.util.animateDropDownArrow
import com.elrilix.whitelabel.util.bindToLifecycle
import com.elrilix.whitelabel.viewmodel.DailyReportsViewModel
import com.elrilix.whitelabel.widget.HintArrayAdapter
import com.elrilix.whitelabel.widget.HintSpinner
import com.elrilix.whitelabel.widget.SignaturePadWithKeyboardCheck
import com.github.gcacace.signaturepad.views.SignaturePad
import com.jakewharton.rxbinding.view.clicks
import com.jakewharton.rxbinding.widget.itemSelections
import com.jakewharton.rxbinding.widget.textChanges
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import kotlinx.android.synthetic.main.controller_daily_reports.view.*
import kotlinx.android.synthetic.main.row_crew_user_item.view.root
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.Calendar
import rx.Observable

/**
 * Both constructors pass straight to MediaPickingController: one takes a Bundle, the other a ready
 * DailyReportsViewModel. createFileUri and cameraFileFilename used by save come from that
 * superclass.
 */
class DailyReportsController : MediaPickingController<DailyReportsViewModel> {

    override val layoutResId = R.layout.controller_daily_reports
    override val menuResId = R.menu.support_home

    constructor(bundle: Bundle) : super(bundle)

    constructor(viewModel: DailyReportsViewModel) : super(viewModel)

    /**
     * The three adapters are created on each view binding, by the two chooser setup methods and
     * onBindCrewUsers, and are null until then; hence the !! when subscribing to their
     * viewBindingSubject.
     */
    private var projectIdAdapter: ProjectRxDiffRecyclerViewAdapter? = null
    private var projectNameAdapter: ProjectRxDiffRecyclerViewAdapter? = null
    private var crewUserAdapter: CrewUserRxDiffRecyclerViewAdapter? = null

    /**
     * Wiring order: section toggles first, then the project stream, both choosers, the date, the
     * text fields, the crew list and totals, the signature, cancel and save, and finally a
     * connectivity check that leaves the screen when offline.
     */
    override fun onBindView(view: View) {

        onBindMainItems(view)

        // Each project emission either fills the four project fields and closes both chooser
        // menus, restoring their edit icons, or clears the fields when the value is null. Picking
        // a row in either dropdown sets viewModel.project, so every pick arrives here.
        viewModel.project.asObservable().bindToLifecycle(this).onBackpressureDrop().subscribe { project ->

            if (project != null) {
                view.projectIdChooserEditText.setText(project!!.number ?: "")
                view.projectNameChooserEditText.setText(project!!.name)
                // Address, city, state and zip are joined with single spaces, and each null part
                // becomes an empty string. A project with only the city Springfield therefore
                // shows " Springfield  ", with one leading space and two trailing ones.
                view.projectAddressEditEd.setText("${project!!.address ?: ""} ${project!!.city ?: ""} ${project!!.state ?: ""} ${project!!.zipCode ?: ""}")
                view.customerEt.setText(project!!.clientName)

                hideProjectIdChooseMenu(view)
                hideProjectNameChooseMenu(view)
            } else {
                view.projectIdChooserEditText.text?.clear()
                view.projectNameChooserEditText.text?.clear()
                view.projectAddressEditEd.text?.clear()
                view.customerEt.text?.clear()
            }
        }

        // The label comes from the project_id_value template with the view model's
        // projectConfigDisplayName substituted.
        view.projectIdTv.text = String.format(resources!!.getString(R.string.project_id_value), (viewModel as DailyReportsViewModel).projectConfigDisplayName)

        // A tap closes the name chooser before opening the id chooser, so the two dropdown menus
        // are not open together.
        view.projectIdTv.clicks().bindToLifecycle(this).subscribe {

            if (view.projectIdTv.compoundDrawables.count() != 0) {
                hideProjectNameChooseMenu(view)
                shoProjectIdChooseMenu(view)
            } else {
                hideProjectIdChooseMenu(view)
            }
        }

        onBindProjectIdChooserView(view)

        view.projectNameTv.text = String.format(resources!!.getString(R.string.project_name_value), (viewModel as DailyReportsViewModel).projectConfigDisplayName)

        // Mirrors the id label: the id chooser is closed before the name chooser opens.
        view.projectNameTv.clicks().bindToLifecycle(this).subscribe {

            if (view.projectNameTv.compoundDrawables.count() != 0) {
                hideProjectIdChooseMenu(view)
                showProjectNameChooseMenu(view)
            } else {
                hideProjectNameChooseMenu(view)
            }
        }

        onBindProjectNameChooserView(view)

        view.projectAddressTv.text = String.format(resources!!.getString(R.string.project_address_value), (viewModel as DailyReportsViewModel).projectConfigDisplayName)

        // The picker both reads and changes this one Calendar. The dialog therefore reopens on the
        // last chosen day, and only year, month and day change; the time of day stays as it was
        // when the view was bound.
        var calendar: Calendar = Calendar.getInstance()
        view.dateEt.setText(DateOnlyDate.formatDateWithDay(calendar.timeInMillis))
        // Seeding projectInfoDate here gives the report today's date even if the picker is never
        // opened.
        viewModel.projectInfoDate.value = calendar.time

        view.dateTv.clicks().bindToLifecycle(this).subscribe {
            val datePickerDialog =
                    DatePickerDialog.newInstance(DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                        calendar.set(Calendar.YEAR, year)
                        // The dialog was opened with Calendar.MONTH, and its monthOfYear goes back
                        // into the same field unchanged.
                        calendar.set(Calendar.MONTH, monthOfYear)
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                        viewModel.projectInfoDate.value = calendar.time
                        view.dateEt.setText(DateOnlyDate.formatDateWithDay(calendar.timeInMillis))
                    },
                            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH))

            // The cast to AppCompatActivity is needed because the picker is shown through the
            // support fragment manager; "date" is the tag of the dialog fragment.
            datePickerDialog.show((activity!! as AppCompatActivity).supportFragmentManager, "date")
        }

        // onBackpressureDrop discards text emissions that a slower consumer has not requested,
        // instead of signalling a MissingBackpressureException.
        view.weatherEt.textChanges().map { it.toString() }.bindToLifecycle(this).onBackpressureDrop().bindTo(viewModel.weatherDescription)
        view.workEt.textChanges().map { it.toString() }.bindToLifecycle(this).onBackpressureDrop().bindTo(viewModel.workDescription)

        onBindCrewUsers(view)

        // Each new crew list recomputes headcount and hours, so the totals follow the same stream
        // that fills the crew RecyclerView.
        viewModel.originalUserList.asObservable().bindToLifecycle(this).subscribe {
            onBindViewUpdateTotals(view, it)
        }

        view.nameEt.setText(viewModel.currentUser?.firstName.plus(" ").plus(viewModel.currentUser?.lastName))
        // textChanges emits the current text when subscribed, so the name prefilled above reaches
        // signedName without any typing.
        view.nameEt.textChanges().map { it.toString() }.bindToLifecycle(this).onBackpressureDrop().bindTo(viewModel.signedName)

        val signaturePad: SignaturePadWithKeyboardCheck = view.signaturePad
        // viewModel.signed follows the pad: starting a stroke clears it and hides the hint,
        // finishing one sets it, and clearing the pad resets it. As a result, signed is true only
        // after a completed stroke.
        signaturePad.setOnSignedListener(object : SignaturePad.OnSignedListener {

            override fun onStartSigning() {
                viewModel.signed.value = false
                view.signatureHint.visibility = View.GONE
            }

            override fun onSigned() {
                viewModel.signed.value = true
            }

            override fun onClear() {
                viewModel.signed.value = false
            }
        })

        // Besides clearing the pad, which fires onClear, this sets signed to false directly and
        // shows the hint again.
        view.signatureRemove.setOnClickListener({
            view.signaturePad.clear()
            view.signatureHint.visibility = View.VISIBLE
            viewModel.signed.value = false
        })

        // enableToSave controls both whether save can be tapped and its colour: accent when
        // enabled, the border colour otherwise.
        viewModel.enableToSave.asObservable().bindToLifecycle(this).subscribe({
            view.save.isEnabled = it

            if (it) {
                view.save.setBackgroundResource(R.color.colorAccent)
            } else {
                view.save.setBackgroundResource(R.color.timesheet_border)
            }
        })

        // Cancel asks for confirmation and pops only this controller when confirmed; with no
        // attached activity the tap does nothing.
        view.cancel.setOnClickListener {
            if (activity != null) {
                val message = resources!!.getString(R.string.cancel_question)
                activity!!.showCancelDialog(message, { router.popCurrentController() })
            }
        }

        // Saving needs a network connection. Offline, only an attention dialog with an empty
        // action is shown, and nothing is written.
        view.save.setOnClickListener {
            if (viewModel.hasInternetConnection()) {
                val filenameUri = createFileUri()
                // A null from createFileUri aborts the save before any file is opened; otherwise
                // the signature goes to the file named by cameraFileFilename.
                if (filenameUri == null) return@setOnClickListener
                val file = File(cameraFileFilename)

                var os: OutputStream?
                try {
                    os = FileOutputStream(file)
                    // The signature bitmap is stored as JPEG at quality 70. An IOException or
                    // RuntimeException while opening, writing or closing ends the click quietly,
                    // and saveDailyReport is not called.
                    view.signaturePad.signatureBitmap.compress(Bitmap.CompressFormat.JPEG, 70, os)
                    os.flush()
                    os.close()
                } catch (e: IOException) {
                    return@setOnClickListener
                } catch (e: RuntimeException) {
                    return@setOnClickListener
                }

                val absolutePath = file.absolutePath
                // Only the file's absolute path is passed on; the result comes back later through
                // viewModel.saved.
                viewModel.saveDailyReport(absolutePath)
            } else {
                showAttentionDialogWithoutCancel(R.string.network_error_save_daily_reports, { })

            }
        }

        // Closing waits for saved to turn true rather than following saveDailyReport directly, so
        // the form stays open until the view model reports a save.
        viewModel.saved.asObservable().bindToLifecycle(this).subscribe { saved ->
            if (saved) {
                router.popCurrentController()
            }
        }

        // This check runs once per view binding, after all wiring. When offline, the dialog's
        // action calls handleBack and leaves the screen.
        if (!viewModel.hasInternetConnection()) {
            showAttentionDialogWithoutCancel(R.string.network_error_daily_reports, {
                router.handleBack()
            })

        }
    }

    /**
     * Updates both the display and the view model: totalWorkers is the list size, and totalSeconds
     * is the float sum of each member's totalSeconds. Two members with 3600 and 1800 seconds give
     * 2 workers and 5400.0 seconds, shown through TimeUtils as hours and minutes; an empty list
     * gives 0 and 0.0.
     */
    private fun onBindViewUpdateTotals(view: View, it: List<CrewUser>) {
        view.totalNumberValue.text = it.size.toString()
        viewModel.totalWorkers.value = it.size.toLong()

        var totalSeconds = 0.0f
        for (crewUser: CrewUser in it) {
            totalSeconds += crewUser.totalSeconds
        }

        view.totalHoursValue.text = TimeUtils.convertFloatToHoursAndMinutes(totalSeconds)

        viewModel.totalSeconds.value = totalSeconds
    }

    /**
     * Sets up four collapsible sections: project info, comments, crew and hours, and foreman. Each
     * tap reads the current visibility of the section's content and swaps the header's right-hand
     * arrow, down when collapsed and up when expanded.
     */
    private fun onBindMainItems(view: View) {
        view.projectInfoTextView.text = String.format(resources!!.getString(R.string.project_info), (viewModel as DailyReportsViewModel).projectConfigDisplayName)

        view.projectInfo.clicks().bindToLifecycle(this).subscribe {

            // Project info reads its state from projectId alone and toggles five rows together.
            // Collapsing also hides both dropdown lists and closes both chooser menus; expanding
            // leaves the menus closed until a label is tapped.
            if (view.projectId.visibility == View.VISIBLE) {

                view.projectId.visibility = View.GONE
                view.projectName.visibility = View.GONE
                view.projectAddress.visibility = View.GONE
                view.date.visibility = View.GONE
                view.customer.visibility = View.GONE

                // hide views
                view.projectIdRecyclerView.visibility = View.GONE
                view.projectNameRecyclerView.visibility = View.GONE
                view.projectInfoTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_down, 0)

                hideProjectIdChooseMenu(view)
                hideProjectNameChooseMenu(view)

            } else {

                view.projectId.visibility = View.VISIBLE
                view.projectName.visibility = View.VISIBLE
                view.projectAddress.visibility = View.VISIBLE
                view.date.visibility = View.VISIBLE
                view.customer.visibility = View.VISIBLE

                view.projectInfoTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_up, 0)
            }
        }

        view.comments.clicks().bindToLifecycle(this).subscribe {
            if (view.commentsContent.visibility == View.VISIBLE) {
                view.commentsContent.visibility = View.GONE
                view.commentsTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_down, 0)

            } else {
                view.commentsContent.visibility = View.VISIBLE
                view.commentsTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_up, 0)

            }
        }

        view.crewAnsHours.clicks().bindToLifecycle(this).subscribe {
            if (view.crewAndHoursContent.visibility == View.VISIBLE) {
                view.crewAndHoursContent.visibility = View.GONE
                view.crewAnsHoursTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_down, 0)

            } else {
                view.crewAndHoursContent.visibility = View.VISIBLE
                view.crewAnsHoursTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_up, 0)

            }
        }

        view.foreman.clicks().bindToLifecycle(this).subscribe {
            if (view.foremanContent.visibility == View.VISIBLE) {
                view.foremanContent.visibility = View.GONE
                view.foremanTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_down, 0)
            } else {
                view.foremanContent.visibility = View.VISIBLE
                view.foremanTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_up, 0)
            }
        }
    }

    private fun onBindProjectIdChooserView(view: View) {

        // Each edit in the id field becomes the search term projectSearchId; the rows shown come
        // separately from projectIdList.
        view.projectIdChooserEditText.textChanges().map { it.toString() }.bindToLifecycle(this).onBackpressureDrop().bindTo(viewModel.projectSearchId)

        view.projectIdChooserDropdownArrow.clicks().bindToLifecycle(this).subscribe {
            // The visibility is read before animating, and the same flag goes to both the list and
            // the arrow animation. The keyboard is hidden only when the list was visible before
            // the tap.
            val isDropdownShown = view.projectIdRecyclerView.visibility == View.VISIBLE
            animateDropDown(view.projectIdRecyclerView, isDropdownShown)
            animateDropDownArrow(view.projectIdChooserDropdownArrow, isDropdownShown)
            // hide key board
            if (isDropdownShown) {
                view.projectIdChooserEditText.hideKeyboardWithAppWindowToken()
            }
        }

        // Renders viewModel.projectIdList under this controller's lifecycle transformer, inflating
        // rows through getItemViewHolder.
        projectIdAdapter = ProjectRxDiffRecyclerViewAdapter(data = viewModel.projectIdList.asObservable(), lifecycleTransformer = bindToLifecycle(), viewHolderFactory = ::getItemViewHolder)

        // use viewBindingSubject like this for attaching listeners to the items themselves
        projectIdAdapter!!.viewBindingSubject.asObservable().bindToLifecycle(this).onBackpressureDrop().subscribe {
            // Rows alternate colours by position parity: even positions use primaryListBackground
            // and odd ones secondaryListBackground, so position 3 gets the secondary colour.
            it.viewHolder.itemView.setBackgroundColor(getColor(if (it.position % 2 == 0) R.color.primaryListBackground else R.color.secondaryListBackground))
            bindProjectIdViewHolder(viewHolder = it.viewHolder, data = it.data, clickListener = object : ClickListener {
                override fun onClick() {
                    // Picking a row only sets viewModel.project; the project subscription in
                    // onBindView then fills the fields and closes both menus.
                    viewModel.project.value = it.data
                }
            }
            )
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not alter the view's own
        // size, so it can skip a full relayout on updates.
        view.projectIdRecyclerView.setHasFixedSize(true)
        view.projectIdRecyclerView.layoutManager = LinearLayoutManager(view.context)
        view.projectIdRecyclerView.adapter = projectIdAdapter
    }

    /**
     * Opens the id chooser: removes the label's edit icon, enables the field, shows the select
     * hint and the arrow, and expands the list, passing false as the was-shown flag as the arrow
     * toggle does for a hidden list.
     */
    private fun shoProjectIdChooseMenu(view: View) {
        // hide icon
        view.projectIdTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        // open menu
        view.projectIdChooserEditText.isEnabled = true
        // Clearing the text also sends an empty search term to projectSearchId through the
        // textChanges binding.
        view.projectIdChooserEditText.text.clear()
        view.projectIdChooserEditText.hint = resources?.getString(R.string.select)
        view.projectIdChooserDropdownArrow.visibility = View.VISIBLE
        animateDropDown(view.projectIdRecyclerView, false)
        animateDropDownArrow(view.projectIdChooserDropdownArrow, false)
    }

    /**
     * Closes the id chooser and restores the edit icon. The list is hidden at once rather than
     * animated, and the field is disabled but keeps its text, which shows the selected project's
     * number.
     */
    private fun hideProjectIdChooseMenu(view: View) {
        // show icon
        view.projectIdTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_edit, 0)
        // close menu
        view.projectIdChooserEditText.isEnabled = false
        view.projectIdChooserEditText.hint = ""
        view.projectIdRecyclerView.visibility = View.GONE
        view.projectIdChooserDropdownArrow.visibility = View.GONE
    }

    /**
     * Same structure as the id chooser, but bound to projectSearchName and projectNameList; both
     * lists write to the same viewModel.project.
     */
    private fun onBindProjectNameChooserView(view: View) {

        view.projectNameChooserEditText.textChanges().map { it.toString() }.bindToLifecycle(this).onBackpressureDrop().bindTo(viewModel.projectSearchName)

        view.projectNameChooserDropdownArrow.clicks().bindToLifecycle(this).subscribe {
            val isDropdownShown = view.projectNameRecyclerView.visibility == View.VISIBLE
            animateDropDown(view.projectNameRecyclerView, isDropdownShown)
            animateDropDownArrow(view.projectNameChooserDropdownArrow, isDropdownShown)
            // hide key board
            if (isDropdownShown) {
                view.projectNameChooserEditText.hideKeyboardWithAppWindowToken()
            }
        }

        projectNameAdapter = ProjectRxDiffRecyclerViewAdapter(data = viewModel.projectNameList.asObservable(), lifecycleTransformer = bindToLifecycle(), viewHolderFactory = ::getItemViewHolder)

        // use viewBindingSubject like this for attaching listeners to the items themselves
        projectNameAdapter!!.viewBindingSubject.asObservable().bindToLifecycle(this).onBackpressureDrop().subscribe {
            it.viewHolder.itemView.setBackgroundColor(getColor(if (it.position % 2 == 0) R.color.primaryListBackground else R.color.secondaryListBackground))
            bindProjectNameViewHolder(viewHolder = it.viewHolder, data = it.data, clickListener = object : ClickListener {
                override fun onClick() {
                    viewModel.project.value = it.data
                }
            }
            )
        }

        view.projectNameRecyclerView.setHasFixedSize(true)
        view.projectNameRecyclerView.layoutManager = LinearLayoutManager(view.context)
        view.projectNameRecyclerView.adapter = projectNameAdapter
    }

    /**
     * Mirrors shoProjectIdChooseMenu for the name field, list and arrow, including sending an
     * empty search term when the text is cleared.
     */
    private fun showProjectNameChooseMenu(view: View) {
        // hide icon
        view.projectNameTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        // open menu
        view.projectNameChooserEditText.isEnabled = true
        view.projectNameChooserEditText.text.clear()
        view.projectNameChooserEditText.hint = resources?.getString(R.string.select)
        view.projectNameChooserDropdownArrow.visibility = View.VISIBLE
        animateDropDown(view.projectNameRecyclerView, false)
        animateDropDownArrow(view.projectNameChooserDropdownArrow, false)
    }

    /**
     * Mirrors hideProjectIdChooseMenu for the name field, which keeps the selected project's name.
     */
    private fun hideProjectNameChooseMenu(view: View) {
        // show icon
        view.projectNameTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_edit, 0)
        // close menu
        view.projectNameChooserEditText.isEnabled = false
        view.projectNameChooserEditText.hint = ""
        view.projectNameRecyclerView.visibility = View.GONE
        view.projectNameChooserDropdownArrow.visibility = View.GONE
    }

    /**
     * The id list shows each project's number and the name list its name; a click on either only
     * calls the listener it was given.
     */
    private fun bindProjectIdViewHolder(viewHolder: ItemViewHolder, data: DailyReportProject, clickListener: ClickListener) {
        viewHolder.name.setText(data.number)
        viewHolder.name.clicks().subscribe { clickListener.onClick() }
    }

    private fun bindProjectNameViewHolder(viewHolder: ItemViewHolder, data: DailyReportProject, clickListener: ClickListener) {
        viewHolder.name.setText(data.name)
        viewHolder.name.clicks().subscribe { clickListener.onClick() }
    }

    /**
     * Shared by both project lists; inflating with attachToRoot false leaves attaching the row to
     * the RecyclerView.
     */
    private fun getItemViewHolder(parent: ViewGroup): ItemViewHolder {
        val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.row_dropdown_list, parent, false)
        return ItemViewHolder(inflatedView)
    }

    /**
     * Renders originalUserList, the same stream that feeds the totals, with the same alternating
     * row colours as the project lists.
     */
    private fun onBindCrewUsers(view: View) {
        crewUserAdapter = CrewUserRxDiffRecyclerViewAdapter(data = viewModel.originalUserList.asObservable(),
                lifecycleTransformer = bindToLifecycle(),
                viewHolderFactory = ::getCrewUserItemViewHolder)

        crewUserAdapter!!.viewBindingSubject.asObservable().bindToLifecycle(this).onBackpressureDrop().subscribe {
            it.viewHolder.itemView.setBackgroundColor(getColor(if (it.position % 2 == 0) R.color.primaryListBackground else R.color.secondaryListBackground))
            bindCrewUserViewHolder(viewHolder = it.viewHolder, data = it.data)
        }

        view.crewRecyclerView.setHasFixedSize(true)
        view.crewRecyclerView.layoutManager = LinearLayoutManager(view.context)
        view.crewRecyclerView.adapter = crewUserAdapter
    }

    /**
     * Fills one crew row: name, formatted hours and a category spinner. The spinner's options are
     * the names from originalCrewCategoriesList in order; a pick stores the matching category's id
     * on the CrewUser and asks the view model to re-check the save button.
     */
    private fun bindCrewUserViewHolder(viewHolder: CrewUserItemViewHolder, data: CrewUser) {

        viewHolder.name.setText(data.firstName + " " + data.lastName)
        viewHolder.hours.setText(TimeUtils.convertFloatToHoursAndMinutes(data.totalSeconds))

        // The option list is read from the current value at bind time, so later category changes
        // reach a row only when it is bound again.
        val crewCategories = ArrayList(viewModel.originalCrewCategoriesList.value.map {
            item: CrewCategory ->
            item.name
        })

        val adapter = HintArrayAdapter<String>(context = activity!!,
                resource = R.layout.row_category_dropdown_list,
                textViewResId = android.R.id.text1,
                list = crewCategories,
                hintResId = R.string.crew_category_hint,
                textColor = resources?.getColor(R.color.colorPrimary))

        viewHolder.crewCategory.setBackgroundResource(viewHolder.rootView.root.solidColor)
        viewHolder.crewCategory.adapter = adapter

        // skip(1) drops the selection that itemSelections emits as soon as it is subscribed.
        // Without it, binding a row would overwrite data.crewCategory before the user picks
        // anything. HintSpinner passes on only the user's picks, so setViewModelSelection below
        // (the hint slot included) does not reach it.
        viewHolder.crewCategory.itemSelections().skip(1).bindToLifecycle(this).subscribe { position ->
            data.crewCategory = viewModel.getCrewCategoryByName(crewCategories[position]).id
            viewModel.updateSaveButton()
        }

        // A stored category is found by looking up its name by id and then that name's index; if
        // the name is absent, indexOfFirst gives -1. With no category, adapter.count is passed,
        // which selects the hint rather than a category.
        if (data.crewCategory != null) {
            viewHolder.crewCategory.setViewModelSelection(crewCategories.indexOfFirst { it == viewModel.getCrewCategoryById(data.crewCategory!!).name })
        } else {
            viewHolder.crewCategory.setViewModelSelection(adapter.count)
        }
    }

    /**
     * Crew rows are inflated with attachToRoot false, as the project rows are.
     */
    private fun getCrewUserItemViewHolder(parent: ViewGroup): CrewUserItemViewHolder {
        val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.row_crew_user_item, parent, false)
        return CrewUserItemViewHolder(inflatedView)
    }

    /**
     * Fixes RxRecyclerViewAdapter to DailyReportProject rows and ItemViewHolder, so one class
     * serves both project dropdowns with whatever data stream and factory are passed in.
     */
    inner class ProjectRxDiffRecyclerViewAdapter(
            data: Observable<List<DailyReportProject>>,
            lifecycleTransformer: Observable.Transformer<List<DailyReportProject>, List<DailyReportProject>>,
            viewHolderFactory: (ViewGroup) -> ItemViewHolder
    )
        : RxRecyclerViewAdapter<ItemViewHolder, DailyReportProject>(data, lifecycleTransformer, viewHolderFactory)

    /**
     * Row holder for both project lists; bindView resolves name lazily from value_tv on first
     * access.
     */
    class ItemViewHolder(view: View) : RxViewHolder(view) {
        val name: TextView by bindView(R.id.value_tv)
    }

    open class CrewUserRxDiffRecyclerViewAdapter(
            data: Observable<List<CrewUser>>,
            lifecycleTransformer: Observable.Transformer<List<CrewUser>, List<CrewUser>>,
            viewHolderFactory: (ViewGroup) -> CrewUserItemViewHolder
    )
        : RxRecyclerViewAdapter<CrewUserItemViewHolder, CrewUser>(data, lifecycleTransformer, viewHolderFactory)

    /**
     * Crew row holder; root and hours use ids from com.elrilix.woodframing.R, while name and
     * crewCategory use this module's R.
     */
    class CrewUserItemViewHolder(view: View) : RxViewHolder(view) {
        val rootView: View by bindView(com.elrilix.woodframing.R.id.root)
        val name: TextView by bindView(R.id.crewName)
        val crewCategory: HintSpinner by bindView(R.id.crewCategory)
        val hours: TextView by bindView(com.elrilix.woodframing.R.id.hours)
    }

    /**
     * Gives the two project bind methods one callback shape; each implementation in this
     * controller sets viewModel.project to its row's data.
     */
    private interface ClickListener {
        fun onClick()
    }
}
