/*
 * Shows the main menu as a grid of tiles, one for each entry in the view model's menu items, and
 * opens the matching screen when a tile is tapped. onBindView creates an adapter that receives the
 * item list once. It fills each row from the adapter's view-binding events and rebinds the rows
 * whenever the open-issues count changes, so the count tile stays current. Once the list is wired,
 * it either asks about analytics tracking (first time) or turns analytics back on if it was
 * enabled, and then requests the notification permission.
 */
package com.elrilix.whitelabel.controller

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.timesheet.TimeCardController
import com.elrilix.whitelabel.controller.update.CheckUpdatesController
import com.elrilix.whitelabel.extensions.showCustomDialogWithoutCancel
import com.elrilix.whitelabel.util.RxRecyclerViewAdapter
import com.elrilix.whitelabel.util.RxViewHolder
import com.elrilix.whitelabel.util.bindToLifecycle
import com.elrilix.whitelabel.viewmodel.AnalyticsViewModel
import com.elrilix.whitelabel.viewmodel.BatchReportingListViewModel
import com.elrilix.whitelabel.viewmodel.LessonListViewModel
import com.elrilix.whitelabel.viewmodel.MainMenuItemViewModel
import com.elrilix.whitelabel.viewmodel.MainMenuViewModel
import com.elrilix.whitelabel.viewmodel.OpenIssuesViewModel
import com.elrilix.whitelabel.viewmodel.ProjectListViewModel
import com.elrilix.whitelabel.viewmodel.SupportViewModel
import com.elrilix.whitelabel.viewmodel.TimeCardViewModel
import com.elrilix.whitelabel.widget.ClearTextView

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.onError

class MainMenuController : CheckUpdatesController<MainMenuViewModel> {
    constructor(bundle: Bundle) : super(bundle)
    constructor(viewModel: MainMenuViewModel) : super(viewModel)

    override val layoutResId: Int = R.layout.controller_menu
    override val menuResId: Int = R.menu.main_menu

