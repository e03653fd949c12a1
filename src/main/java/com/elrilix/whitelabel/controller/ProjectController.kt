/*
 * Shows a project's sections as a list and either expands a row in place or opens that section's
 * screen when the row is tapped. The rows come from viewModel.rowItems, and each row is drawn by a
 * ViewHolder. Which row is expanded is stored only in viewModel.expandedPosition, which every
 * bound row watches. Each row's watch lasts until its holder is recycled, and all of them are
 * collected in one CompositeSubscription that is released when the lifecycle ends. onRowClick
 * turns a row item and an edit flag into an analytics event plus a destination controller, then
 * pushes that controller onto the router.
 */
package com.elrilix.whitelabel.controller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.base.BaseController
import com.elrilix.whitelabel.util.RxRecyclerViewAdapter
import com.elrilix.whitelabel.util.RxViewHolder
import com.elrilix.whitelabel.util.bindToLifecycle
import com.elrilix.whitelabel.viewmodel.CategoryListViewModel
import com.elrilix.whitelabel.viewmodel.FileCabinetFolderListViewModel
import com.elrilix.whitelabel.viewmodel.FormListViewModel
import com.elrilix.whitelabel.viewmodel.ObservationListViewModel
import com.elrilix.whitelabel.viewmodel.ProcedureListViewModel
import com.elrilix.whitelabel.viewmodel.ProcessFlowListViewModel
import com.elrilix.whitelabel.viewmodel.ProjectItemViewModel
import com.elrilix.whitelabel.viewmodel.ProjectViewModel
import com.elrilix.whitelabel.viewmodel.ReportListViewModel
import com.elrilix.whitelabel.viewmodel.SafetyDataSheetListViewModel
import com.elrilix.whitelabel.viewmodel.ToolboxTalkListViewModel
import com.elrilix.whitelabel.viewmodel.ToolboxTopicListViewModel
import com.elrilix.whitelabel.widget.ExpandableProjectView
import rx.Observable
import rx.lang.kotlin.PublishSubject
import rx.lang.kotlin.addTo
import rx.subscriptions.CompositeSubscription

class ProjectController : BaseController<ProjectViewModel> {

  override val layoutResId = R.layout.controller_project
  override val menuResId = R.menu.support_home

  constructor(bundle: Bundle) : super(bundle)

  constructor(viewModel: ProjectViewModel) : super(viewModel)

  override fun onBindView(view: View) {
    super.onBindView(view)

    // The adapter gets the row list as a single emission. Rows are inflated with the parent for
    // layout params but not attached to it, so RecyclerView can attach them itself.
    val adapter = RxRecyclerViewAdapter<ViewHolder, ProjectItemViewModel>(
        data = Observable.just(viewModel.rowItems),
        lifecycleTransformer = bindToLifecycle(),
        viewHolderFactory = { parent ->
          val view = LayoutInflater.from(parent.context)
              .inflate(R.layout.row_project, parent, false)
          ViewHolder(view)
        })

    val recyclerView = view.findViewById(R.id.recyclerView) as RecyclerView
    recyclerView.setHasFixedSize(true)
    recyclerView.layoutManager = LinearLayoutManager(activity)
    recyclerView.adapter = adapter

    // Holds one expansion subscription per bind, so that rows still on screen can be released
    // together.
    val subscription = CompositeSubscription()

    // Completes when the lifecycle ends, releasing the per-row subscriptions
    PublishSubject<Unit>().bindToLifecycle(this)
        .subscribe({}, {}, { subscription.unsubscribe() })

    // Each emission reports one bind of a holder to a position. Every listener below is set again
    // on each bind, so a recycled holder always acts for the row it now shows.
    adapter.viewBindingSubject.asObservable().bindToLifecycle(this).subscribe { viewBindingData ->
      val data = viewBindingData.data as ProjectItemViewModel
      viewBindingData.viewHolder.textView.text = viewModel.title(data)
      viewBindingData.viewHolder.textView.setOnClickListener {
        if (data.expandable) {
          onExpandableItemClick(data, viewModel.project.id.toString())
          // This toggles the expanded row. Tapping the already expanded position sets -1, which
          // collapses it. Tapping any other position makes that the only expanded row. For
          // example, if row 2 is expanded, tapping row 2 gives -1, while tapping row 4 gives 4,
          // and row 2's own subscription then collapses it.
          viewModel.expandedPosition.value =
              if (viewModel.expandedPosition.value == viewBindingData.position) -1 else
                viewBindingData.position
        } else {
          // A row that cannot expand first closes any open row, then opens its section in create
          // mode.
          viewModel.expandedPosition.value = -1
          onRowClick(viewBindingData.data as ProjectItemViewModel, false)
        }
      }
      // Edit opens the list of existing entries (forEdit true), while create opens the new-entry
      // flow (forEdit false). For sections with no such split, both buttons lead to the same
      // screen.
      viewBindingData.viewHolder.btnEdit.setOnClickListener {
        onRowClick(viewBindingData.data as ProjectItemViewModel, true)
      }
      viewBindingData.viewHolder.btnCreate.setOnClickListener {
        onRowClick(viewBindingData.data as ProjectItemViewModel, false)
      }
      // takeUntil ends this watch when the holder is recycled. Without it, an old binding could
      // still set the expanded state of a holder that has been reused for another position.
      viewModel.expandedPosition.asObservable()
          .takeUntil(viewBindingData.viewHolder.willRecycleSubject).subscribe { expandedPosition ->
        viewBindingData.viewHolder.expandableProjectView.expanded =
            expandedPosition == viewBindingData.position
      }.addTo(subscription)
    }
  }

