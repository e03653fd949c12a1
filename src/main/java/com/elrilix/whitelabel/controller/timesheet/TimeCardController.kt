/*
 * Shows a grid menu of time-card sections, one tile per TimeCardItemViewModel in the view model's
 * timecardItems. RxRecyclerViewAdapter inflates the tiles and emits a bind event for each one; the
 * subscription fills in the title and icon, plus a timesheet count or time-card status on the two
 * tiles that carry one. Tapping a tile pushes the controller for that section with horizontal
 * transitions. A second subscription rebinds every tile when timesheetsCount changes, so the count
 * text stays current.
 */
package com.elrilix.whitelabel.controller.timesheet

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.base.BaseController
import com.elrilix.whitelabel.util.RxRecyclerViewAdapter
import com.elrilix.whitelabel.util.RxViewHolder
import com.elrilix.whitelabel.util.bindToLifecycle
import com.elrilix.whitelabel.viewmodel.DailyReportsViewModel
import com.elrilix.whitelabel.viewmodel.MyTimeCardViewModel
import com.elrilix.whitelabel.viewmodel.TMTicketsViewModel
import com.elrilix.whitelabel.viewmodel.TimeCardItemViewModel
import com.elrilix.whitelabel.viewmodel.TimeCardViewModel
import com.elrilix.whitelabel.viewmodel.TimeSheetListViewModel

import rx.Observable

class TimeCardController : BaseController<TimeCardViewModel> {
    override val layoutResId = R.layout.controller_timecard
    override val menuResId = R.menu.timecard_menu

    /**
     * Conductor needs a Bundle constructor to recreate the controller from saved state; the
     * view-model constructor is for creating it in code.
     */
    constructor(bundle: Bundle) : super(bundle)

    constructor(viewModel: TimeCardViewModel) : super(viewModel)

    override fun onBindView(view: View) {

        // Observable.just emits the item list once, so the tile set is fixed; later refreshes go
        // through onDataChanged rather than a new list.
        val adapter = RxRecyclerViewAdapter<ViewHolder, TimeCardItemViewModel>(
                Observable.just(viewModel.timecardItems),
                bindToLifecycle(),
                { parent ->
                    val view = LayoutInflater.from(parent.context)
                            .inflate(R.layout.row_timecard_menu_item, parent, false)

                    return@RxRecyclerViewAdapter ViewHolder(view = view)
                }
        )

        view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            // Tells RecyclerView that adapter changes do not alter its own size, so rebinding the
            // tiles skips a relayout of the list itself.
            setHasFixedSize(true)
            // Two columns in portrait and three for any other orientation, so four tiles take two
            // rows either way.
            layoutManager = GridLayoutManager(
                    activity,
                    if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
                        2 else 3)
            this.adapter = adapter
        }

        // Each bind event carries the holder and its data item; the middle component is not needed
        // here.
        adapter.viewBindingSubject
                .asObservable()
                .bindToLifecycle(this)
                .subscribe { (viewHolder, _, data) ->
                    with(
                            (viewHolder as ViewHolder),
                            {
                                // resources can be null while the view is detached, which leaves
                                // the title text null.
                                textView.text = resources?.getString((data as TimeCardItemViewModel).title)
                                imageView.setImageResource(data.image)

                                // Visibility is set in both branches because recycled holders may
                                // still show state from another tile.
                                if (data == TimeCardItemViewModel.TIMESHEETS) {
                                    additionalTextView.visibility = View.VISIBLE
                                    additionalTextView.text = viewModel.timesheetsCount.value.toString()
                                } else {
                                    additionalTextView.visibility = View.GONE
                                }

                                if (data == TimeCardItemViewModel.MY_TIMECARD) {
                                    additionalTextView2.visibility = View.VISIBLE
                                    additionalTextView2.text = viewModel.myTimeCardStatus
                                } else {
                                    additionalTextView2.visibility = View.GONE
                                }
                            }
                    )

                    // The listener is replaced on every bind, so it always matches the item
                    // currently bound to this holder.
                    viewHolder.itemView.setOnClickListener {
                        router.pushController(
                                RouterTransaction.with(
                                        when (data as TimeCardItemViewModel) {
                                            // Each tap creates a fresh view model, so the pushed
                                            // screen starts with new state.
                                            TimeCardItemViewModel.MY_TIMECARD -> MyTimeCardController(MyTimeCardViewModel.create())
                                            TimeCardItemViewModel.TIMESHEETS -> TimeSheetListController(TimeSheetListViewModel.create())
                                            TimeCardItemViewModel.DAILY_REPORTS -> DailyReportsController(DailyReportsViewModel.create())
                                            TimeCardItemViewModel.T_AND_M_TICKETS -> TMTicketsController(TMTicketsViewModel.create())
                                        }
                                )
                                        .pushChangeHandler(HorizontalChangeHandler())
                                        .popChangeHandler(HorizontalChangeHandler())
                        )
                    }
                }

        // Refresh the tiles whenever the timesheet count changes
        viewModel.timesheetsCount
                .asObservable()
                .bindToLifecycle(this)
                .subscribe {
                    // Rebinds all tiles so the TIMESHEETS tile reads the new timesheetsCount
                    // value.
                    adapter.onDataChanged()
                }
    }

    /**
     * Looks up the four child views once when the row is inflated, so binding does not search the
     * layout again.
     */
    class ViewHolder(view: View) : RxViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.imageView)
        val textView: TextView = view.findViewById(R.id.textView)
        val additionalTextView: TextView = view.findViewById(R.id.additionalTextView)
        val additionalTextView2: TextView = view.findViewById(R.id.additionalTextView2)
    }
}
