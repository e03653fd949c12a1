/*
 * Shows open issues in one of two modes, the user's own or those assigned to them, with three
 * drop-down filters (projects, statuses, severities) and two sort toggles. onBindView subscribes
 * views to view-model observables: mode-button counts, list rows, sort arrow rotation and filter
 * summaries. Button clicks, row clicks and search typing write back into that same view-model
 * state. Filters cascade: picking projects clears the status and severity sets, picking statuses
 * clears severity, and switching mode resets every filter and both sorts. The three chooser lists
 * share one touch-tracking state, so an empty-area tap in one affects how soon a tap in another is
 * accepted.
 */
package com.elrilix.whitelabel.controller

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import butterknife.bindView

import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.base.BaseController
import com.elrilix.whitelabel.extensions.getColor
import com.elrilix.whitelabel.extensions.showAttentionDialog
import com.elrilix.whitelabel.extensions.hideKeyboardWithAppWindowToken
import com.elrilix.whitelabel.extensions.setVisible
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.AnswerValue
import com.elrilix.whitelabel.util.animateDropDown
import com.elrilix.whitelabel.util.animateDropDownArrow
import com.elrilix.whitelabel.util.animateViewToView
import com.elrilix.whitelabel.util.RxDiffRecyclerViewAdapter
import com.elrilix.whitelabel.util.RxRecyclerViewAdapter
import com.elrilix.whitelabel.util.RxViewHolder
import com.elrilix.whitelabel.viewmodel.AssignedIssueViewModel
import com.elrilix.whitelabel.viewmodel.IssueRowViewModel
import com.elrilix.whitelabel.viewmodel.ObservationViewModel
import com.elrilix.whitelabel.viewmodel.OpenIssuesViewModel
import com.elrilix.whitelabel.viewmodel.Severity
import com.elrilix.whitelabel.widget.CCSProgressView
import com.elrilix.whitelabel.widget.ClearableAutoEditText
import com.elrilix.whitelabel.widget.TwoTextButtonView
import com.jakewharton.rxbinding.view.clicks
import com.jakewharton.rxbinding.widget.textChanges
import com.trello.rxlifecycle.kotlin.bindToLifecycle

import conductor.butterknife.bindView

import kotlinx.android.synthetic.main.controller_open_issues.view.*
import kotlinx.android.synthetic.main.row_open_issue.view.*

import rx.Observable
import rx.android.schedulers.AndroidSchedulers

/**
 * Built either from a view model or from a Bundle, both handed to BaseController; the layout and
 * menu come from the two overridden resource ids below.
 */
class OpenIssuesController : BaseController<OpenIssuesViewModel> {
    override val layoutResId = R.layout.controller_open_issues
    override val menuResId = R.menu.support_home

    /**
     * Main issue list; it is only read inside onBindView, after the view has been bound.
     */
    val recyclerView by bindView<RecyclerView>(com.elrilix.woodframing.R.id.recyclerView)
    private val progressBar by bindView<CCSProgressView>(com.elrilix.woodframing.R.id.progressBar)

    /**
     * Time in milliseconds of the last header click made from an empty-area tap, with 0 meaning
     * none yet. It is shared by all three choosers, so one accepted tap blocks another in any
     * chooser for 1500 ms. Example: an accepted tap at 10000 blocks one at 11000 (difference 1000)
     * and allows one at 11600 (difference 1600).
     */
    private var firstTouch: Long = 0
    /**
     * Copy of the latest ACTION_DOWN that hit the empty area of a chooser list, made with
     * MotionEvent.obtain so it must be recycled. Any new DOWN in any of the three lists recycles
     * and clears it first.
     */
    private var lastRecyclerViewDownTouchEvent : MotionEvent? = null

    /**
     * Chooser adapters are created in the matching onBind*ChooserView method and are non-null from
     * then on; each is typed over plain String rows.
     */
    private var projectDataAdapter: ProjectsRxDiffRecyclerViewAdapter? = null
    private var statusDataAdapter: ProjectsRxDiffRecyclerViewAdapter? = null
    private var severityDataAdapter: ProjectsRxDiffRecyclerViewAdapter? = null

    constructor(viewModel: OpenIssuesViewModel) : super(viewModel)
    constructor(bundle: Bundle) : super(bundle)

