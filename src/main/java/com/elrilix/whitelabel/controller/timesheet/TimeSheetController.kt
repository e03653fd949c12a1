/*
 * Drives a weekly timesheet screen by wiring a TimeSheetViewModel to a list of day rows, header
 * fields, a user chooser, a signature pad and the submit, approve and save buttons. onBindView
 * reads the timesheet state once and shows either the employee chooser (CREATE) or the supervisor
 * chooser (any other state). It then builds an RxRecyclerViewAdapter over timeSheetDayList and
 * fills every DayViewHolder from its binding subject, passing time-picker results and ActivityView
 * dialog results back through handler objects that receive the binder, this controller and the
 * adapter. lastEditedDay is the state shared across rebinds: it decides which single day row comes
 * back expanded. On submit, the signature bitmap is written to a JPEG file before viewModel.submit
 * gets its path, and onDetach asks the view model to auto-save.
 */
package com.elrilix.whitelabel.controller.timesheet

import android.graphics.Bitmap
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import butterknife.bindView
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.MediaPickingController
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.getColor
import com.elrilix.whitelabel.extensions.hideKeyboardWithAppWindowToken
import com.elrilix.whitelabel.extensions.setImage
import com.elrilix.whitelabel.extensions.showAttentionDialogWithoutCancel
import com.elrilix.whitelabel.extensions.showCustomTimePickerDialog
import com.elrilix.whitelabel.model.ActivityToShow
import com.elrilix.whitelabel.model.CostCode
import com.elrilix.whitelabel.model.Day
import com.elrilix.whitelabel.model.InternalUser
import com.elrilix.whitelabel.model.TimePickerData
import com.elrilix.whitelabel.util.RxRecyclerViewAdapter
import com.elrilix.whitelabel.util.RxViewHolder
import com.elrilix.whitelabel.util.TimeUtils
import com.elrilix.whitelabel.util.animateDropDown
import com.elrilix.whitelabel.util.animateDropDownArrow
import com.elrilix.whitelabel.util.animateViewToView
import com.elrilix.whitelabel.util.bindToLifecycle
import com.elrilix.whitelabel.viewmodel.TimeSheetViewModel
import com.elrilix.whitelabel.viewmodel.timesheet.ActivityViewModel
import com.elrilix.whitelabel.widget.CCSProgressView
import com.elrilix.whitelabel.widget.ClearableAutoEditText
import com.elrilix.whitelabel.widget.SignaturePadWithKeyboardCheck
import com.github.gcacace.signaturepad.views.SignaturePad
import com.jakewharton.rxbinding.internal.VoidToUnit
import com.jakewharton.rxbinding.view.RxView
import com.jakewharton.rxbinding.widget.RxTextView
import com.squareup.picasso.Callback
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import rx.Observable

class TimeSheetController : MediaPickingController<TimeSheetViewModel> {

    /**
     * Day whose details section should be expanded. Each row bind compares its own day to this
     * value, so after the day list re-emits only the matching row reopens; null leaves every row
     * collapsed. The row toggle sets it, and it is public so other code can set it too.
     */
    var lastEditedDay: Day? = null

    /**
     * Assigned only by onBindSupervisorChooserView, so it stays null when the screen is bound in
     * CREATE state.
     */
    private var supervisorDataAdapter: UsersRxDiffRecyclerViewAdapter? = null

    constructor(bundle: Bundle) : super(bundle)

    constructor(viewModel: TimeSheetViewModel) : super(viewModel)

    /**
     * super.onDetach runs first, then autoSave, so edits still held in the view model are
     * persisted whenever this view leaves the window.
     */
    override fun onDetach(view: View) {

        super.onDetach(view)
        viewModel.autoSave()
    }

    override val layoutResId: Int
        get() = R.layout.controller_timesheet

    override val menuResId: Int
        get() = R.menu.support_home

