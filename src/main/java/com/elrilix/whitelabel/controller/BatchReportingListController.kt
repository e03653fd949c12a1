/*
 * Shows a checkable list of observations that can be narrowed by a project dropdown, a date field
 * and a search field, and opens a finalize screen with the checked observations. Each field's text
 * flows into the view model through textChanges streams that end with the controller lifecycle.
 * The view model's project lists feed two adapters that are joined under one RecyclerView, with an
 * "all" header row on top. Selections live in two places: project names and ids are kept in the
 * view model, and observation ids are kept in the two sets here. Each listData emission trims the
 * visible set of observation ids.
 */
package com.elrilix.whitelabel.controller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.ControllerChangeType
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.getColor
import com.elrilix.whitelabel.extensions.hideKeyboardWithAppWindowToken
import com.elrilix.whitelabel.model.DateOnlyDate
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.util.FormattedDateSetListener
import com.elrilix.whitelabel.util.RxDiffRecyclerViewAdapter
import com.elrilix.whitelabel.util.RxRecyclerViewAdapter
import com.elrilix.whitelabel.util.WrapperRecyclerViewAdapter
import com.elrilix.whitelabel.util.animateDropDown
import com.elrilix.whitelabel.util.animateDropDownArrow
import com.elrilix.whitelabel.util.animateViewToView
import com.elrilix.whitelabel.viewmodel.BatchFinalizeListViewModel
import com.elrilix.whitelabel.viewmodel.BatchReportingListViewModel
import com.elrilix.whitelabel.widget.ClearableAutoEditText
import com.jakewharton.rxbinding.view.clicks
import com.jakewharton.rxbinding.widget.textChanges
import com.trello.rxlifecycle.kotlin.bindToLifecycle
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import java.util.Calendar
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

@Suppress("RedundantVisibilityModifier")
class BatchReportingListController :  FilterableListController<Observation, BatchReportingListViewModel, BatchViewHolder> {

    override val layoutResId = R.layout.controller_batch_reporting
    override val menuResId = R.menu.support_home
    /**
     * Every observation id the user has checked, kept even when filters hide that observation.
     */
    private val selectedSet = HashSet<Long>()
    /**
     * Subset of selectedSet whose ids appear in the latest listData emission; this is the list
     * handed to the finalize screen.
     */
    private val selectedCurrentSet = HashSet<Long>()
    /**
     * Created in onBindView; the adapters are null before the view is bound.
     */
    private var dataAdapter: ProjectsRxDiffRecyclerViewAdapter? = null
    private var headerAdapter: RxRecyclerViewAdapter<ProjectsViewHolder, String>? = null
    /**
     * Copy made with MotionEvent.obtain, so it must be recycled; set only when a down touch lands
     * on empty space in the project list.
     */
    private var lastRecyclerViewDownTouchEvent: MotionEvent? = null
    /**
     * Time in ms of the last empty-area tap that toggled the dropdown; 0 means none yet.
     */
    private var firstTouch: Long = 0

    /**
     * Conductor uses this constructor when it recreates the controller from saved state.
     */
    constructor(bundle: Bundle) : super(bundle)

    constructor(viewModel: BatchReportingListViewModel) : super(viewModel) {
    }