    /**
     * Binds the choosers first, then the issue list, then the subscriptions that read and write
     * view-model state. Most subscriptions are bound to the controller lifecycle and drop values
     * under backpressure.
     */
    override fun onBindView(view: View) {
        super.onBindView(view)

        // Runs on every bind, so the attention dialog appears each time the flag is still set when
        // the view is bound.
        showAnswerNotFetchedDialogIfNeeded()

        onBindProjectChooserView(view)
        onBindStatusChooserView(view)
        onBindSeverityChooserView(view)

        // Rows come from viewModel.listData; the adapter only creates holders, and the text, icon
        // and colors are applied in the viewBindingSubject subscriber below.
        val listAdapter = RxRecyclerViewAdapter(viewModel.listData.asObservable(), bindToLifecycle(), { parent -> viewHolder(parent) })

        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = listAdapter

        // initView is called on each button before its title is set.
        view.btnMyIssues.initView()
        view.btnMyIssues.setTitle(applicationContext!!.resources.getString(R.string.my_open_issue_btn))
        view.btnAssignedIssues.initView()
        view.btnAssignedIssues.setTitle(applicationContext!!.resources.getString(R.string.assigned_issue_btn))

        // Counts are moved to the main thread because setCount changes views.
        viewModel.myOpenIssuesCount.asObservable()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    view.btnMyIssues.setCount(it)
                }
        viewModel.myAssignedIssuesCount.asObservable()
                .bindToLifecycle(this)
                .onBackpressureDrop().observeOn(AndroidSchedulers.mainThread()).subscribe {
                    view.btnAssignedIssues.setCount(it)
                }

        // For each row bind event: set the status icon from the answer, alternate the background
        // by position parity (row 0 primary, row 1 secondary, row 2 primary), attach the click
        // that opens the issue, then fill in the text fields.
        listAdapter.viewBindingSubject.asObservable()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe { data ->
                    val vh = data.viewHolder as ViewHolder
                    vh.itemView.imvStatus.setImageResource(statusImage(data.data.answer))
                    vh.itemView.setBackgroundColor(getColor(if(data.position % 2 == 0) R.color.primaryListBackground else R.color.secondaryListBackground))
                    vh.itemView.setOnClickListener { onIssueClicked(data.data) }
                    bindViewHolder(data.viewHolder, data.data)
                }

        // A true sort flag shows the arrow at 0 degrees and false turns it to 180 degrees; the
        // same rule applies to the date arrow.
        viewModel.sortByProject.asObservable()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe {
                    view.btnByProject.rotation = if (it) 0f else 180f
                }

        // Shows the progress bar when an answer id is waiting to be opened, then watches the raw
        // list for rows flagged to open.
        openIssueIfNeeded()

        viewModel.sortByDate.asObservable()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe {
                    view.btnByDate.rotation = if (it) 0f else 180f
                }

        // Every emitted mode clears all three filter sets, the project ids and the search text,
        // and sets both sort flags back to true before highlighting the matching button.
        viewModel.type.asObservable()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe { type ->
                    viewModel.selectedProjectsSet.value = HashSet()
                    // The id set is a plain field rather than an observable, so it is replaced
                    // directly instead of through value.
                    viewModel.selectedProjectsIdSet = HashSet()
                    viewModel.projectSearch.value = ""
                    viewModel.selectedStatusSet.value = HashSet()
                    viewModel.selectedSeveritySet.value = HashSet()
                    viewModel.sortByProject.value = true
                    viewModel.sortByDate.value = true

                    // The when covers both Type values, so selected is never left null by it.
                    val selected: TwoTextButtonView? = when (type) {
                        OpenIssuesViewModel.Type.MY -> view.btnMyIssues
                        OpenIssuesViewModel.Type.ASSIGNED -> view.btnAssignedIssues
                    }
                    // Exactly one of the two buttons ends up active: the one whose type matches.
                    listOf(view.btnMyIssues, view.btnAssignedIssues).forEach { it?.setActive(it == selected) }
                }