    /**
     * Binding order: the chooser for the current state comes first, then the day list, then the
     * header and button subscriptions, then the signature and button listeners. Each subscription
     * goes through bindToLifecycle(this), so it ends with the view's lifecycle.
     */
    override fun onBindView(view: View) {
        // The state is read once through .value when the view is bound. A later state change does
        // not swap the chooser, although the row bindings below re-check the state on each bind.
        if (viewModel.timesheetState.value.equals(TimeSheetViewModel.Companion.TIMESHEET_STATE.CREATE)) {
            onBindEmployeeChooserView(view)
        } else {
            onBindSupervisorChooserView(view)
        }

        // Rows come from the timeSheetDayList observable. The lifecycle transformer is cast to the
        // list type the adapter expects, and the factory inflates row_timesheet_day without
        // attaching it to the parent.
        val recyclerViewAdapter = RxRecyclerViewAdapter(
                viewModel.timeSheetDayList.asObservable(),
                bindToLifecycle<Any?>() as Observable.Transformer<List<TimeSheetViewModel.TimeSheetDay>, List<TimeSheetViewModel.TimeSheetDay>>,
                { parent: ViewGroup -> DayViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_timesheet_day, parent, false)) }
        )

        // setHasFixedSize tells the RecyclerView that content changes do not change its own size,
        // so it can skip a full relayout on updates.
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = recyclerViewAdapter

        // The adapter emits one binder (view holder, data, position) for each row it binds. This
        // subscriber does all of the row binding, so every click listener is set again on each
        // bind and replaces any listener a recycled holder had for an earlier day. Example: an
        // even position gets primaryListBackground and an odd one gets secondaryListBackground.
        recyclerViewAdapter.viewBindingSubject.asObservable()
                .bindToLifecycle(this)
                .subscribe({ binder ->
                    (binder.viewHolder as DayViewHolder).itemView.setBackgroundColor(if (binder.position % 2 == 0) getColor(R.color.primaryListBackground) else getColor(R.color.secondaryListBackground))
                    (binder.viewHolder as DayViewHolder).dayName.text = (binder.data as TimeSheetViewModel.TimeSheetDay).day.name.toLowerCase(Locale.ROOT).capitalize()
                    // Timesheet status icon
                    if ((binder.data as TimeSheetViewModel.TimeSheetDay).totalHoursOfTheDay == null) {
                        (binder.viewHolder as DayViewHolder).totalHoursValue.text = ""
                    } else {
                        (binder.viewHolder as DayViewHolder).totalHoursValue.text = (binder.data as TimeSheetViewModel.TimeSheetDay).totalHoursOfTheDay
                    }
                    // greenCheck takes precedence over redCircle. When neither is set the drawable
                    // is cleared explicitly, so a recycled row does not keep the previous day's
                    // icon.
                    if ((binder.data as TimeSheetViewModel.TimeSheetDay).greenCheck) {
                        (binder.viewHolder as DayViewHolder).totalHoursValue.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_check, 0, 0, 0)
                    } else if ((binder.data as TimeSheetViewModel.TimeSheetDay).redCircle) {
                        (binder.viewHolder as DayViewHolder).totalHoursValue.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_circle, 0, 0, 0)
                    } else {
                        (binder.viewHolder as DayViewHolder).totalHoursValue.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                    }
                    // Start Icon
                    (binder.viewHolder as DayViewHolder).startLayout.setOnClickListener({
                        // The picker starts at the day's current start time through
                        // timeToTimePickerData. The handler gets this bind's binder and the list
                        // adapter, so a pick is applied to this row's day. The fourth argument is
                        // true for the start, meal-start and end pickers and false only for the
                        // meal-duration picker.
                        showCustomTimePickerDialog(
                                TimeUtils.timeToTimePickerData((binder.data as TimeSheetViewModel.TimeSheetDay).startTime),
                                StartTimePickedHandler(binder, this, recyclerViewAdapter),
                                { },
                                true,
                                viewModel.notePrompts.value
                        )
                    })
                    // A start time is shown as blank when it is null or when the day's status is
                    // "n". Because the editable-field rules below test this text, a blank start
                    // keeps meal start, meal duration and end from being enabled in this bind.
                    if ((binder.data as TimeSheetViewModel.TimeSheetDay).startTime == null || "n".equals((binder.data as TimeSheetViewModel.TimeSheetDay).status)) {
                        (binder.viewHolder as DayViewHolder).startValue.text = ""
                    } else {
                        (binder.viewHolder as DayViewHolder).startValue.text = TimeUtils.formatTime((binder.data as TimeSheetViewModel.TimeSheetDay).startTime)
                    }
                    // Meal Start Icon
                    if ((binder.data as TimeSheetViewModel.TimeSheetDay).mealStartTime == null) {
                        (binder.viewHolder as DayViewHolder).mealStartValue.text = ""
                    } else {
                        (binder.viewHolder as DayViewHolder).mealStartValue.text = TimeUtils.formatTime((binder.data as TimeSheetViewModel.TimeSheetDay).mealStartTime)
                    }
                    (binder.viewHolder as DayViewHolder).mealStartLayout.setOnClickListener({
                        // Same pattern as the start picker, but seeded from and writing to the
                        // meal start time.
                        showCustomTimePickerDialog(
                                TimeUtils.timeToTimePickerData((binder.data as TimeSheetViewModel.TimeSheetDay).mealStartTime),
                                MealStartTimePickedHandler(binder, this, recyclerViewAdapter),
                                { },
                                true,
                                viewModel.notePrompts.value
                        )
                    })
                    // Meal duration icon
                    val mealDuration = TimeUtils.calculateMealDuration(
                            (binder.data as TimeSheetViewModel.TimeSheetDay).mealStartTime,
                            (binder.data as TimeSheetViewModel.TimeSheetDay).mealEndTime,
                            (binder.data as TimeSheetViewModel.TimeSheetDay).endTime
                    )
                    (binder.viewHolder as DayViewHolder).mealDurationValue.text = TimeUtils.hoursMinutesToString(mealDuration)
                    (binder.viewHolder as DayViewHolder).mealDurationLayout.setOnClickListener({
                        // The duration picker opens only when a meal start exists. It is seeded
                        // with the computed duration, e.g. a pair of 1 and 30 becomes
                        // TimePickerData("1", "30", null, null). The chosen value goes to
                        // MealEndTimePickedHandler, which treats it as setting the meal end.
                        if ((binder.data as TimeSheetViewModel.TimeSheetDay).mealStartTime != null) {

                            showCustomTimePickerDialog(
                                    TimePickerData(mealDuration.first.toInt().toString(), (mealDuration.second.toInt()).toString(), null, null),
                                    MealEndTimePickedHandler(binder, this, recyclerViewAdapter),
                                    { },
                                    false,
                                    viewModel.notePrompts.value
                            )
                        }
                    })
                    // End Icon
                    if ((binder.data as TimeSheetViewModel.TimeSheetDay).endTime == null) {
                        (binder.viewHolder as DayViewHolder).endValue.text = ""
                    } else {
                        (binder.viewHolder as DayViewHolder).endValue.text = TimeUtils.formatTime((binder.data as TimeSheetViewModel.TimeSheetDay).endTime)
                    }
                    (binder.viewHolder as DayViewHolder).endLayout.setOnClickListener({
                        // Same pattern as the start picker, but seeded from and writing to the
                        // day's end time.
                        showCustomTimePickerDialog(
                                TimeUtils.timeToTimePickerData((binder.data as TimeSheetViewModel.TimeSheetDay).endTime),
                                EndTimePickedHandler(binder, this, recyclerViewAdapter),
                                { },
                                true,
                                viewModel.notePrompts.value
                        )
                    })

                    (binder.viewHolder as DayViewHolder).addActivity.setOnClickListener {
                        // Opening the activity dialog shows the ActivityView overlay and makes the
                        // main content layout non-focusable while the dialog is up.
                        view.findViewById<ActivityView>(R.id.dialog_activity).visibility = View.VISIBLE
                        view.findViewById<LinearLayout>(R.id.content).isFocusable = false

                        // The new activity carries only this day's timecard. The ids of cost codes
                        // already on the day go along with it, with null ids dropped and an empty
                        // list when activities is null.
                        view.findViewById<ActivityView>(R.id.dialog_activity).setData(
                                ActivityViewModel(
                                        viewModel,
                                        ActivityToShow(null, null, (binder.data as TimeSheetViewModel.TimeSheetDay).timecard, null),
                                        (binder.data as TimeSheetViewModel.TimeSheetDay).activities?.map { (it.costcode?.id) }?.filterNotNull().orEmpty()
                                ),
                                this,
                                // Adds the saved activity to the day, records the day so its
                                // details stay expanded after the rebind, and closes the dialog.
                                ActivityResultHandler(binder, this, recyclerViewAdapter, view)
                        )
                    }

                    (binder.data as TimeSheetViewModel.TimeSheetDay).activities?.let {
                        // A fresh adapter is built on every bind, so nested activity rows always
                        // reflect the day's current list. Days with null activities get no
                        // adapter.
                        val adapter = ActivitiesAdapter(
                                it,
                                this,
                                viewModel,
                                view,
                                binder.data as TimeSheetViewModel.TimeSheetDay
                        )
                        // This local list is the row's nested activities list and shadows the
                        // screen-level recyclerView declared above.
                        val recyclerView = (binder.viewHolder as DayViewHolder).activities
                        recyclerView.setHasFixedSize(true)
                        recyclerView.layoutManager = LinearLayoutManager(this.activity)
                        recyclerView.adapter = adapter
                    } ?: run {
                        (binder.viewHolder as DayViewHolder).activities.adapter = null
                    }

                    (binder.viewHolder as DayViewHolder).item.setOnClickListener {
                        // The row header acts as a toggle. Collapsing clears lastEditedDay and
                        // expanding records this row's day, so the choice survives the next
                        // rebind.
                        if ((binder.viewHolder as DayViewHolder).details.visibility == View.VISIBLE) {
                            lastEditedDay = null
                            (binder.viewHolder as DayViewHolder).details.visibility = View.GONE
                            (binder.viewHolder as DayViewHolder).itemArrowDown.setImageResource(R.drawable.ic_keyboard_arrow_down)
                        } else {
                            lastEditedDay = (binder.data as TimeSheetViewModel.TimeSheetDay).day
                            (binder.viewHolder as DayViewHolder).details.visibility = View.VISIBLE
                            (binder.viewHolder as DayViewHolder).itemArrowDown.setImageResource(R.drawable.ic_keyboard_arrow_up)
                        }
                    }
                    // Holders are recycled, so expanded state is re-applied on every bind from
                    // lastEditedDay rather than being left as the holder had it.
                    if (lastEditedDay == (binder.data as TimeSheetViewModel.TimeSheetDay).day) {
                        (binder.viewHolder as DayViewHolder).details.visibility = View.VISIBLE
                        (binder.viewHolder as DayViewHolder).itemArrowDown.setImageResource(R.drawable.ic_keyboard_arrow_up)
                    } else {
                        (binder.viewHolder as DayViewHolder).details.visibility = View.GONE
                        (binder.viewHolder as DayViewHolder).itemArrowDown.setImageResource(R.drawable.ic_keyboard_arrow_down)
                    }

                    // Editable fields and add activity button visibility
                    if (viewModel.timesheetState.value == TimeSheetViewModel.Companion.TIMESHEET_STATE.EDIT || viewModel.timesheetState.value == TimeSheetViewModel.Companion.TIMESHEET_STATE.CREATE) {
                        (binder.viewHolder as DayViewHolder).startValueEditIcon.visibility = View.VISIBLE
                        (binder.viewHolder as DayViewHolder).addActivity.visibility = View.VISIBLE
                        (binder.viewHolder as DayViewHolder).startLayout.isEnabled = true

                        // Editing unlocks step by step based on the text set earlier in this bind.
                        // A non-empty start enables meal start and end, and a non-empty meal start
                        // also enables meal duration. Example: start "08:00" with no meal start
                        // makes start, meal start and end editable, but not duration.
                        if ((binder.viewHolder as DayViewHolder).startValue.text.isNotEmpty()) {
                            (binder.viewHolder as DayViewHolder).mealStartEditIcon.visibility = View.VISIBLE
                            (binder.viewHolder as DayViewHolder).mealStartLayout.isEnabled = true
                            if ((binder.viewHolder as DayViewHolder).mealStartValue.text.isNotEmpty()) {
                                (binder.viewHolder as DayViewHolder).mealDurationValueEditIcon.visibility = View.VISIBLE
                                (binder.viewHolder as DayViewHolder).mealDurationLayout.isEnabled = true
                            }
                            (binder.viewHolder as DayViewHolder).endValueEditIcon.visibility = View.VISIBLE
                            (binder.viewHolder as DayViewHolder).endLayout.isEnabled = true
                        }
                    } else {
                        (binder.viewHolder as DayViewHolder).startValueEditIcon.visibility = View.INVISIBLE
                        // In VIEW state an admin or supervisor may still add activities, but none
                        // of the time fields; every other non-editable case hides the add button
                        // as well.
                        if (viewModel.timesheetState.value == TimeSheetViewModel.Companion.TIMESHEET_STATE.VIEW && viewModel.accountManager.isAdminOrSupervisor()) {
                            (binder.viewHolder as DayViewHolder).addActivity.visibility = View.VISIBLE
                        } else {
                            (binder.viewHolder as DayViewHolder).addActivity.visibility = View.INVISIBLE
                        }
                        (binder.viewHolder as DayViewHolder).startLayout.isEnabled = false
                        (binder.viewHolder as DayViewHolder).mealStartEditIcon.visibility = View.INVISIBLE
                        (binder.viewHolder as DayViewHolder).mealStartLayout.isEnabled = false
                        (binder.viewHolder as DayViewHolder).mealDurationValueEditIcon.visibility = View.INVISIBLE
                        (binder.viewHolder as DayViewHolder).mealDurationLayout.isEnabled = false
                        (binder.viewHolder as DayViewHolder).endValueEditIcon.visibility = View.INVISIBLE
                        (binder.viewHolder as DayViewHolder).endLayout.isEnabled = false
                    }
                })

        // Progress bar
        viewModel.loading.asObservable()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe({
                    // Progress indicator visibility follows the loading flag; GONE removes it from
                    // layout rather than just hiding it.
                    view.findViewById<CCSProgressView>(R.id.customProgressBar).visibility = if (it) View.VISIBLE else View.GONE
                })

        // Supervisor Name
        viewModel.supervisorName.asObservable()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe({
                    // supervisorName is also written by the supervisor chooser when a user is
                    // picked, so choosing a supervisor updates this header through this
                    // subscription.
                    view.findViewById<TextView>(R.id.supervisor).text = "Supervisor: " + it
                })
        viewModel.period.asObservable()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe({
                    // Period text is copied to the header as emitted.
                    view.findViewById<TextView>(R.id.period).text = it
                })
        viewModel.stage.asObservable()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe({
                    // Stage text is copied to the header as emitted.
                    view.findViewById<TextView>(R.id.stage).text = it
                })
        viewModel.showTotalHoursLayout.asObservable()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe({
                    // The weekly total row is removed from layout when false, not only hidden.
                    view.findViewById<LinearLayout>(R.id.totalHoursLayout).visibility = if (it) View.VISIBLE else View.GONE
                })
        viewModel.totalWeeklyHoursValue.asObservable()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe({
                    // Weekly total hours text as the view model formats it.
                    view.findViewById<TextView>(R.id.totalWeeklyHoursValue).text = it
                })
        viewModel.showSignatureBlock.asObservable()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe({
                    // Controls the block that holds the signature pad for a new signature.
                    if (it) {
                        view.findViewById<LinearLayout>(R.id.signatureBlock).visibility = View.VISIBLE
                    } else {
                        view.findViewById<LinearLayout>(R.id.signatureBlock).visibility = View.GONE
                    }
                })
        viewModel.signatureImage.asObservable()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe({
                    // An existing signature image is shown only when it has a non-null url;
                    // otherwise its block is removed from layout. The placeholder drawable is
                    // shown while the image loads, and the empty callback ignores load results.
                    if (it?.url != null) {
                        view.findViewById<LinearLayout>(R.id.signatureViewBlock).visibility = View.VISIBLE
                        val mainImage = view.findViewById<ImageView>(R.id.containerSignature)
                        mainImage.setImage(it, R.drawable.image_picker_placeholder, Callback.EmptyCallback())
                    } else {
                        view.findViewById<LinearLayout>(R.id.signatureViewBlock).visibility = View.GONE
                    }
                })
        viewModel.showSubmitButton.asObservable()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe({
                    // Submit, approve and save visibility each follow their own view-model flag.
                    // Whether submit is enabled is set separately by the signature pad listeners.
                    if (it) {
                        view.findViewById<Button>(R.id.submit).visibility = View.VISIBLE
                    } else {
                        view.findViewById<Button>(R.id.submit).visibility = View.GONE
                    }
                })
        viewModel.showApproveButton.asObservable()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe({
                    // Approve button visibility follows showApproveButton.
                    if (it) {
                        view.findViewById<Button>(R.id.approve).visibility = View.VISIBLE
                    } else {
                        view.findViewById<Button>(R.id.approve).visibility = View.GONE
                    }
                })
        viewModel.showSaveButton.asObservable()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe({
                    // Save button visibility follows showSaveButton; in CREATE state it is enabled
                    // when an employee is chosen.
                    if (it) {
                        view.findViewById<Button>(R.id.saveTimeSheetBtn).visibility = View.VISIBLE
                    } else {
                        view.findViewById<Button>(R.id.saveTimeSheetBtn).visibility = View.GONE
                    }
                })
        viewModel.submitted.asObservable()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe({
                    // A true value closes this screen through the router; false emissions are
                    // ignored.
                    if (it) {
                        router.handleBack()
                    }
                })

        viewModel.textHint.asObservable()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe({
                    view.findViewById<TextView>(R.id.textHint).text = it
                })

        viewModel.timesheetState.asObservable()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe({
                    // The supervisor edit icon is shown only in EDIT state.
                    if (it == TimeSheetViewModel.Companion.TIMESHEET_STATE.EDIT) {
                        view.findViewById<ImageView>(R.id.supervisorEditIcon).visibility = View.VISIBLE
                    } else {
                        view.findViewById<ImageView>(R.id.supervisorEditIcon).visibility = View.GONE
                    }
                })
        // Switches the header from the supervisor display layout to the chooser layout.
        view.findViewById<ImageView>(R.id.supervisorEditIcon).setOnClickListener {
            view.findViewById<ConstraintLayout>(R.id.supervisorLayout).visibility = View.GONE
            view.findViewById<ConstraintLayout>(R.id.supervisorChooserLayout).visibility = View.VISIBLE
        }
        // Switches back to the display layout and also removes the user list, so the chooser
        // reopens collapsed.
        view.findViewById<ImageView>(R.id.supervisorChooserEditIcon).setOnClickListener {
            view.findViewById<ConstraintLayout>(R.id.supervisorLayout).visibility = View.VISIBLE
            view.findViewById<ConstraintLayout>(R.id.supervisorChooserLayout).visibility = View.GONE
            view.findViewById<RecyclerView>(R.id.userChooserRecycleView).visibility = View.GONE
        }
        // Signature Pad
        view.findViewById<SignaturePadWithKeyboardCheck>(R.id.signaturePad).setOnSignedListener(object : SignaturePad.OnSignedListener {
            // Starting a stroke clears the signed flag until the pad reports a finished signature,
            // and hides the hint text.
            override fun onStartSigning() {
                viewModel.signed = false
                view.findViewById<TextView>(R.id.signatureHint).visibility = View.GONE
            }

            // A finished signature marks the view model as signed and turns submit on with the
            // accent color.
            override fun onSigned() {
                viewModel.signed = true
                view.findViewById<Button>(R.id.submit).setBackgroundColor(getColor(R.color.colorAccent))
                view.findViewById<Button>(R.id.submit).isEnabled = true
            }

            // Clearing resets only the flag. Disabling the submit button is done by the remove
            // icon's listener.
            override fun onClear() {
                viewModel.signed = false
            }
        })
        // Removing the signature clears the pad, shows the hint again and greys out and disables
        // submit until a new signature is drawn.
        view.findViewById<ImageView>(R.id.signatureRemove).setOnClickListener {
            view.findViewById<SignaturePadWithKeyboardCheck>(R.id.signaturePad).clear()
            view.findViewById<TextView>(R.id.signatureHint).visibility = View.VISIBLE
            view.findViewById<Button>(R.id.submit).setBackgroundColor(getColor(R.color.timesheet_border))
            view.findViewById<Button>(R.id.submit).isEnabled = false
        }

        // Submit first checks connectivity, then needs createFileUri to return non-null before it
        // writes the signature bitmap to the file named by cameraFileFilename. A null result ends
        // the click without a dialog or a submit.
        view.findViewById<Button>(R.id.submit).setOnClickListener {

            if (viewModel.hasInternetConnection()) {
                if (createFileUri() != null) {
                    // The file name is read after createFileUri has been called, and the view
                    // model receives this file's absolute path.
                    val file = File(cameraFileFilename)
                    try {
                        val out = FileOutputStream(file)
                        // The signature is saved as a JPEG at quality 70.
                        view.findViewById<SignaturePadWithKeyboardCheck>(R.id.signaturePad).signatureBitmap.compress(Bitmap.CompressFormat.JPEG, 70, out)
                        out.flush()
                        out.close()
                    } catch (e: IOException) {
                        return@setOnClickListener
                    } catch (e: RuntimeException) {
                        return@setOnClickListener
                    }
                    // If compressing or writing fails, the IOException or RuntimeException ends
                    // the click here, and submit is not called.
                    viewModel.submit(file.absolutePath)
                }
            }else{
                // With no connection only an attention dialog is shown, and nothing is written.
                showAttentionDialogWithoutCancel(R.string.network_error_timesheet, null)
            }

        }
        view.findViewById<Button>(R.id.approve).setOnClickListener {
            // Approval is handled entirely by the view model.
            viewModel.approve()
        }
        view.findViewById<Button>(R.id.saveTimeSheetBtn).setOnClickListener {
            // Saving is handled entirely by the view model, with no local validation here.
            viewModel.save()
        }
    }

    /**
     * Assigned only by onBindEmployeeChooserView, so it stays null outside CREATE state.
     */
    private var employeeDataAdapter: UsersRxDiffRecyclerViewAdapter? = null

    /**
     * Employee chooser used in CREATE state: typed text feeds the view model's search query, the
     * chooser header toggles the shared user list, and picking a row sets the employee and
     * collapses the list again.
     */
    private fun onBindEmployeeChooserView(view: View) {

        view.findViewById<ConstraintLayout>(R.id.employeeMainLayout).visibility = View.VISIBLE

        val employeeChooserEditText = view.findViewById<ClearableAutoEditText>(R.id.employeeChooserEditText)
        // Every text change is turned into a String and pushed into userSearchQuery. The list
        // shown below comes from the view model's userList.
        RxTextView.textChanges(employeeChooserEditText)
                .map({ it.toString() })
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .bindTo(viewModel.userSearchQuery)

        val employeeChooser = view.findViewById<RelativeLayout>(R.id.employeeChooser)
        RxView.clicks(employeeChooser)
                .map(VoidToUnit)
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe({
                    // List visibility is read before any animation starts. The same flag is passed
                    // to the text, list and arrow animations so they move together, and the
                    // keyboard is hidden when the list was visible at the click.
                    val isListVisible = view.findViewById<RecyclerView>(R.id.userChooserRecycleView).visibility == View.VISIBLE
                    view.findViewById<TextView>(R.id.employeeChooserText).animateViewToView(view.findViewById(R.id.employeeChooserEditText), isListVisible)
                    view.findViewById<RecyclerView>(R.id.userChooserRecycleView).animateDropDown(isListVisible)
                    view.findViewById<ImageView>(R.id.employeeChooserDropdownArrow).animateDropDownArrow(isListVisible)

                    if (isListVisible) {
                        view.findViewById<ClearableAutoEditText>(R.id.employeeChooserEditText).hideKeyboardWithAppWindowToken()
                    }
                })

        viewModel.choosedUser.asObservable()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe(
                        {
                            // Choosing an employee shows the name and enables the save button with
                            // the accent color. A null choice clears the name but leaves the
                            // button as it was.
                            if (it != null) {
                                view.findViewById<TextView>(R.id.employeeChooserText).text = viewModel.userObjectToNameSurname(it)
                                view.findViewById<Button>(R.id.saveTimeSheetBtn).setBackgroundColor(getColor(R.color.colorAccent))
                                view.findViewById<Button>(R.id.saveTimeSheetBtn).isEnabled = true
                            } else {
                                view.findViewById<TextView>(R.id.employeeChooserText).text = ""
                            }
                        }
                )

        // 1. Create the adapter
        employeeDataAdapter = UsersRxDiffRecyclerViewAdapter(
                viewModel.userList.asObservable(),
                bindToLifecycle<Any?>() as Observable.Transformer<List<InternalUser>, List<InternalUser>>,
                ::getUserViewHolder
        )
        // 2. ViewBinding
        employeeDataAdapter!!.viewBindingSubject.asObservable()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe({ binder ->
                    (binder.viewHolder as UserViewHolder).itemView.setBackgroundColor(if (binder.position % 2 == 0) getColor(R.color.primaryListBackground) else getColor(R.color.secondaryListBackground))
                    // Picking a row clicks the chooser header programmatically, so the same toggle
                    // that opened the list also collapses it.
                    bindEmployeeViewHolder(binder.viewHolder as UserViewHolder, binder.data as InternalUser, object : ClickListener {
                        override fun onClick() {
                            view.findViewById<RelativeLayout>(R.id.employeeChooser).performClick()
                        }
                    })
                })
        // 3. Attach the adapter to the list
        val recyclerView = view.findViewById<RecyclerView>(R.id.userChooserRecycleView)
        // Both chooser paths use the same userChooserRecycleView; only one path runs per bind, so
        // the list gets exactly one adapter.
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = employeeDataAdapter
    }

    /**
     * Sets the name and subscribes to clicks on the row root. RxView.clicks installs a click
     * listener on subscribe, so a rebind replaces the previous listener with one for the new user.
     */
    private fun bindEmployeeViewHolder(viewHolder: UserViewHolder, data: InternalUser, clickListener: ClickListener) {
        viewHolder.userName.text = viewModel.userObjectToNameSurname(data)
        RxView.clicks(viewHolder.rootView)
                .map(VoidToUnit)
                .subscribe({
                    // The employee is updated before the collapse callback runs.
                    viewModel.updateEmployee(data)
                    clickListener.onClick()
                })
    }

    // Supervisor chooser
    private fun onBindSupervisorChooserView(view: View) {

        // Supervisor chooser used outside CREATE state. It mirrors the employee chooser, but a
        // chosen user is written to supervisorName instead of enabling the save button.
        view.findViewById<ConstraintLayout>(R.id.supervisorMainLayout).visibility = View.VISIBLE

        val supervisorChooserEditText = view.findViewById<ClearableAutoEditText>(R.id.supervisorChooserEditText)
        RxTextView.textChanges(supervisorChooserEditText)
                .map({ it.toString() })
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .bindTo(viewModel.userSearchQuery)

        val supervisorChooser = view.findViewById<RelativeLayout>(R.id.supervisorChooser)
        RxView.clicks(supervisorChooser)
                .map(VoidToUnit)
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe({
                    val isListVisible = view.findViewById<RecyclerView>(R.id.userChooserRecycleView).visibility == View.VISIBLE
                    view.findViewById<TextView>(R.id.supervisorChooserText).animateViewToView(view.findViewById(R.id.supervisorChooserEditText), isListVisible)
                    view.findViewById<RecyclerView>(R.id.userChooserRecycleView).animateDropDown(isListVisible)
                    view.findViewById<ImageView>(R.id.supervisorChooserDropdownArrow).animateDropDownArrow(isListVisible)

                    if (isListVisible) {
                        view.findViewById<ClearableAutoEditText>(R.id.supervisorChooserEditText).hideKeyboardWithAppWindowToken()
                    }
                })

        viewModel.choosedUser.asObservable()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe(
                        {
                            if (it != null) {
                                view.findViewById<TextView>(R.id.supervisorChooserText).text = viewModel.userObjectToNameSurname(it)
                            } else {
                                view.findViewById<TextView>(R.id.supervisorChooserText).text = ""
                            }
                            // The chosen name goes back into supervisorName. Example: picking a
                            // user whose name renders as "Jane Doe" makes the header read
                            // "Supervisor: Jane Doe", and a null choice yields "Supervisor: " with
                            // an empty name.
                            viewModel.supervisorName.value = view.findViewById<TextView>(R.id.supervisorChooserText).text.toString()
                        }
                )

        // 1. Create the adapter
        supervisorDataAdapter = UsersRxDiffRecyclerViewAdapter(
                viewModel.userList.asObservable(),
                bindToLifecycle<Any?>() as Observable.Transformer<List<InternalUser>, List<InternalUser>>,
                ::getUserViewHolder
        )
        // 2. ViewBinding
        supervisorDataAdapter!!.viewBindingSubject.asObservable()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe({ binder ->
                    (binder.viewHolder as UserViewHolder).itemView.setBackgroundColor(if (binder.position % 2 == 0) getColor(R.color.primaryListBackground) else getColor(R.color.secondaryListBackground))
                    // As with employees, picking a row clicks the chooser header so the list
                    // collapses after the selection.
                    bindSupervisorsViewHolder(binder.viewHolder as UserViewHolder, binder.data as InternalUser, object : ClickListener {
                        override fun onClick() {
                            view.findViewById<RelativeLayout>(R.id.supervisorChooser).performClick()
                        }
                    })
                })
        // 3. Attach the adapter to the list
        val recyclerView = view.findViewById<RecyclerView>(R.id.userChooserRecycleView)
        // Same shared list view as the employee chooser; it receives the supervisor adapter
        // instead.
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = supervisorDataAdapter
    }

    /**
     * Sets the name and subscribes to clicks on the row root; each rebind replaces the row's click
     * listener.
     */
    private fun bindSupervisorsViewHolder(viewHolder: UserViewHolder, data: InternalUser, clickListener: ClickListener) {
        viewHolder.userName.text = viewModel.userObjectToNameSurname(data)
        RxView.clicks(viewHolder.rootView)
                .map(VoidToUnit)
                .subscribe({
                    // The supervisor is updated before the chooser collapses.
                    viewModel.updateSupervisor(data)
                    clickListener.onClick()
                })
    }

    /**
     * View holder factory shared by both chooser adapters; the row_user layout is inflated with
     * the parent's context but not attached.
     */
    private fun getUserViewHolder(parent: ViewGroup): UserViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.row_user, parent, false)
        return UserViewHolder(view)
    }

    /**
     * Callback run after a user row is picked, used to collapse the chooser that owns the list.
     */
    interface ClickListener {
        fun onClick()
    }

    /**
     * Row views are looked up lazily through bindView on first access.
     */
    class UserViewHolder(view: View) : RxViewHolder(view) {
        val rootView: View by bindView(R.id.row_user_root)
        val userName: TextView by bindView(R.id.user_tv)
    }

    /**
     * Typed alias of RxRecyclerViewAdapter for user rows. As an inner class, each instance belongs
     * to one controller.
     */
    inner class UsersRxDiffRecyclerViewAdapter(
            data: Observable<List<InternalUser>>,
            lifecycleTransformer: Observable.Transformer<List<InternalUser>, List<InternalUser>>,
            viewHolderFactory: ((ViewGroup) -> UserViewHolder)
    ) : RxRecyclerViewAdapter<UserViewHolder, InternalUser>(data, lifecycleTransformer, viewHolderFactory) {
    }

    /**
     * All row views are looked up once at construction, so binding never searches the view tree
     * again.
     */
    class DayViewHolder(view: View) : RxViewHolder(view) {
        val item: LinearLayout = view.findViewById(R.id.item)
        val itemArrowDown: ImageView = view.findViewById(R.id.itemArrowDown)
        val dayName: TextView = view.findViewById(R.id.dayName)
        val totalHoursValue: TextView = view.findViewById(R.id.totalHoursValue)
        val startLayout: LinearLayout = view.findViewById(R.id.startLayout)
        val startValue: TextView = view.findViewById(R.id.startValue)
        val startValueEditIcon: ImageView = view.findViewById(R.id.startValueEditIcon)
        val mealStartLayout: LinearLayout = view.findViewById(R.id.mealStartLayout)
        val mealStartValue: TextView = view.findViewById(R.id.mealStartValue)
        val mealStartEditIcon: ImageView = view.findViewById(R.id.mealStartValueEditIcon)
        val mealDurationLayout: LinearLayout = view.findViewById(R.id.mealDurationLayout)
        val mealDurationValueEditIcon: ImageView = view.findViewById(R.id.mealDurationValueEditIcon)
        val mealDurationValue: TextView = view.findViewById(R.id.mealDurationValue)
        val endLayout: LinearLayout = view.findViewById(R.id.endLayout)
        val endValue: TextView = view.findViewById(R.id.endValue)
        val endValueEditIcon: ImageView = view.findViewById(R.id.endValueEditIcon)
        val details: ConstraintLayout = view.findViewById(R.id.details)
        val addActivity: ImageView = view.findViewById(R.id.addActivityIcon)
        val activities: RecyclerView = view.findViewById(R.id.activities)
    }

    // <editor-fold desc="Activities">
    class ActivityViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Name and hours labels for one activity row.
         */
        val activityName: TextView = view.findViewById(R.id.activityName)
        val activityHoursValue: TextView = view.findViewById(R.id.activityHoursValue)
    }

    /**
     * Plain adapter for one day's activities, built fresh on every day-row bind. It keeps the
     * controller, view model, root view and day so a row click can open the shared activity
     * dialog.
     */
    class ActivitiesAdapter(
            val activities: MutableList<ActivityToShow>,
            val rootController: TimeSheetController,
            private val rootViewModel: TimeSheetViewModel,
            val parentView: View,
            val day: TimeSheetViewModel.TimeSheetDay
    ) : RecyclerView.Adapter<ActivityViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActivityViewHolder {
            return ActivityViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_timesheet_activity, parent, false))
        }

        override fun onBindViewHolder(holder: ActivityViewHolder, position: Int) {
            // Alternating backgrounds use the row position within this day's list, independent of
            // the day's own color.
            holder.itemView.setBackgroundColor(if (position % 2 == 0) holder.itemView.getColor(R.color.primaryListBackground) else holder.itemView.getColor(R.color.secondaryListBackground))

            // Any missing cost code or project part becomes an empty string, so the description is
            // built without null text.
            val costcode: CostCode? = activities[position].costcode

            val costcodeCode = costcode?.costcodeCode ?: ""
            val costCodeName = costcode?.name ?: ""
            val projectNumber = costcode?.project?.number ?: ""
            val projectName = costcode?.project?.name ?: ""


            // Cost code number and project number are rendered bold, each followed by its name.
            // Example: code "01" named "Labor" on project "100" named "Main" shows bold 01, Labor,
            // bold 100, Main.
            val description = Html.fromHtml("<font><b>" + costcodeCode + "</b></font> " + costCodeName + "\n<font><b>" + projectNumber + "</b></font> " + projectName)
            holder.activityName.text = description
            // The float duration is converted to an hours-and-minutes string for the hours column.
            holder.activityHoursValue.text = TimeUtils.convertFloatToHoursAndMinutes(activities[position].duration)

            holder.itemView.setOnClickListener {
                // Because && binds tighter than ||, the admin or supervisor check applies only to
                // VIEW state: CREATE and EDIT always allow editing an activity, while VIEW allows
                // it only for an admin or supervisor.
                if (rootViewModel.timesheetState.value == TimeSheetViewModel.Companion.TIMESHEET_STATE.CREATE || rootViewModel.timesheetState.value == TimeSheetViewModel.Companion.TIMESHEET_STATE.EDIT
                        || rootViewModel.timesheetState.value == TimeSheetViewModel.Companion.TIMESHEET_STATE.VIEW && rootViewModel.accountManager.isAdminOrSupervisor()) {
                    parentView.findViewById<ActivityView>(R.id.dialog_activity).visibility = View.VISIBLE
                    parentView.findViewById<LinearLayout>(R.id.content).isFocusable = false

                    // Opens the dialog on the existing activity, together with the day's cost code
                    // ids, which include this activity's own id. The result listener gets this
                    // adapter and the row position.
                    parentView.findViewById<ActivityView>(R.id.dialog_activity).setData(
                            ActivityViewModel(
                                    rootViewModel,
                                    activities[position],
                                    day.activities?.map { (it.costcode?.id) }?.filterNotNull().orEmpty()
                            ),
                            rootController,
                            ActivitiesAdapterResultListener(this, position)
                    )
                }
            }
        }

        /**
         * Row count is the current size of the activities list passed in.
         */
        override fun getItemCount(): Int {
            return activities.size
        }
    }
    // </editor-fold>
}
