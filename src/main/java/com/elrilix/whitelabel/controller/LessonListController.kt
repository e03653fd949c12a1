/*
 * Shows the lesson list as a RecyclerView whose first row is a header with a create button and
 * three filter spinners, followed by one row per lesson. Spinner choices flow through RxBinding
 * streams into the view model's type, category and priority holders. The header's spinners start
 * at the view model's current values. Lesson rows show the description and a progress view while
 * unsynchronised, and their buttons call into the view model to delete or email. The create button
 * and row taps push a LessonController with a horizontal transition in both directions.
 */
package com.elrilix.whitelabel.controller

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.setVisible
import com.elrilix.whitelabel.extensions.showDialog
import com.elrilix.whitelabel.extensions.showNotSynchedEmailDialog
import com.elrilix.whitelabel.model.Lesson
import com.elrilix.whitelabel.model.LessonCategory
import com.elrilix.whitelabel.model.LessonType
import com.elrilix.whitelabel.util.RxDiffRecyclerViewAdapter
import com.elrilix.whitelabel.util.SingleViewRecyclerViewAdapter
import com.elrilix.whitelabel.util.WrapperRecyclerViewAdapter
import com.elrilix.whitelabel.util.bindToLifecycle
import com.elrilix.whitelabel.viewmodel.LessonListViewModel
import com.elrilix.whitelabel.viewmodel.LessonViewModel
import com.elrilix.whitelabel.widget.HintArrayAdapter
import com.jakewharton.rxbinding.widget.RxAdapterView

class LessonListController : FilterableListController<Lesson, LessonListViewModel, LessonViewHolder> {

    override val layoutResId = R.layout.controller_lesson_list
    override val menuResId = R.menu.support_home

    constructor(viewModel: LessonListViewModel) : super(viewModel)
    constructor(bundle: Bundle) : super(bundle)



