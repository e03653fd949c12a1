/*
 * Lists one week's timesheets and lets the user move between weeks, open a sheet or start a new
 * one. onBindView feeds the view model's timesheetList into an RxRecyclerViewAdapter, and every
 * row-binding event fills and styles that row according to the view model's isSupervisor flag.
 * Clicking a row or the add button builds a TimeSheetViewModel and pushes a TimeSheetController.
 * The week arrows call the view model, and the combined first and last day of the week rewrite the
 * week label. All subscriptions are made before viewModel.init() runs at the end of binding.
 */
package com.elrilix.whitelabel.controller.timesheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.base.BaseController
import com.elrilix.whitelabel.extensions.getColor
import com.elrilix.whitelabel.extensions.showAttentionDialogWithoutCancel
import com.elrilix.whitelabel.model.DateOnlyDate
import com.elrilix.whitelabel.model.TimeSheet
import com.elrilix.whitelabel.util.CombinePair
import com.elrilix.whitelabel.util.RxRecyclerViewAdapter
import com.elrilix.whitelabel.util.RxViewHolder
import com.elrilix.whitelabel.util.TimeUtils
import com.elrilix.whitelabel.util.bindToLifecycle
import com.elrilix.whitelabel.viewmodel.TimeSheetListViewModel
import com.elrilix.whitelabel.viewmodel.TimeSheetViewModel
import com.elrilix.whitelabel.viewmodel.TimeSheetViewModel.Companion.TIMESHEET_STATE
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.jakewharton.rxbinding.view.clicks

import java.util.Date

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.onError

class TimeSheetListController : BaseController<TimeSheetListViewModel> {

    override val layoutResId = R.layout.controller_timesheet_list

    override val menuResId = R.menu.support_home

    /**
     * Conductor uses the Bundle constructor when it recreates a controller from saved state, while
     * the view-model constructor is for direct creation.
     */
    constructor(bundle: Bundle) : super(bundle) {}
    constructor(viewModel: TimeSheetListViewModel) : super(viewModel) {}

    override fun onBindView(view: View) {
        // The adapter takes the list observable, a lifecycle transformer and a factory that
        // inflates row_timesheet_item into a ViewHolder.
        val adapter = RxRecyclerViewAdapter(viewModel.timesheetList.asObservable(), bindToLifecycle<List<TimeSheet>>(), { parent ->
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_timesheet_item, parent, false)
            ViewHolder(view)
        })
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter
        // Each bound row emits a binding holding its holder, position and data. Backgrounds
        // alternate by position, so rows 0 and 2 get the primary colour and rows 1 and 3 get the
        // secondary one.
        adapter.viewBindingSubject.asObservable().bindToLifecycle(this)
                .subscribe { binding ->
                    binding.viewHolder.itemView.setBackgroundColor(getColor(if (binding.position % 2 == 0) R.color.primaryListBackground else R.color.secondaryListBackground))

                    // The add button's visibility and the nameTitle header are set per row
                    // binding, so with an empty list they keep whatever the layout declares.
                    if (viewModel.isSupervisor) {
                        view.findViewById<FloatingActionButton>(R.id.addFab).visibility = View.VISIBLE
                        view.findViewById<TextView>(R.id.nameTitle).text = resources?.getString(R.string.name)
                        // Supervisors see the sheet owner's name, and everyone else sees the
                        // supervisor's name. A null user or supervisor leaves the text null.
                        binding.viewHolder.nameValue.text = binding.data.user?.let { "${it.first_name} ${it.last_name}" }
                    } else {
                        view.findViewById<FloatingActionButton>(R.id.addFab).visibility = View.GONE
                        view.findViewById<TextView>(R.id.nameTitle).text = resources?.getString(R.string.supervisor_name)
                        binding.viewHolder.nameValue.text = binding.data.supervisor?.let { "${it.first_name} ${it.last_name}" }
                    }
                    binding.viewHolder.stageValue.text = binding.data.stage_value

                    // Icon is shown only when every day carries a green check
                    var greenCheckExists = false
                    // The loop stops at the first day whose greenCheck is not true. For example,
                    // [true, true, false] ends false. A null or empty list also leaves the icon
                    // hidden.
                    binding.data.hoursByDayList?.let { hoursByDayList ->
                        for (hoursByDay in hoursByDayList) {
                            greenCheckExists = hoursByDay.greenCheck == true
                            if (!greenCheckExists) break
                        }
                    }
                    binding.viewHolder.totalHoursIcon.visibility = if (greenCheckExists) View.VISIBLE else View.GONE

                    // Null hours leave the text null. Otherwise TimeUtils formats the float.
                    binding.viewHolder.totalHoursValue.text = binding.data.hours?.let { TimeUtils.convertFloatToHoursAndMinutes(it) }

                    binding.viewHolder.itemView.setOnClickListener {
                        // A row with a null id ignores clicks. The name passed on is empty unless
                        // both first and last name are set. The id list collects the supervisor
                        // ids of every sheet in the current list that shares this row's user id.
                        binding.data.id?.let { id ->
                            val vm = TimeSheetViewModel.create(
                                    id,
                                    "${if(binding.data.user?.first_name != null && binding.data.user?.last_name != null) "${binding.data.user!!.first_name} ${binding.data.user!!.last_name}" else ""}",
                                    binding.data.user?.id, binding.data.user?.employee_id,
                                    viewModel.timesheetList.value.filter { sheet ->
                                        sheet.user?.id == binding.data.user?.id
                                                && sheet.supervisor != null && sheet.supervisor!!.id != null
                                    }.map { it.supervisor!!.id!! },
                                    viewModel.getTimesheetState(binding.data),
                                    viewModel.getTimeSheetPeriodString(binding.data),
                                    viewModel.firstDayOfWeek.value.time,
                                    viewModel.lastDayOfWeek.value.time,
                                    binding.data.stage_value ?: "")
                            // A horizontal slide is used both for the push and for popping back.
                            router.pushController(RouterTransaction.with(TimeSheetController(vm))
                                    .pushChangeHandler(HorizontalChangeHandler())
                                    .popChangeHandler(HorizontalChangeHandler()))
                        }
                    }
                }