    override fun onBindView(view: View) {
        super.onBindView(view)

        //#############################Beginning of Project "Dropdown" Selection ######################################################


        val window = activity!!.window
        // Pan mode is set again in onChangeStarted on enter, and resize mode is restored on exit.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        view.findViewById<ClearableAutoEditText>(R.id.projectsChooseEditText).hint = viewModel.config.projectsFilterDisplay
        view.findViewById<TextView>(R.id.projectsChooseText).hint = viewModel.config.projectsChooseDisplay

        view.findViewById<ClearableAutoEditText>(R.id.projectsChooseEditText)
            .textChanges()
            .map(CharSequence::toString)
            .bindToLifecycle(this)
            .bindTo(viewModel.projectSearch)

        view.findViewById<RelativeLayout>(R.id.projectsChoose).clicks()
            .bindToLifecycle(this)
            .subscribe{
                // True when the project list is showing, so this click collapses it; the same flag
                // drives all three animations so the label, list and arrow switch together.
                val contracted = view.findViewById<RecyclerView>(R.id.projectsChooseRecycleView).visibility == View.VISIBLE

                animateViewToView(view.findViewById<TextView>(R.id.projectsChooseText), view.findViewById<ClearableAutoEditText>(R.id.projectsChooseEditText), contracted)
                animateDropDown(view.findViewById<RecyclerView>(R.id.projectsChooseRecycleView), contracted)
                animateDropDownArrow(view.findViewById<ImageView>(R.id.projectsChooseDropdownArrow), contracted)

                // With three projects selected, the label shows items_selected formatted with "3"
                // in the medium font; with none it is blank in the regular font.
                if (!viewModel.selectedProjectsSet.value.isEmpty()) {
                    view.findViewById<TextView>(R.id.projectsChooseText).text = resources!!.getString(R.string.items_selected, viewModel.selectedProjectsSet.value.size.toString())
                    view.findViewById<TextView>(R.id.projectsChooseText).typeface = ResourcesCompat.getFont(applicationContext!!, R.font.roboto_medium)
                } else {
                    view.findViewById<TextView>(R.id.projectsChooseText).text = ""
                    view.findViewById<TextView>(R.id.projectsChooseText).typeface = ResourcesCompat.getFont(applicationContext!!, R.font.roboto_regular)
                }

                // The keyboard is hidden only when collapsing, since the filter field is being
                // swapped back for the label.
                if (contracted) {
                    hideKeyboardWithAppWindowToken(view.findViewById<ClearableAutoEditText>(R.id.projectsChooseEditText))
                }
            }

        // Header adapter for the "all" row; notifyItemChanged(0) below relies on it being the
        // first row of the combined list.
        headerAdapter = RxRecyclerViewAdapter(viewModel.projectsHeaderList.asObservable(), bindToLifecycle(), this::projectsViewHolder)
        headerAdapter!!.viewBindingSubject
            .asObservable()
            .bindToLifecycle(this)
            .subscribe { (vh, _, data) ->
                vh.itemView.setBackgroundColor(getColor(R.color.secondaryListBackground))
                // The header text is always the "all" string, whatever the data item holds.
                vh.projectsName.text = resources!!.getString(R.string.all)
                vh.checkBox.isChecked = viewModel.projectsAllSelected.value

                vh.rootView.clicks()
                    .subscribe{
                        val checked = vh.checkBox.isChecked
                        vh.checkBox.isChecked = !checked
                        // Setting this flag fires the subscription below, which rebinds every row,
                        // and the next call rebuilds the project selection from all projects or
                        // from none.
                        viewModel.projectsAllSelected.value = !checked
                        addToProjectsSetFromAll(!checked)
                    }
            }

        // Data rows alternate their background by position parity, so areContentsTheSame also
        // compares parity.
        dataAdapter = ProjectsRxDiffRecyclerViewAdapter(viewModel.projectsDataList.asObservable(), bindToLifecycle(), this::projectsViewHolder)
        dataAdapter!!.viewBindingSubject
            .asObservable()
            .bindToLifecycle(this)
            .subscribe { (vh, position, data) ->
                vh.itemView.setBackgroundColor(getColor(if (position % 2 == 0) R.color.primaryListBackground else R.color.secondaryListBackground))

                bindProjectsViewHolder(vh, data)
            }

        // Rebinds row 0 and every project row whenever the all flag changes, so the checkboxes
        // match selectedProjectsSet.
        viewModel.projectsAllSelected
            .asObservable()
            .bindToLifecycle(this)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                headerAdapter!!.notifyItemChanged(0)
                dataAdapter!!.notifyDataSetChanged()
            }

        // Stacks the header rows above the data rows; the casts are unchecked because each adapter
        // uses its own ViewHolder type.
        @Suppress("UNCHECKED_CAST")
        val adapter = WrapperRecyclerViewAdapter(
            headerAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>,
            dataAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        )
        view.findViewById<RecyclerView>(R.id.projectsChooseRecycleView).apply {
            // rows have fixed size, used that to optimize scrolling
            setHasFixedSize(true)

            // and vertical layout manager
            layoutManager = LinearLayoutManager(activity)

            // set the adapter
            setAdapter(adapter)
        }