    /**
     * Puts a single-row header adapter in front of the supplied data adapter; the casts let two
     * adapters with different holder types both be passed as
     * RecyclerView.Adapter<RecyclerView.ViewHolder>.
     */
    override fun createAdapter(dataAdapter: RxDiffRecyclerViewAdapter<LessonViewHolder, Lesson>): RecyclerView.Adapter<RecyclerView.ViewHolder> {
        // Header row with the create button and filter spinners, followed by the lesson rows
        return WrapperRecyclerViewAdapter(object : SingleViewRecyclerViewAdapter<LessonHeaderViewHolder>() {
            override fun createAndBindViewHolder(parent: ViewGroup): LessonHeaderViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.row_lesson_list_header, parent, false)
                val holder = LessonHeaderViewHolder(view)

                holder.btnCreateLesson.setOnClickListener {
                    viewModel.analytics.eventTapCreateNewLesson()
                    // Unlike row taps, LessonViewModel.create() is called here with no id.
                    router.pushController(RouterTransaction.with(LessonController(LessonViewModel.create()))
                            .pushChangeHandler(HorizontalChangeHandler())
                            .popChangeHandler(HorizontalChangeHandler()))
                }


                // activity!! throws if the controller has no activity when the header row is
                // built.
                holder.spnLessonType.setAdapter(HintArrayAdapter(activity!!, R.layout.support_simple_spinner_dropdown_item, android.R.id.text1, viewModel.types, R.string.type))
                holder.spnLessonCategory.setAdapter(HintArrayAdapter(activity!!, R.layout.support_simple_spinner_dropdown_item, android.R.id.text1, viewModel.categories, R.string.category))
                holder.spnLessonPriority.setAdapter(HintArrayAdapter(activity!!, R.layout.support_simple_spinner_dropdown_item, android.R.id.text1, viewModel.priorities, R.string.priority))

                // RxBinding's itemSelections emits the current selection as soon as it is
                // subscribed, so skip(1) keeps that first value out of viewModel.type; later picks
                // are cast to LessonType and pass through bindToLifecycle before reaching the view
                // model.
                RxAdapterView.itemSelections(holder.spnLessonType)
                        .skip(1)
                        .map { holder.spnLessonType.selectedItem as LessonType }
                        .bindToLifecycle(this@LessonListController)
                        .bindTo(viewModel.type)

                RxAdapterView.itemSelections(holder.spnLessonCategory)
                        .skip(1)
                        .map { holder.spnLessonCategory.selectedItem as LessonCategory }
                        .bindToLifecycle(this@LessonListController)
                        .bindTo(viewModel.category)

                // Priorities are Ints, so the selected item is cast to Int rather than to a model
                // type.
                RxAdapterView.itemSelections(holder.spnLessonPriority)
                        .skip(1)
                        .map { holder.spnLessonPriority.selectedItem as Int }
                        .bindToLifecycle(this@LessonListController)
                        .bindTo(viewModel.priority)

                // Type and category are matched by identity (===), so the held value must be the
                // same instance as an element of viewModel.types or categories; if none matches,
                // indexOfFirst gives -1. With no value held, the adapter's count is passed as the
                // position.
                if (viewModel.type.value != null) {
                    holder.spnLessonType.setViewModelSelection(viewModel.types.indexOfFirst { it === viewModel.type.value })
                } else {
                    holder.spnLessonType.setViewModelSelection(holder.spnLessonType.adapter.count)
                }

                if (viewModel.category.value != null) {
                    holder.spnLessonCategory.setViewModelSelection(viewModel.categories.indexOfFirst { it === viewModel.category.value })
                } else {
                    holder.spnLessonCategory.setViewModelSelection(holder.spnLessonCategory.adapter.count)
                }

                if (viewModel.priority.value != null) {
                    // Priority uses == instead, so any equal Int matches: a held 2 selects the
                    // index of the first 2 in priorities.
                    holder.spnLessonPriority.setViewModelSelection(viewModel.priorities.indexOfFirst { it == viewModel.priority.value })
                } else {
                    holder.spnLessonPriority.setViewModelSelection(holder.spnLessonPriority.adapter.count)
                }

                return holder
            }
        } as RecyclerView.Adapter<RecyclerView.ViewHolder>, dataAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>)
    }

    override fun viewHolder(parent: ViewGroup): LessonViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_lesson, parent, false)

        return LessonViewHolder(view)
    }

    /**
     * Listeners are set again on every bind, so a recycled holder's clicks act on the lesson it
     * currently shows rather than on an earlier one.
     */
    override fun bindViewHolder(viewHolder: LessonViewHolder, data: Lesson) {
        viewHolder.textView.text = data.description

        // The progress view shows only while data.synchronised is false.
        viewHolder.progressView.setVisible(!data.synchronised)

        Log.d("LessonListVM", "bindViewHolder data = " + data)

        viewHolder.itemView.setOnClickListener {
            router.pushController(RouterTransaction.with(LessonController(LessonViewModel.create(data._id)))
                    .pushChangeHandler(HorizontalChangeHandler())
                    .popChangeHandler(HorizontalChangeHandler()))
        }

        // deleteLesson runs only from the dialog's Delete action; no callback is passed for
        // Cancel.
        viewHolder.btnDelete.setOnClickListener {
            showDialog("Are you sure?",
                    "Are you sure you want to delete this lesson?",
                    "Delete",
                    { viewModel.deleteLesson(data) },
                    "Cancel"
            )
        }

        // This check uses viewModel.lessonSynchronizationStatus, not data.synchronised. An
        // unsynchronised lesson is emailed only from showNotSynchedEmailDialog's callback, while a
        // synchronised one is sent at once.
        viewHolder.btnEmail.setOnClickListener {
            if(!viewModel.lessonSynchronizationStatus(data)) {
                showNotSynchedEmailDialog {
                    viewModel.sendLessonEmail(data)
                }
            } else {
                viewModel.sendLessonEmail(data)
            }
        }
    }
}
