/*
 * Screen that shows analytics items as a grid of circular progress tiles, with a spinner to pick
 * the chart type. The spinner is filled from the view model's chart types, and user picks flow
 * into selectedChartType. The stored choice is restored into the spinner. The grid's adapter
 * observes analyticsItems, and each bound row is filled through the adapter's binding subject.
 */
package com.elrilix.whitelabel.controller

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.base.BaseController
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.util.bindToLifecycle
import com.elrilix.whitelabel.util.RxRecyclerViewAdapter
import com.elrilix.whitelabel.util.RxViewHolder
import com.elrilix.whitelabel.viewmodel.AnalyticItemViewModel
import com.elrilix.whitelabel.viewmodel.AnalyticsViewModel
import com.elrilix.whitelabel.viewmodel.AnalyticsViewModel.ChartType
import com.elrilix.whitelabel.widget.CircularProgressBar
import com.jakewharton.rxbinding.widget.RxAdapterView

class AnalyticsController : BaseController<AnalyticsViewModel> {

  override val layoutResId: Int
  override val menuResId: Int

  /**
   * Bundle constructor used when the controller is recreated from saved state; both constructors
   * set the same layout and menu.
   */
  constructor(bundle: Bundle) : super(bundle) {
    layoutResId = R.layout.controller_analytics
    menuResId = R.menu.support_home
  }

  constructor(viewModel: AnalyticsViewModel) : super(viewModel) {
    layoutResId = R.layout.controller_analytics
    menuResId = R.menu.support_home
  }


  override fun onBindView(view: View) {
    super.onBindView(view)

    val spinner = view.findViewById<Spinner>(R.id.spnChart)
    spinner.adapter = ArrayAdapter(activity!!,
        R.layout.support_simple_spinner_dropdown_item,
        android.R.id.text1,
        viewModel.chartTypes)

    RxAdapterView.itemSelections(view.findViewById<Spinner>(R.id.spnChart))
        .skip(1) // Don't handle the initial selection of position 0
        .map { view.findViewById<Spinner>(R.id.spnChart).selectedItem as ChartType }
        .bindToLifecycle(this)
        .bindTo(viewModel.selectedChartType)

    // Matches by reference, so the type must be the same instance held in chartTypes; no match
    // gives -1.
    val selectedChartTypeIndex = viewModel.chartTypes.indexOfFirst { it === viewModel.selectedChartType.value }
    view.findViewById<Spinner>(R.id.spnChart).setSelection(selectedChartTypeIndex)

    val adapter = RxRecyclerViewAdapter(
        viewModel.analyticsItems.asObservable(),
        bindToLifecycle(),
        {
          ViewHolder(LayoutInflater.from(it.context)
              .inflate(R.layout.row_analytics_item, it, false))
        }
    )

    val rv = view.findViewById<RecyclerView>(R.id.recyclerView)
    // Two columns in portrait, three in any other orientation, such as landscape.
    val columnCount =
        if (rv.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) 2 else 3
    rv.setHasFixedSize(false)
    rv.layoutManager = GridLayoutManager(activity, columnCount)
    rv.adapter = adapter

    // Each bind event pairs a holder with its item; both are cast, so rows must be this ViewHolder
    // and items must be AnalyticItemViewModel.
    adapter.viewBindingSubject.asObservable()
        .bindToLifecycle(this)
        .subscribe({ viewBind ->
          (viewBind.viewHolder as ViewHolder).progressBar.progress = (viewBind.data as AnalyticItemViewModel).circlePercent
          (viewBind.viewHolder as ViewHolder).tvCenter.text = (viewBind.data as AnalyticItemViewModel).circleText
          (viewBind.viewHolder as ViewHolder).tvFooter.text = (viewBind.data as AnalyticItemViewModel).footerText
        })
  }

  /**
   * Looks up the tile's progress ring and two labels once per inflated row; a missing id fails at
   * once through the non-null assertion.
   */
  class ViewHolder(view: View) : RxViewHolder(view) {
    val progressBar: CircularProgressBar = view.findViewById<CircularProgressBar>(R.id.progressBar)!!
    val tvCenter: TextView = view.findViewById<TextView>(R.id.tvCenter)!!
    val tvFooter: TextView = view.findViewById<TextView>(R.id.tvFooter)!!
  }
}