        // The arrows only ask the view model to shift the week. The label then updates through the
        // combineLatest subscription below.
        view.findViewById<ImageView>(R.id.previousWeekBtn).clicks().bindToLifecycle(this).subscribe { viewModel.previousWeek() }
        view.findViewById<ImageView>(R.id.nextWeekBtn).clicks().bindToLifecycle(this).subscribe { viewModel.nextWeek() }
        // combineLatest waits until both week bounds have a value and then re-emits on every
        // change. Pairs with a null bound are dropped, and the label is written on the main thread
        // as "start - end" using DateOnlyDate.format2.
        Observable.combineLatest(
                viewModel.firstDayOfWeek.asObservable(), viewModel.lastDayOfWeek.asObservable(), CombinePair<Date, Date>())
                .filter { it.first != null }
                .filter { it.second != null }
                .observeOn(AndroidSchedulers.mainThread())
                .onError { it.printStackTrace() }
                .bindToLifecycle(this)
                .subscribe { view.findViewById<EditText>(R.id.currentWeek).setText("${DateOnlyDate.format2(it.first.time)} - ${DateOnlyDate.format2(it.second.time)}") }

        // With no connection, a dialog with no cancel option is shown, and confirming it leaves
        // this screen via handleBack.
        if (!viewModel.hasInternetConnection()) showAttentionDialogWithoutCancel(R.string.network_error) { router.handleBack() }

        view.findViewById<FloatingActionButton>(R.id.addFab).clicks().bindToLifecycle(this)
                .subscribe {
                    // Create mode passes null for the id, name, user ids and supervisor list. It
                    // takes the period string straight from the week label and starts the stage as
                    // "Open".
                    val vm = TimeSheetViewModel.create(null, null, null, null, null,
                            TIMESHEET_STATE.CREATE,
                            view.findViewById<EditText>(R.id.currentWeek).text.toString(),
                            viewModel.firstDayOfWeek.value.time,
                            viewModel.lastDayOfWeek.value.time,
                            "Open")
                    // Unlike opening a row, this push sets no change handlers.
                    router.pushController(RouterTransaction.with(TimeSheetController(vm)))
                }
        // init runs last so that its first emissions reach subscriptions that already exist.
        viewModel.init()
    }


    /**
     * The holder looks up its four row views once, when it is constructed, so bindings reuse them.
     */
    class ViewHolder(view: View) : RxViewHolder(view) {
        val nameValue: TextView = view.findViewById(R.id.nameValue)
        val stageValue: TextView = view.findViewById(R.id.stageValue)
        val totalHoursIcon: ImageView = view.findViewById(R.id.totalHoursIcon)
        val totalHoursValue: TextView = view.findViewById(R.id.totalHoursValue)
    }
}
