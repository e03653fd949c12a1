/*
 * Lists projects using the searchable list's row binding. Tapping a row opens a ProjectController
 * for that project, pushed with horizontal slide transitions.
 */
package com.elrilix.whitelabel.controller

import android.os.Bundle
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.elrilix.whitelabel.model.Project
import com.elrilix.whitelabel.viewmodel.ProjectListViewModel
import com.elrilix.whitelabel.viewmodel.ProjectViewModel

class ProjectListController : SearchableListController<Project, ProjectListViewModel> {

  constructor(viewModel: ProjectListViewModel) : super(viewModel)

  constructor(bundle: Bundle) : super(bundle)

  /**
   * The click listener is set again on every bind, so a recycled row always opens the project it
   * currently shows. Super still handles the base row display.
   */
  override fun bindViewHolder(viewHolder: SearchableListController.ViewHolder, data: Project) {
    super.bindViewHolder(viewHolder, data)
    viewHolder.itemView.setOnClickListener {
      router.pushController(
          RouterTransaction.with(ProjectController(ProjectViewModel.create(data)))
              .pushChangeHandler(HorizontalChangeHandler())
              .popChangeHandler(HorizontalChangeHandler()))
    }
  }
}