    override fun onBindView(view: View) {
        super.onBindView(view)

        // The adapter gets one emission holding the whole item list. The lambda only inflates and
        // wraps a row. Text, icons and click handling are applied later by the viewBindingSubject
        // subscriber.
        val adapter = RxRecyclerViewAdapter(Observable.just(viewModel.menuItems), bindToLifecycle(),
                {
                    val v = LayoutInflater.from(it.context).inflate(R.layout.row_main_menu_item, it, false)
                    ViewHolder(v)
                }
        )

        view.findViewById<RecyclerView>(R.id.recyclerView).run {
            setHasFixedSize(true)

            // Portrait gives 2 columns and any other orientation gives 3, so a landscape device
            // shows three tiles per row.
            layoutManager = GridLayoutManager(activity, when (resources.configuration.orientation) {
                Configuration.ORIENTATION_PORTRAIT -> 2
                else -> 3
            })
            this.adapter = adapter
        }

        // Each new count value calls onDataChanged, which rebinds the rows so the OPEN_ISSUES tile
        // reads the latest value. Errors reach an empty handler and are ignored.
        viewModel.openIssuesCount.asObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .bindToLifecycle(this)
                .onError {  }
                .subscribe {
                    adapter.onDataChanged()
                }

        // The casts assume every binding event comes from this adapter, with a ViewHolder from the
        // inflater above and a MainMenuItemViewModel from menuItems.
        adapter.viewBindingSubject
                .asObservable()
                .bindToLifecycle(this)
                .subscribe {
                    (it.viewHolder as ViewHolder).textView.text = viewModel.title(it.data as MainMenuItemViewModel)
                    (it.viewHolder as ViewHolder).imageView.setImageResource((it.data as MainMenuItemViewModel).image)
                    // The open-issues tile shows a number instead of its icon. INVISIBLE keeps the
                    // icon's layout space, and the count is truncated by toInt, so 3.0 shows "3".
                    // The else branch resets both views because holders are reused for other
                    // items.
                    if (it.data == MainMenuItemViewModel.OPEN_ISSUES) {
                        (it.viewHolder as ViewHolder).imageView.visibility = View.INVISIBLE
                        (it.viewHolder as ViewHolder).additionalTextView.visibility = View.VISIBLE
                        (it.viewHolder as ViewHolder).additionalTextView.text = viewModel.openIssuesCount.value.toInt().toString()
                    } else {
                        (it.viewHolder as ViewHolder).imageView.visibility = View.VISIBLE
                        (it.viewHolder as ViewHolder).additionalTextView.visibility = View.GONE
                    }

                    (it.viewHolder as ViewHolder).itemView.setOnClickListener { v ->
                        val controller = when (it.data as MainMenuItemViewModel) {
                            // Each branch logs its analytics event before building the next
                            // screen. TIMECARD logs none. The result is assigned to a value, so
                            // every menu item needs a branch here.
                            MainMenuItemViewModel.PROJECTS -> {
                                viewModel.analytics.eventSelectProjects()
                                ProjectListController(ProjectListViewModel.create())
                            }
                            MainMenuItemViewModel.OPEN_ISSUES -> {
                                viewModel.analytics.eventSelectOpenIssues()
                                OpenIssuesController(OpenIssuesViewModel.create())
                            }
                            MainMenuItemViewModel.ANALYTICS -> {
                                viewModel.analytics.eventSelectGoals()
                                AnalyticsController(AnalyticsViewModel.create())
                            }
                            MainMenuItemViewModel.TIMECARD -> {
                                TimeCardController(TimeCardViewModel.create())
                            }
                            MainMenuItemViewModel.LESSONS_LEARNED -> {
                                viewModel.analytics.eventSelectLessonLearned()
                                LessonListController(LessonListViewModel.create())
                            }
                            MainMenuItemViewModel.BATCH_REPORTING -> {
                                viewModel.analytics.eventSelectBatchReports()
                                BatchReportingListController(BatchReportingListViewModel.create())
                            }
                            MainMenuItemViewModel.SUPPORT -> {
                                viewModel.analytics.eventSelectSupport()
                                SupportController(SupportViewModel.create())
                            }
                        }
                        // The destination is pushed on top of the menu, so back returns here. The
                        // same horizontal handler animates both the push and the pop.
                        router.pushController(RouterTransaction.with(controller)
                                .pushChangeHandler(HorizontalChangeHandler())
                                .popChangeHandler(HorizontalChangeHandler()))
                    }
                }

        // The dialog decides on the first run. On later runs analytics is turned on only if the
        // stored setting says it is enabled.
        if (!viewModel.analytics.isOptInAnalyticsTrackingAsked) {
            showOptInAnalyticTrackingDialog()
        } else {
            if (viewModel.analytics.isAnalyticsEnabled) {
                viewModel.analytics.turnOnAnalytics(viewModel.config.appId)
            }
        }

        launchRequestPostNotificationsPermission()
    }

    /**
     * When the controller has no activity, every string falls back to empty. The message resource
     * is a format string that receives the app name.
     */
    private fun showOptInAnalyticTrackingDialog() {
        val appName = activity?.getString(R.string.app_name) ?: ""
        val msg = activity?.let {
            String.format(it.getString(R.string.analytics_tracking_dialog_msg), appName)
        } ?: ""

        // This local helper shadows other getString functions inside this method and shares the
        // same empty fallback.
        fun getString(@StringRes resId: Int) = activity?.getString(resId) ?: ""

        showCustomDialogWithoutCancel("", msg, getString(R.string.analytics_tracking_dialog_opt_in),
            { firstTimeInitAnalytics(true) }, getString(R.string.analytics_tracking_dialog_opt_out),
            { firstTimeInitAnalytics(false) })
    }

    /**
     * The question is marked as asked whichever button was pressed, so the dialog is not shown
     * again. Only the opt-in path turns analytics on.
     */
    private fun firstTimeInitAnalytics(enabled: Boolean) {
        viewModel.analytics.setOptInAnalyticsTrackingAsked()
        if (enabled) {
            viewModel.analytics.turnOnAnalytics(viewModel.config.appId)
        }
    }

    /**
     * Each lookup uses !!, so a row layout missing any of these ids fails when the holder is
     * created.
     */
    class ViewHolder(view: View) : RxViewHolder(view) {
        val imageView = view.findViewById<ImageView>(R.id.imageView)!!
        val textView = view.findViewById<TextView>(R.id.textView)!!
        val additionalTextView = view.findViewById<ClearTextView>(R.id.additionalTextView)!!
    }
}
