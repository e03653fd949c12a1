/*
 * Shows a list of items waiting for or finished with offline synchronization and opens the
 * matching detail screen when a row is tapped. The view model supplies the rows as an observable
 * list, which the adapter renders through viewHolder and bindViewHolder. A row tap only forwards
 * the row's sync item to the view model. The view model then answers by putting the item into one
 * of several nullable open fields, and this controller watches those fields. It clears the field
 * and pushes the detail controller with a horizontal transition.
 */
package com.elrilix.whitelabel.controller.offline_sync

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import butterknife.bindView

import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.AssignedIssueController
import com.elrilix.whitelabel.controller.FormController
import com.elrilix.whitelabel.controller.LessonController
import com.elrilix.whitelabel.controller.ObservationController
import com.elrilix.whitelabel.controller.ToolboxTalkController
import com.elrilix.whitelabel.controller.base.BaseController
import com.elrilix.whitelabel.extensions.getColor
import com.elrilix.whitelabel.extensions.showOfflineSyncManagerExplanationDialog
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.Lesson
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.model.Question
import com.elrilix.whitelabel.model.Report
import com.elrilix.whitelabel.model.ToolboxTalk
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.elrilix.whitelabel.util.RxRecyclerViewAdapter
import com.elrilix.whitelabel.util.RxViewHolder
import com.elrilix.whitelabel.viewmodel.AssignedIssueViewModel
import com.elrilix.whitelabel.viewmodel.FormViewModel
import com.elrilix.whitelabel.viewmodel.LessonViewModel
import com.elrilix.whitelabel.viewmodel.ObservationViewModel
import com.elrilix.whitelabel.viewmodel.ToolboxTalkViewModel
import com.elrilix.whitelabel.viewmodel.offline_sync.OfflineSyncViewModel
import com.elrilix.whitelabel.viewmodel.offline_sync.SyncIssueRowViewModel
import com.elrilix.whitelabel.widget.CCSProgressView
import com.trello.rxlifecycle.kotlin.bindToLifecycle

import conductor.butterknife.bindView

/**
 * The screen's state lives in OfflineSyncViewModel, and this controller only renders it and turns
 * its signals into navigation.
 */
class OfflineSyncController : BaseController<OfflineSyncViewModel> {

    /**
     * Bound lazily to the inflated layout, so it can only be read once onBindView has run.
     */
    val recyclerView: RecyclerView by bindView(R.id.recyclerView)

    override val layoutResId: Int = R.layout.controller_offline_sync

    override val menuResId: Int = R.menu.support_home

    constructor(viewModel: OfflineSyncViewModel) : super(viewModel)

    /**
     * Conductor recreates controllers through a Bundle constructor, so this one is needed
     * alongside the view model constructor.
     */
    constructor(bundle: Bundle) : super(bundle)