        // Tapping a mode button logs the tap and sets the type, which triggers the reset
        // subscription above.
        view.btnMyIssues.clicks()
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    viewModel.analytics.eventTapMyOpenIssues()
                    viewModel.type.value = OpenIssuesViewModel.Type.MY
                }
        view.btnAssignedIssues.clicks()
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    viewModel.analytics.eventTapAssignedIssues()
                    viewModel.type.value = OpenIssuesViewModel.Type.ASSIGNED
                }

        view.btnByProject.clicks()
                .onBackpressureDrop()
                .subscribe {
                    // Flips the current flag; the sortByProject subscriber then rotates the arrow.
                    viewModel.sortByProject.value = !viewModel.sortByProject.value
                }
        view.btnByDate.clicks()
                .onBackpressureDrop()
                .subscribe {
                    viewModel.sortByDate.value = !viewModel.sortByDate.value
                }
    }

    /**
     * answerIdToOpen only decides whether the progress bar is shown. The actual opening is driven
     * by needToOpen flags on rows in rawListData, checked on each emission.
     */
    private fun openIssueIfNeeded() {
        if (viewModel.answerIdToOpen != null) {
            showProgress()
        }
        viewModel.rawListData.asObservable()
                .bindToLifecycle(this).onBackpressureDrop()
                .subscribe {
                    for (issue:IssueRowViewModel in it) {
                        if (issue.needToOpen) {
                            // The flag is cleared before opening, so a later emission of the same
                            // row objects does not push the screen a second time.
                            issue.needToOpen = false
                            onIssueClicked(issue)
                        }
                    }
                }
    }

    /**
     * Shows the attention dialog with the cannot-fetch-answer message when the view model flags
     * the error.
     */
    private fun showAnswerNotFetchedDialogIfNeeded() {
        if (viewModel.showErrorDialog) {
            showAttentionDialog(R.string.cannot_fetch_answer_after_pn)
        }
    }

    /**
     * Goes through the projects, status and severity lists in turn. Each list that is currently
     * VISIBLE is passed to the drop-down and arrow animations with true; lists that are not
     * VISIBLE are left alone. Every header click calls this before handling its own list.
     */
    private fun collapseChoosers(view: View) {
        val projectChoosersRecyclerView = view.findViewById<RecyclerView>(R.id.projectsChooserRecycleView)
        var collapsed: Boolean = projectChoosersRecyclerView.visibility == View.VISIBLE

        if (collapsed) {
            animateDropDown(projectChoosersRecyclerView, collapsed)
            animateDropDownArrow(view.findViewById<ImageView>(R.id.projectsChooserDropdownArrow), collapsed)
        }

        val statusChoosersRecyclerView = view.findViewById<RecyclerView>(R.id.statusChooserRecycleView)
        collapsed = statusChoosersRecyclerView.visibility == View.VISIBLE

        if (collapsed) {
            animateDropDown(statusChoosersRecyclerView, collapsed)
            animateDropDownArrow(view.findViewById<ImageView>(R.id.statusChooserDropdownArrow), collapsed)
        }

        val severityChoosersRecyclerView = view.findViewById<RecyclerView>(R.id.severityChooserRecycleView)
        collapsed = severityChoosersRecyclerView.visibility == View.VISIBLE

        if (collapsed) {
            animateDropDown(severityChoosersRecyclerView, collapsed)
            animateDropDownArrow(view.findViewById<ImageView>(R.id.severityChooserDropdownArrow), collapsed)
        }
    }

    /**
     * Sets the projects labels from config, feeds the search text into the view model, handles
     * header clicks, shows the selection summary, attaches the list adapter and adds the
     * empty-area tap handling.
     */
    private fun onBindProjectChooserView(view: View) {
        view.projectsChooserEditText.hint = viewModel.config.projectsFilterDisplay
        view.projectsChooserText.hint = viewModel.config.projectsFilterDisplay
        view.tvByProject.text = viewModel.config.projectsNameDisplay

        // Each text change becomes a String and is pushed into projectSearch through bindTo.
        view.projectsChooserEditText.textChanges()
                .map { it.toString() }
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .bindTo(viewModel.projectSearch)

        view.projectsChooser.clicks()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe {
                    // Runs collapseChoosers on all three lists before the clicked list's own state
                    // is read.
                    collapseChoosers(view)

                    // Visibility is read after collapseChoosers has run; the result sets the
                    // direction for all three animations below and for the keyboard step.
                    val collapsed = view.findViewById<RecyclerView>(R.id.projectsChooserRecycleView).visibility == View.VISIBLE
                    // Switches between the static label and the editable search field, in the
                    // direction given by collapsed.
                    animateViewToView(view
                            .findViewById<TextView>(R.id.projectsChooserText), view
                            .findViewById<ClearableAutoEditText>(R.id.projectsChooserEditText), collapsed)
                    animateDropDown(view.findViewById<RecyclerView>(R.id.projectsChooserRecycleView), collapsed)
                    animateDropDownArrow(view.findViewById<ImageView>(R.id.projectsChooserDropdownArrow), collapsed)

                    // When collapsed is true the search field hides the keyboard, so the keyboard
                    // does not stay open on top of the issue list.
                    if (collapsed) {
                        view.findViewById<ClearableAutoEditText>(R.id.projectsChooserEditText).hideKeyboardWithAppWindowToken()
                    }
                }

        // Non-empty selection: the label shows the items_selected string with the count (3
        // projects give "3") in medium font. Empty selection: the text is cleared, which lets the
        // TextView hint show again, and the regular font is used.
        viewModel.selectedProjectsSet.asObservable()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe {
                    if (it.isNotEmpty()) {
                        view.projectsChooserText.text = resources!!.getString(R.string.items_selected,
                                viewModel.selectedProjectsSet.value.size.toString())
                        view.projectsChooserText.typeface = ResourcesCompat.getFont(applicationContext!!, R.font.roboto_medium)
                    } else {
                        view.projectsChooserText.text = ""
                        view.projectsChooserText.typeface = ResourcesCompat.getFont(applicationContext!!, R.font.roboto_regular)
                    }
                }

        // Project names come from projectsDataList; the diff adapter's item and content rules are
        // in ProjectsRxDiffRecyclerViewAdapter.
        projectDataAdapter = ProjectsRxDiffRecyclerViewAdapter(viewModel.projectsDataList.asObservable(), bindToLifecycle()) { parent -> projectsViewHolder(parent) }

        projectDataAdapter!!.viewBindingSubject.asObservable()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe {
                    // Alternates colors by parity, as in the main list.
                    val vh = it.viewHolder as OpenIssuesProjectsViewHolder
                    vh.itemView.setBackgroundColor(getColor(when (it.position % 2 == 0) {
                        true -> R.color.primaryListBackground
                        false -> R.color.secondaryListBackground
                    }))
                    bindProjectsViewHolder(it.viewHolder, it.data)
                }

        view.projectsChooserRecycleView.setHasFixedSize(true)
        view.projectsChooserRecycleView.layoutManager = LinearLayoutManager(activity)
        view.projectsChooserRecycleView.adapter = projectDataAdapter

        // a tap on the empty area below the list items acts like a tap on the chooser header
        view.findViewById<RecyclerView>(R.id.projectsChooserRecycleView).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                // Each DOWN discards the previous copy, so an UP is only ever compared with the
                // DOWN of the same gesture.
                lastRecyclerViewDownTouchEvent?.recycle()
                lastRecyclerViewDownTouchEvent = null
            }
            // Only a DOWN that hits no child row is recorded; a DOWN on a row leaves the field
            // null, so the matching UP cannot count as an empty-area tap.
            if (event.action == MotionEvent.ACTION_DOWN &&  view.findViewById<RecyclerView>(R.id.projectsChooserRecycleView).findChildViewUnder(event.x, event.y) == null) {
                lastRecyclerViewDownTouchEvent = MotionEvent.obtain(event)
            } else {
                // The UP must also land on empty area; releasing over a row is ignored.
                if (event.action == MotionEvent.ACTION_UP && view.findViewById<RecyclerView>(R.id.projectsChooserRecycleView).findChildViewUnder(event.x, event.y) == null) {
                    // With no recorded empty-area DOWN, the UP is not taken as a tap.
                    val dx = if (lastRecyclerViewDownTouchEvent != null) Math.abs(lastRecyclerViewDownTouchEvent!!.x - event.x) else 0f
                    val dy = if (lastRecyclerViewDownTouchEvent != null) Math.abs(lastRecyclerViewDownTouchEvent!!.y - event.y) else 0f
                    val now = System.currentTimeMillis()
                    // A tap needs movement under 60 pixels on each axis and more than 1500 ms
                    // since the last accepted tap. Example: DOWN at (100,500) and UP at (130,540)
                    // gives dx 30 and dy 40, so it is accepted; an UP at (100,580) gives dy 80, so
                    // it is rejected.
                    if (lastRecyclerViewDownTouchEvent != null && dx < 60 && dy < 60 && (firstTouch == 0L || now - firstTouch > 1500)) {
                        firstTouch = now
                        // callOnClick runs the header's click listener, so the same collapse and
                        // expand path as a real header tap runs.
                        view.findViewById<RelativeLayout>(R.id.projectsChooser).callOnClick()
                    }
                }
            }
            // Returning false leaves the event unconsumed, so the RecyclerView still scrolls and
            // its rows still get touches.
            return@setOnTouchListener false
        }
    }

    /**
     * Same layout as the projects chooser, minus the search field, the label-to-field animation
     * and the keyboard step.
     */
    private fun onBindStatusChooserView(view: View) {
        view.findViewById<RelativeLayout>(R.id.statusChooser).clicks()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe {
                    // Runs collapseChoosers on all three lists, then reads this list's visibility
                    // to pick the direction for its drop-down and arrow animations.
                    collapseChoosers(view)

                    val collapsed = view.findViewById<RecyclerView>(R.id.statusChooserRecycleView).visibility == View.VISIBLE
                    animateDropDown(view.findViewById<RecyclerView>(R.id.statusChooserRecycleView), collapsed)
                    animateDropDownArrow(view.findViewById<ImageView>(R.id.statusChooserDropdownArrow), collapsed)
                }

        // Summary text and font follow the same empty and non-empty rules as the projects label.
        viewModel.selectedStatusSet.asObservable()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe {
                    if (it.isNotEmpty()) {
                        view.statusChooserText.text = resources!!.getString(R.string.items_selected,
                                viewModel.selectedStatusSet.value.size.toString())
                        view.statusChooserText.typeface = ResourcesCompat.getFont(applicationContext!!, R.font.roboto_medium)
                    } else {
                        view.statusChooserText.text = ""
                        view.statusChooserText.typeface = ResourcesCompat.getFont(applicationContext!!, R.font.roboto_regular)
                    }
                }

        // Status rows come from statusDataList and use the same row layout and diff rules as
        // projects.
        statusDataAdapter = ProjectsRxDiffRecyclerViewAdapter(viewModel.statusDataList.asObservable(), bindToLifecycle()) { parent -> statusViewHolder(parent) }

        statusDataAdapter!!.viewBindingSubject.asObservable()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe {
                    val vh = it.viewHolder as OpenIssuesProjectsViewHolder
                    vh.itemView.setBackgroundColor(getColor(
                            when (it.position % 2 == 0) {
                                true -> R.color.primaryListBackground
                                false -> R.color.secondaryListBackground
                            }
                    ))
                    bindStatusViewHolder(it.viewHolder, it.data)
                }

        view.statusChooserRecycleView.setHasFixedSize(true)
        view.statusChooserRecycleView.layoutManager = LinearLayoutManager(activity)
        view.statusChooserRecycleView.adapter = statusDataAdapter

        // a tap on the empty area below the list items acts like a tap on the chooser header
        view.findViewById<RecyclerView>(R.id.statusChooserRecycleView).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                lastRecyclerViewDownTouchEvent?.recycle()
                lastRecyclerViewDownTouchEvent = null
            }
            if (event.action == MotionEvent.ACTION_DOWN && view.findViewById<RecyclerView>(R.id.statusChooserRecycleView).findChildViewUnder(event.x, event.y) == null) {
                lastRecyclerViewDownTouchEvent = MotionEvent.obtain(event)
            } else {
                if (event.action == MotionEvent.ACTION_UP && view.findViewById<RecyclerView>(R.id.statusChooserRecycleView).findChildViewUnder(event.x, event.y) == null) {
                    val dx = if (lastRecyclerViewDownTouchEvent != null) Math.abs(lastRecyclerViewDownTouchEvent!!.x - event.x) else 0f
                    val dy = if (lastRecyclerViewDownTouchEvent != null) Math.abs(lastRecyclerViewDownTouchEvent!!.y - event.y) else 0f
                    val now = System.currentTimeMillis()
                    if (lastRecyclerViewDownTouchEvent != null && dx < 60 && dy < 60 && (firstTouch == 0L || now - firstTouch > 1500)) {
                        firstTouch = now
                        view.findViewById<RelativeLayout>(R.id.statusChooser).callOnClick()
                    }
                }
            }
            return@setOnTouchListener false
        }
    }

    /**
     * Same as the status chooser, but for severities; severity rows also get their own text color
     * when bound.
     */
    private fun onBindSeverityChooserView(view: View) {
        view.findViewById<RelativeLayout>(R.id.severityChooser).clicks()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe {
                    collapseChoosers(view)

                    val collapsed = view.findViewById<RecyclerView>(R.id.severityChooserRecycleView).visibility == View.VISIBLE
                    animateDropDown(view.findViewById<RecyclerView>(R.id.severityChooserRecycleView), collapsed)
                    animateDropDownArrow(view.findViewById<ImageView>(R.id.severityChooserDropdownArrow), collapsed)
                }

        viewModel.selectedSeveritySet.asObservable()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe {
                    if (it.isNotEmpty()) {
                        view.severityChooserText.text = resources!!.getString(R.string.items_selected,
                                viewModel.selectedSeveritySet.value.size.toString())
                        view.severityChooserText.typeface = ResourcesCompat.getFont(applicationContext!!, R.font.roboto_medium)
                    } else {
                        view.severityChooserText.text = ""
                        view.severityChooserText.typeface = ResourcesCompat.getFont(applicationContext!!, R.font.roboto_regular)
                    }
                }

        // Severity rows come from severityDataList.
        severityDataAdapter = ProjectsRxDiffRecyclerViewAdapter(viewModel.severityDataList.asObservable(), bindToLifecycle()) { parent -> severityViewHolder(parent) }

        severityDataAdapter!!.viewBindingSubject.asObservable()
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribe {
                    val vh = it.viewHolder as OpenIssuesProjectsViewHolder
                    vh.itemView.setBackgroundColor(getColor(
                            when (it.position % 2 == 0) {
                                true -> R.color.primaryListBackground
                                false -> R.color.secondaryListBackground
                            }
                    ))
                    bindSeverityViewHolder(it.viewHolder, it.data)
                }

        view.severityChooserRecycleView.setHasFixedSize(true)
        view.severityChooserRecycleView.layoutManager = LinearLayoutManager(activity)
        view.severityChooserRecycleView.adapter = severityDataAdapter

        // a tap on the empty area below the list items acts like a tap on the chooser header
        view.findViewById<RecyclerView>(R.id.severityChooserRecycleView).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                lastRecyclerViewDownTouchEvent?.recycle()
                lastRecyclerViewDownTouchEvent = null
            }
            if (event.action == MotionEvent.ACTION_DOWN && view.findViewById<RecyclerView>(R.id.severityChooserRecycleView).findChildViewUnder(event.x, event.y) == null) {
                lastRecyclerViewDownTouchEvent = MotionEvent.obtain(event)
            } else {
                // Same tap rules as the projects list, using the same two shared fields.
                if (event.action == MotionEvent.ACTION_UP && view.findViewById<RecyclerView>(R.id.severityChooserRecycleView).findChildViewUnder(event.x, event.y) == null) {
                    val dx = if (lastRecyclerViewDownTouchEvent != null) Math.abs(lastRecyclerViewDownTouchEvent!!.x - event.x) else 0f
                    val dy = if (lastRecyclerViewDownTouchEvent != null) Math.abs(lastRecyclerViewDownTouchEvent!!.y - event.y) else 0f
                    val now = System.currentTimeMillis()
                    if (lastRecyclerViewDownTouchEvent != null && dx < 60 && dy < 60 && (firstTouch == 0L || now - firstTouch > 1500)) {
                        firstTouch = now
                        view.findViewById<RelativeLayout>(R.id.severityChooser).callOnClick()
                    }
                }
            }
            return@setOnTouchListener false
        }
    }

    /**
     * Inflates one issue row without attaching it; the adapter attaches it.
     */
    fun viewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_open_issue, parent, false)
        return ViewHolder(view)
    }

    /**
     * The originator line is filled only in ASSIGNED mode and is blank otherwise. The content view
     * is hidden when the content is null or empty, since TextUtils.isEmpty treats both alike.
     */
    fun bindViewHolder(viewHolder: ViewHolder, data: IssueRowViewModel) {
        viewHolder.tvTitle.text = data.title
        viewHolder.tvOriginator.text = if (viewModel.type.value == OpenIssuesViewModel.Type.ASSIGNED) "Assigned by " + data.originator?.firstName + " " + data.originator?.lastName else ""
        viewHolder.tvDate.text = data.formattedDate
        viewHolder.tvContent.text = data.content
        viewHolder.tvContent.setVisible(!TextUtils.isEmpty(data.content))
    }

    /**
     * Wrapped in runOnUiThread because it is also called from the rawListData subscription, which
     * does not move to the main thread. Nothing happens when the controller has no activity. isMy
     * decides the target: the observation screen, built from the answer's ids, the project id and
     * the question id, or the assigned-issue screen built from the answer and question.
     */
    fun onIssueClicked(data: IssueRowViewModel) {
        activity?.runOnUiThread {
            viewModel.analytics.eventTapOpenIssuesItem()

            if (data.answer.isMy(viewModel.accountManager.user?.id, data.answer.user, data.observationAuthorId)) {
                router.pushController(
                        RouterTransaction.with(ObservationController(ObservationViewModel.create(data.answer.observationId, data.projectId, data.answer.externalObservationId, data.question._id, data.answer.setId)))
                                .pushChangeHandler(HorizontalChangeHandler())
                                .popChangeHandler(HorizontalChangeHandler()))
            } else {
                router.pushController(
                        RouterTransaction.with(AssignedIssueController(AssignedIssueViewModel.create(data.answer, data.question)))
                                .pushChangeHandler(HorizontalChangeHandler())
                                .popChangeHandler(HorizontalChangeHandler()))
            }
        }
    }

    /**
     * Maps the answer value to a row icon; any value not listed, including an unanswered one, gets
     * the unanswered icon.
     */
    fun statusImage(answer:Answer): Int {
        return when(answer.answer) {
            AnswerValue.YES -> R.drawable.ic_question_check
            AnswerValue.FOLLOW_UP_REQUIRED -> R.drawable.ic_question_x
            AnswerValue.ISSUE_RESOLVED -> R.drawable.ic_question_resolved
            AnswerValue.PENDING_REVIEW -> R.drawable.ic_pending_review
            AnswerValue.PENDING_APPROVE -> R.drawable.ic_pending_approval
            else -> R.drawable.ic_question_unanswered
        }
    }

    /**
     * plus and minus build a new set instead of changing the old one, so the observable gets a new
     * value to emit. Project ids are rebuilt by matching names in projectsListData, and every
     * project with that name adds its id. Example: A(1), B(2), A(3) with "A" selected gives ids
     * {1,3}. If projectsListData is null the id set stays empty.
     */
    private fun addToProjectsSet(checked: Boolean, partyName: String) {
        val set: Set<String>

        if (checked) {
            set = viewModel.selectedProjectsSet.value.plus(partyName)

        } else {
            set = viewModel.selectedProjectsSet.value.minus(partyName)
        }

        // The id set is filled before the name set is published, so anything reacting to the new
        // names can already read the matching ids.
        viewModel.selectedProjectsIdSet.clear()

        viewModel.projectsListData.value?.forEach {pr->
            if (set.contains(pr.name)) {
                viewModel.selectedProjectsIdSet.add(pr.id)
            }
        }

        viewModel.selectedProjectsSet.value = set
        // A project change clears both status and severity selections.
        viewModel.selectedStatusSet.value = HashSet()
        viewModel.selectedSeveritySet.value = HashSet()
    }

    private fun projectsViewHolder(parent: ViewGroup): OpenIssuesProjectsViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_projects_entry, parent, false)
        return OpenIssuesProjectsViewHolder(view)
    }

    /**
     * The checkbox shows whether the name is in the selected set. A click reads the set again
     * instead of the checkbox, so the toggle follows the view-model state even if the holder was
     * rebound.
     */
    private fun bindProjectsViewHolder(viewHolder: OpenIssuesProjectsViewHolder, data: String) {
        viewHolder.projectsName.text = data
        viewHolder.checkBox.isChecked = viewModel.selectedProjectsSet.value.contains(data)

        viewHolder.rootView.clicks()
                .subscribe {
                    val temp = viewModel.selectedProjectsSet.value.contains(data)
                    viewHolder.checkBox.isChecked = !temp
                    addToProjectsSet(!temp, data)
                }
    }

    /**
     * Same add-or-remove rule as projects; a status change clears only the severity selection, and
     * project selections stay.
     */
    private fun addToStatusSet(checked: Boolean, partyName: String) {
        val set: Set<String>

        if (checked) {
            set = viewModel.selectedStatusSet.value.plus(partyName)

        } else {
            set = viewModel.selectedStatusSet.value.minus(partyName)
        }

        viewModel.selectedStatusSet.value = set
        viewModel.selectedSeveritySet.value = HashSet()
    }

    private fun statusViewHolder(parent: ViewGroup): OpenIssuesProjectsViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_projects_entry, parent, false)
        return OpenIssuesProjectsViewHolder(view)
    }

    /**
     * Same binding as for project rows, backed by selectedStatusSet.
     */
    private fun bindStatusViewHolder(viewHolder: OpenIssuesProjectsViewHolder, data: String) {
        viewHolder.projectsName.text = data
        viewHolder.checkBox.isChecked = viewModel.selectedStatusSet.value.contains(data)

        viewHolder.rootView.clicks()
                .subscribe {
                    val temp = viewModel.selectedStatusSet.value.contains(data)
                    viewHolder.checkBox.isChecked = !temp
                    addToStatusSet(!temp, data)
                }
    }

    /**
     * Severity is last in the cascade, so changing it clears no other selection.
     */
    private fun addToSeveritySet(checked: Boolean, partyName: String) {
        val set: Set<String>

        if (checked) {
            set = viewModel.selectedSeveritySet.value.plus(partyName)

        } else {
            set = viewModel.selectedSeveritySet.value.minus(partyName)
        }

        viewModel.selectedSeveritySet.value = set
    }

    private fun severityViewHolder(parent: ViewGroup): OpenIssuesProjectsViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_projects_entry, parent, false)
        return OpenIssuesProjectsViewHolder(view)
    }

    /**
     * Like the other chooser rows, but the name is also colored by Severity.colorFromValue for
     * that value.
     */
    private fun bindSeverityViewHolder(viewHolder: OpenIssuesProjectsViewHolder, data: String) {
        viewHolder.projectsName.text = data
        viewHolder.projectsName.setTextColor(Severity.colorFromValue(data))
        viewHolder.checkBox.isChecked = viewModel.selectedSeveritySet.value.contains(data)

        viewHolder.rootView.clicks()
                .subscribe {
                    val temp = viewModel.selectedSeveritySet.value.contains(data)
                    viewHolder.checkBox.isChecked = !temp
                    addToSeveritySet(!temp, data)
                }
    }

    /**
     * Makes the progress bar visible.
     */
    private fun showProgress() {
        progressBar.visibility = View.VISIBLE
    }

    /**
     * Hides the progress bar and frees its layout space.
     */
    private fun hideProgress() {
        progressBar.visibility = View.GONE
    }

    /**
     * Holds the four text views of one issue row; the status icon is reached through itemView
     * instead.
     */
    class ViewHolder(view: View) : RxViewHolder(view) {
        val tvTitle by bindView<TextView>(com.elrilix.woodframing.R.id.tvTitle)
        val tvOriginator by bindView<TextView>(R.id.tvOriginator)
        val tvDate by bindView<TextView>(R.id.tvDate)
        val tvContent by bindView<TextView>(com.elrilix.woodframing.R.id.tvContent)
    }

    /**
     * Inner class so it can be built with the controller's lifecycle transformer; the three
     * choosers share it for String rows.
     */
    inner class ProjectsRxDiffRecyclerViewAdapter(data: Observable<List<String>>, lifecycleTransformer: Observable.Transformer<List<String>, List<String>>,
                                                  viewHolderFactory: (parent: ViewGroup) -> OpenIssuesProjectsViewHolder)
        : RxDiffRecyclerViewAdapter<OpenIssuesProjectsViewHolder, String>(data, lifecycleTransformer, viewHolderFactory) {

        /**
         * Same string but a change in position parity counts as changed content. This makes a row
         * that moves between even and odd positions rebind and get the right alternating
         * background. Example: "B" moving from 1 to 2 is rebound, while moving from 1 to 3 is not.
         * A null old item always counts as changed.
         */
        override fun areContentsTheSame(oldItem: String?, newItem: String?, oldPosition: Int, newPosition: Int): Boolean {
                return oldItem?.equals(newItem) == true && oldPosition % 2 == newPosition % 2
        }

        /**
         * Rows are identified by string equality alone, so duplicate names look like the same item
         * to the diff.
         */
        override fun areItemsTheSame(oldItem: String?, newItem: String?, oldPosition: Int, newPosition: Int): Boolean {
                return oldItem == newItem
        }
    }
}