        // Treats a tap on empty space in the open project list as a click on projectsChoose, which
        // toggles the dropdown.
        view.findViewById<RecyclerView>(R.id.projectsChooseRecycleView).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                // Each new gesture drops the previous stored copy, so at most one obtained event
                // is held at a time.
                lastRecyclerViewDownTouchEvent?.recycle()
                lastRecyclerViewDownTouchEvent = null
            }

            // A down touch on a row is not stored, so an up touch that follows it can never count
            // as an empty-area tap.
            if (event.action == MotionEvent.ACTION_DOWN && view.findViewById<RecyclerView>(R.id.projectsChooseRecycleView).findChildViewUnder(event.x, event.y) == null) {
                lastRecyclerViewDownTouchEvent = MotionEvent.obtain(event)
            }
            else if (event.action == MotionEvent.ACTION_UP && view.findViewById<RecyclerView>(R.id.projectsChooseRecycleView).findChildViewUnder(event.x, event.y) == null) {
                // With no stored down event the gesture began on a row, so it is not a tap on the
                // empty area.
                val dx = if (lastRecyclerViewDownTouchEvent != null) {
                    Math.abs(lastRecyclerViewDownTouchEvent!!.x - event.x)
                } else 0f
                val dy = if (lastRecyclerViewDownTouchEvent != null) {
                    Math.abs(lastRecyclerViewDownTouchEvent!!.y - event.y)
                } else 0f

                val now = System.currentTimeMillis()
                // Example: down at (100,500) and up at (130,540) gives dx=30 and dy=40, both under
                // 60, so this counts as a tap. A second such tap 800 ms later is ignored because
                // the gap must exceed 1500 ms.
                if (lastRecyclerViewDownTouchEvent != null
                    && dx < 60
                    && dy < 60
                    && (
                            firstTouch == 0L
                            || now - firstTouch > 1500
                            )
                ) {
                    firstTouch = now
                    view.findViewById<RelativeLayout>(R.id.projectsChoose).callOnClick()
                }
            }
            // Returning false lets the RecyclerView still handle the event for scrolling and row
            // clicks.
            false
        }

        //#############################END OF Project "Dropdown" Selection ######################################################


        view.findViewById<ClearableAutoEditText>(R.id.etDate).keyListener = null
        // The field has no key listener, so a click opening the picker is the only way to edit it.
        view.findViewById<ClearableAutoEditText>(R.id.etDate).setOnClickListener {
            // Use the current date as the default date in the picker
            val c = Calendar.getInstance()
            var year = c.get(Calendar.YEAR)
            var month = c.get(Calendar.MONTH)
            var day = c.get(Calendar.DAY_OF_MONTH)

            // A value split on "/" into three parts is read as month/day/year. The month is made
            // zero-based for Calendar by subtracting 1. Otherwise the picker opens on today.
            // Integer.parseInt throws if a part is not numeric.
            if (viewModel.dateValue.value != null && !viewModel.dateValue.value!!.isBlank()) {
                val dateList = viewModel.dateValue.value!!.split("/")
                if (dateList.size == 3) {
                    month = Integer.parseInt(dateList[0]) - 1
                    day = Integer.parseInt(dateList[1])
                    year = Integer.parseInt(dateList[2])
                }
            }

            // The formatted date is written into the field, and the textChanges stream below then
            // carries it into viewModel.dateValue.
            val datePickerDialog = DatePickerDialog.newInstance(FormattedDateSetListener { date ->
                view.findViewById<ClearableAutoEditText>(R.id.etDate).setText(date)
            }, year, month, day)

            datePickerDialog.show((activity!! as AppCompatActivity).supportFragmentManager, "date")
        }
        view.findViewById<ClearableAutoEditText>(R.id.etDate).textChanges()
            .map(CharSequence::toString)
            .bindToLifecycle(this)
            .bindTo(viewModel.dateValue)

        view.findViewById<ClearableAutoEditText>(R.id.etSearch).textChanges()
            .map(CharSequence::toString)
            .bindToLifecycle(this)
            .bindTo(viewModel.search)

        view.findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)

        // Logs the analytics event, then pushes the finalize screen with only the checked ids
        // present in the current list. Horizontal transitions are used for both push and pop.
        view.findViewById<Button>(R.id.btnFinalizeBatch).setOnClickListener {
            viewModel.analytics.eventTapBatchReportButton()
            router.pushController(
                RouterTransaction
                    .with(BatchFinalizeListController(
                        BatchFinalizeListViewModel.create(
                            selectedCurrentSet.toList()
                        )
                    ))
                    .pushChangeHandler(HorizontalChangeHandler())
                    .popChangeHandler(HorizontalChangeHandler())
            )
        }

        // Each new list recomputes selectedCurrentSet; selectedSet itself is left unchanged.
        viewModel.listData
            .bindToLifecycle(this)
            .subscribe {
                checkSelectedSet(it)
            }


    }

    /**
     * Row factory shared by the header and data project adapters.
     */
    private fun projectsViewHolder(parent: ViewGroup): ProjectsViewHolder {
        val rowView = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_projects_entry, parent, false)
        return ProjectsViewHolder(rowView)
    }

    private fun bindProjectsViewHolder(vh: ProjectsViewHolder, data: String) {

        vh.projectsName.text = data
        // The checkbox reflects the view model's name set, not any state held by the row.
        vh.checkBox.isChecked = viewModel.selectedProjectsSet.value.contains(data)

        vh.rootView.clicks()
            .subscribe{
                // Reads the state from the set rather than from the checkbox, so the toggle
                // follows the model.
                val checked = viewModel.selectedProjectsSet.value.contains(data)
                vh.checkBox.isChecked = !checked
                addToProjectsSet(!checked, data)
            }
    }

    /**
     * Example: selectedSet {1,2,5} and list ids {2,3,5} give selectedCurrentSet {2,5}.
     * Observations with a null id are skipped, and an empty list clears the set.
     */
    private fun checkSelectedSet(it: List<Observation>) {
        val setCopy = HashSet<Long>()
        if (it.isNotEmpty()) {
            for (observation in it) {
                if (observation.id != null
                    && selectedSet.contains(observation.id!!)) {
                    setCopy.add(observation.id!!)
                }
            }
        }
        selectedCurrentSet.clear()
        selectedCurrentSet.addAll(setCopy)
        setCopy.clear()
    }

    //##################### BEGINNING PROJECTS ##############################

    private fun addToProjectsSet(checked: Boolean, partyName: String) {
        // Adds or removes the name, rebuilds selectedProjectsToObservation as the ids of projects
        // whose names are in the new set, then publishes the set. Example: with projects A(1) and
        // B(2) and A already selected, checking B yields ids [1,2] and names {A,B}.
        val iterator = viewModel.projects.value.iterator()
        var tempSet = if (checked) viewModel.selectedProjectsSet.value + partyName else viewModel.selectedProjectsSet.value - partyName
        viewModel.selectedProjectsToObservation.value.clear()
        while (iterator.hasNext()) {
            val project = iterator.next()
            if (tempSet.contains(project.name)  ) {
                viewModel.selectedProjectsToObservation.value.add(project.id)
            }
        }
        // The id list is rebuilt before this emission, so anything observing the set already sees
        // matching ids.
        viewModel.selectedProjectsSet.value = tempSet
    }

    /**
     * Checked selects every project's id and name; unchecked leaves both the ids and the names
     * empty.
     */
    private fun addToProjectsSetFromAll(allChecked: Boolean) {
        val iterator = viewModel.projects.value.iterator()
        var tempSet = setOf<String>()
        viewModel.selectedProjectsToObservation.value.clear()
        if (allChecked) {
            while (iterator.hasNext()) {
                val project = iterator.next()
                viewModel.selectedProjectsToObservation.value.add(project.id)
                tempSet = tempSet + project.name
            }
        }
        viewModel.selectedProjectsSet.value = tempSet
    }

    //##################### END PROJECTS ##############################

    override fun viewHolder(parent: ViewGroup): BatchViewHolder {

        val rowView = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_batch_observation, parent, false)
        return BatchViewHolder(rowView)
    }

    /**
     * Shows the project, the category and the date-only creation date. The checkbox comes from
     * selectedSet, and data.id!! throws if the observation has no id.
     */
    override fun bindViewHolder(viewHolder: BatchViewHolder, data: Observation) {

        viewHolder.projectName.text = data.project.name
        viewHolder.assessmentName.text = data.category.name
        viewHolder.dateTextView.text = DateOnlyDate.dateFormat.format(data.createdAt)
        viewHolder.checkBox.isChecked = selectedSet.contains(data.id!!)

        viewHolder.rootView.clicks()
            .subscribe{
                val checked = selectedSet.contains(data.id!!)
                viewHolder.checkBox.isChecked = !checked
                // Updating both sets lets the finalize button see the change without waiting for a
                // new listData emission.
                addToSet(!checked, data.id)
            }
    }

    /**
     * The id must be non-null, because l!! throws otherwise.
     */
    private fun addToSet(checked: Boolean, l: Long?) {
        if (checked) {
            selectedSet.add(l!!)
            selectedCurrentSet.add(l)
        } else {
            selectedSet.remove(l!!)
            selectedCurrentSet.remove(l)
        }
    }

    override fun onChangeStarted(
        changeHandler: ControllerChangeHandler,
        changeType: ControllerChangeType
    ) {

        // Pan mode applies while this screen enters; on any exit change, resize mode is set for
        // whatever follows.
        if (changeType.isEnter) {
            val window = activity!!.window
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        } else {
            val window = activity!!.window
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        super.onChangeStarted(changeHandler, changeType)
    }

    /**
     * Diff adapter for project names that also rebinds rows whose position parity changes.
     */
    inner class ProjectsRxDiffRecyclerViewAdapter constructor(
        data: Observable<List<String>>,
        lifecycleTransformer: Observable.Transformer<List<String>, List<String>>,
        viewHolderFactory: (ViewGroup) -> ProjectsViewHolder
    ) : RxDiffRecyclerViewAdapter<ProjectsViewHolder, String>(data, lifecycleTransformer, viewHolderFactory) {
        override fun areItemsTheSame(
            oldItem: String?,
            newItem: String?,
            oldPosition: Int,
            newPosition: Int
        ): Boolean {
            // Rows are identified by the project name string alone.
            return oldItem == newItem
        }

        override fun areContentsTheSame(
            oldItem: String?,
            newItem: String?,
            oldPosition: Int,
            newPosition: Int
        ): Boolean {
            // Example: an item moving from position 2 to 3 changes parity, so it is rebound and
            // its alternating background is redrawn. Null items never count as unchanged.
            return (oldItem != null && oldItem == newItem)
                    && oldPosition % 2 == newPosition % 2
        }
    }

}