    override fun onBindView(view: View) {
        super.onBindView(view)

        // The adapter follows listData for as long as the view lifecycle lasts, and it creates its
        // rows through viewHolder.
        val adapter = RxRecyclerViewAdapter<ViewHolder, SyncIssueRowViewModel>(
                data = viewModel.listData.asObservable(),
                lifecycleTransformer = bindToLifecycle(),
                viewHolderFactory = ::viewHolder)
        // Tells RecyclerView that changes in item content do not change its own size.
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter

        // Each bound row gets an alternating background: positions 0 and 2 use the secondary
        // colour and position 1 uses the primary one.
        adapter.viewBindingSubject
                .asObservable()
                .bindToLifecycle(this)
                .subscribe { data ->
                    data.viewHolder.itemView.setBackgroundColor(
                            if (data.position % 2 == 0)
                                getColor(R.color.secondaryListBackground)
                            else
                                getColor(R.color.primaryListBackground))
                    // The casts hold because the adapter is typed with this ViewHolder and its
                    // factory is this controller's viewHolder.
                    bindViewHolder(data.viewHolder as ViewHolder, data.data as SyncIssueRowViewModel)
                }

        view.findViewById<Button>(R.id.btnExplanation).setOnClickListener {
            val explanationText: String = resources!!.getString(R.string.explanation_dialog_text)
            // The dialog gets the explanation text plus an action that launches support.
            showOfflineSyncManagerExplanationDialog(explanationText) { this.launchSupport() }
        }

        // Each open field is reset to null before navigating, so a later emission of the same
        // value, such as after the view is bound again, does not push a second screen. Null values
        // are skipped, and that includes any emission caused by the reset itself.
        viewModel.openReport.asObservable().bindToLifecycle(this).subscribe { data ->
            if (data != null) {
                viewModel.openReport.value = null
                openReport(data)
            }
        }

        viewModel.openToolbox.asObservable().bindToLifecycle(this).subscribe { data ->
            if (data != null) {
                viewModel.openToolbox.value = null
                openToolboxTalk(data)
            }
        }

        viewModel.openLesson.asObservable().bindToLifecycle(this).subscribe { data ->
            if (data != null) {
                viewModel.openLesson.value = null
                openLesson(data)
            }
        }

        viewModel.openObservation.asObservable().bindToLifecycle(this).subscribe { data ->
            if (data != null) {
                viewModel.openObservation.value = null
                openObservation(data)
            }
        }

        // The question must already be in openQuestion by the time openAnswer is set, or the
        // non-null assertion throws.
        viewModel.openAnswer.asObservable().bindToLifecycle(this).subscribe { answer ->
            if (answer != null) {
                viewModel.openAnswer.value = null
                openAssignedIssue(answer, viewModel.openQuestion.value!!)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Both the platform home id and the app's own home id lead to the same navigation.
            android.R.id.home, R.id.home -> {
                goHome()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun viewHolder(parent: ViewGroup): ViewHolder {
        // attachToRoot is false because RecyclerView attaches row views itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_offline_sync_items, parent, false)
        return ViewHolder(view)
    }

    fun bindViewHolder(viewHolder: ViewHolder, data: SyncIssueRowViewModel) {
        viewHolder.tvTitle.text = data.title
        viewHolder.tvDate.text = data.formattedDate
        viewHolder.tvType.text = parseItemType(data.type, viewModel)
        // A synced row shows the check icon and removes the progress view. An unsynced row hides
        // the icon with INVISIBLE, which keeps its space, and shows the progress view.
        viewHolder.imvSynched.visibility = if (data.syncStatus) View.VISIBLE else View.INVISIBLE
        viewHolder.syncProgress.visibility = if (data.syncStatus) View.GONE else View.VISIBLE
        // The row only reports the selection, and the view model decides which open field to fill,
        // if any.
        viewHolder.root.setOnClickListener { viewModel.onSyncRowSelected(data.syncItem) }
    }

    /**
     * Child views are resolved lazily against the row view that is passed in.
     */
    class ViewHolder(view: View) : RxViewHolder(view) {

        val root = view
        val tvTitle: TextView by bindView(R.id.tvTitle)
        val tvDate: TextView by bindView(R.id.tvDate)
        val tvType: TextView by bindView(R.id.tvType)
        val imvSynched: ImageView by bindView(R.id.imvSynched)
        val syncProgress: CCSProgressView by bindView(R.id.syncProgress)
    }

    /**
     * Builds the type label from configured singular names. For ANSWER, a configured observations
     * name of "Observation" gives "Assigned Observation". Types without a case fall back to the
     * enum constant's name.
     */
    private fun parseItemType(type: SynchronizationType, viewModel: OfflineSyncViewModel): String {
        return when(type) {
            SynchronizationType.REPORT -> viewModel.config.mobileFormsSingle
            SynchronizationType.OBSERVATION -> viewModel.config.observationsSingle
            SynchronizationType.ANSWER -> "Assigned ${viewModel.config.observationsSingle}"
            SynchronizationType.TOOLBOX_TALK -> viewModel.config.toolboxTalksSingle
            SynchronizationType.LESSON -> viewModel.config.lessonsLearnedSingle
            else -> type.name
        }
    }

    private fun openReport(report: Report) {
        // A null server id is passed as -1, but the local _id must be present.
        val formViewModel = FormViewModel.create(report.externalFormId, report._id!!, report.id ?: -1)
        router.pushController(RouterTransaction.with(FormController(formViewModel))
                .pushChangeHandler(HorizontalChangeHandler())
                .popChangeHandler(HorizontalChangeHandler()))
    }

    private fun openToolboxTalk(talk: ToolboxTalk) {
        // Project, topic and local id of the talk are all forwarded to the view model factory.
        val toolboxTalkViewModel = ToolboxTalkViewModel.create(talk.externalProjectId,
                                                               talk.externalTopicId,
                                                               talk._id!!)
        router.pushController(RouterTransaction.with(ToolboxTalkController(toolboxTalkViewModel))
                .pushChangeHandler(HorizontalChangeHandler())
                .popChangeHandler(HorizontalChangeHandler()))
    }

    private fun openLesson(lesson: Lesson) {
        // The local variable shadows the controller's viewModel inside this method.
        val viewModel = LessonViewModel.create(lesson._id)
        router.pushController(RouterTransaction.with(LessonController(viewModel))
                .pushChangeHandler(HorizontalChangeHandler())
                .popChangeHandler(HorizontalChangeHandler()))
    }

    private fun openObservation(observation: Observation) {
        // The third factory argument is passed as null when an observation is opened from this
        // list.
        val viewModel = ObservationViewModel.create(observation._id!!, observation.project.id, null)
        router.pushController(RouterTransaction.with(ObservationController(viewModel))
                .pushChangeHandler(HorizontalChangeHandler())
                .popChangeHandler(HorizontalChangeHandler()))
    }

    private fun openAssignedIssue(answer: Answer, question: Question) {
        // The answer is paired with the question that was read from openQuestion when openAnswer
        // fired.
        val viewModel = AssignedIssueViewModel.create(answer, question)
        router.pushController(RouterTransaction.with(AssignedIssueController(viewModel))
                .pushChangeHandler(HorizontalChangeHandler())
                .popChangeHandler(HorizontalChangeHandler()))
    }
}