  /**
   * Only the inspections, mobile forms and toolbox talks items log a tap event here. Every other
   * item is ignored.
   */
  private fun onExpandableItemClick(expandableItem: ProjectItemViewModel, projectId: String) {
    when (expandableItem) {
      ProjectItemViewModel.INSPECTIONS -> viewModel.analytics.eventTapObservations(projectId)
      ProjectItemViewModel.MOBILE_FORMS -> viewModel.analytics.eventTapMobileForms(projectId)
      ProjectItemViewModel.TOOLBOX_TALKS -> viewModel.analytics.eventTapToolboxTalks(projectId)
      else -> {}
    }
  }

  /**
   * The parameter shadows the controller's viewModel, which is why this.viewModel is used for the
   * project. For the three expandable sections, forEdit chooses between the existing-entries list,
   * built from the project id, and the creation flow, built from the whole project. The other four
   * sections ignore forEdit. Each branch logs its event before the controller is built. Every `!!`
   * throws if the project id is null.
   */
  fun onRowClick(viewModel: ProjectItemViewModel, forEdit: Boolean) {
    val controller = when (viewModel) {
      ProjectItemViewModel.INSPECTIONS -> if (forEdit) {
        this.viewModel.analytics.eventTapEditObservations(this.viewModel.project.id.toString())
        ObservationListController(
            ObservationListViewModel.create(this.viewModel.project.id!!))
      } else {
        this.viewModel.analytics.eventTapNewObservations(this.viewModel.project.id.toString())
        CategoryListController(CategoryListViewModel.create(this.viewModel.project))
      }
      ProjectItemViewModel.MOBILE_FORMS -> if (forEdit) {
        this.viewModel.analytics.eventTapEditMobileForms(this.viewModel.project.id.toString())
        ReportListController(ReportListViewModel.create(this.viewModel.project.id!!))
      } else {
        this.viewModel.analytics.eventTapNewMobileForms(this.viewModel.project.id.toString())
        FormListController(FormListViewModel.create(this.viewModel.project))
      }
      ProjectItemViewModel.TOOLBOX_TALKS -> if (forEdit) {
        this.viewModel.analytics.eventTapEditToolboxTalks(this.viewModel.project.id.toString())
        ToolboxTalkListController(ToolboxTalkListViewModel.create(this.viewModel.project.id!!))
      } else {
        this.viewModel.analytics.eventTapNewToolboxTalks(this.viewModel.project.id.toString())
        ToolboxTopicListController(ToolboxTopicListViewModel.create(this.viewModel.project))
      }
      ProjectItemViewModel.SAFETY_DATA_SHEETS -> {
        this.viewModel.analytics.eventTapSDSFlow(this.viewModel.project.id.toString())
        FileListController(
            SafetyDataSheetListViewModel.create(this.viewModel.project.id!!))
      }
      ProjectItemViewModel.PROCESS_FLOWS -> {
        this.viewModel.analytics.eventTapProcessFlow(this.viewModel.project.id.toString())
        FileListController(
            ProcessFlowListViewModel.create(this.viewModel.project.id!!))
      }
      ProjectItemViewModel.PROCEDURES -> {
        this.viewModel.analytics.eventTapProcedures(this.viewModel.project.id.toString())
        FileListController(
            ProcedureListViewModel.create(this.viewModel.project.id!!))
      }
      ProjectItemViewModel.FILE_CABINET -> {
        this.viewModel.analytics.eventTapFileCabinet(this.viewModel.project.id.toString())
        FolderListController(FileCabinetFolderListViewModel.create(
            this.viewModel.project.id!!))
      }
    }

    // The same horizontal handler is used for push and pop, so going back slides the other way.
    router.pushController(RouterTransaction.with(controller)
        .pushChangeHandler(HorizontalChangeHandler())
        .popChangeHandler(HorizontalChangeHandler()))
  }

  /**
   * Each view is looked up and cast once, when the holder is created, and is then reused on every
   * bind.
   */
  class ViewHolder(view: View) : RxViewHolder(view) {
    val expandableProjectView: ExpandableProjectView = view.findViewById(
        R.id.expandableProjectView) as ExpandableProjectView
    val textView = view.findViewById(R.id.textView) as TextView
    val btnEdit: Button = view.findViewById(R.id.btnEdit) as Button
    val btnCreate: Button = view.findViewById(R.id.btnCreate) as Button
  }
}
