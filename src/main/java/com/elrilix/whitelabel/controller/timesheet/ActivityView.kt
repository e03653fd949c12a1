/*
 * Shows a form for one timesheet activity: hours and minutes fields, a searchable drop-down list
 * of projects, a searchable drop-down list of cost codes, and save and close buttons. setData must
 * be called first, because it stores the view model and the controller whose lifecycle limits most
 * Rx subscriptions. It then wires the time fields and both choosers, and calls viewModel.onAttach
 * only once every subscription exists. Choosing a project clears the cost code. toggleSaveBtn
 * recomputes the save button from both selections and the pending-post flag, and the outcome of
 * postActivity reaches the ResultClickListener through isPostResultSuccess.
 */
package com.elrilix.whitelabel.controller.timesheet

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager

import butterknife.bindView

import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.extensions.getColor
import com.elrilix.whitelabel.extensions.hideKeyboardWithAppWindowToken
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.RangeInputFilter
import com.elrilix.whitelabel.model.ActivityToShow
import com.elrilix.whitelabel.model.CostCode
import com.elrilix.whitelabel.model.CostCodeProject
import com.elrilix.whitelabel.util.animateDropDown
import com.elrilix.whitelabel.util.animateDropDownArrow
import com.elrilix.whitelabel.util.animateViewToView
import com.elrilix.whitelabel.util.bindToLifecycle
import com.elrilix.whitelabel.util.RxRecyclerViewAdapter
import com.elrilix.whitelabel.util.RxViewHolder
import com.elrilix.whitelabel.viewmodel.timesheet.ActivityViewModel
import com.jakewharton.rxbinding.view.clicks
import com.jakewharton.rxbinding.widget.textChanges

import kotlinx.android.synthetic.main.dialog_activity.view.*

import rx.Observable

class ActivityView : ConstraintLayout {

    /**
     * Callback to the view's owner: onSave receives viewModel.activityToShow after a successful
     * post, and onCancel runs when the close button is tapped or a post fails.
     */
    interface ResultClickListener{
        fun onCancel()
        fun onSave(activityToShow: ActivityToShow)
    }

    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Both adapters stay null until setData builds them in the chooser binding methods.
     */
    private var projectListAdapter: ProjectRxDiffRecyclerViewAdapter? = null
    private var costCodeListAdapter: CostCodeRxDiffRecyclerViewAdapter? = null

    /**
     * Being lateinit, viewModel and rootController throw UninitializedPropertyAccessException if
     * any click or text callback runs before setData.
     */
    private lateinit var viewModel: ActivityViewModel
    private lateinit var rootController: TimeSheetController
    /**
     * True from the save click until isPostResultSuccess emits a value, and while true
     * toggleSaveBtn keeps save disabled.
     */
    private var isPostPending = false

    fun setData(viewModel: ActivityViewModel, rootController: TimeSheetController, resultClickListener: ResultClickListener) {
        this.viewModel = viewModel
        this.rootController = rootController
        // A new activity starts with no post pending.
        isPostPending = false
        initViews(resultClickListener)
        onBindProjectChooserView(this)
        onBindCostCodeChooserView(this)
        viewModel.onAttach()
    }

    private fun initViews(resultClickListener: ResultClickListener) {
        dialog_activity.isFocusable = true
        // Each field takes at most two characters, with a range filter of 0 to 99 for hours and 0
        // to 59 for minutes, and both fields start empty.
        hoursEdt.filters = arrayOf<InputFilter>(RangeInputFilter(0, 99), InputFilter.LengthFilter(2))
        hoursEdt.text.clear()
        minutesEdt.filters = arrayOf<InputFilter>(RangeInputFilter(0, 59), InputFilter.LengthFilter(2))
        minutesEdt.text.clear()

        // Any edit re-evaluates the save button, although toggleSaveBtn itself reads only the
        // selections and the pending flag.
        hoursEdt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                toggleSaveBtn()
            }
        })

        minutesEdt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
            override fun afterTextChanged(s: Editable) {
                toggleSaveBtn()
            }
        })

        saveBtn.setOnClickListener {
            // An empty field counts as 0, so hours "" and minutes "30" become
            // saveEnteredTimeData(0, 30).
            viewModel.saveEnteredTimeData(if (hoursEdt.text.isEmpty()) 0 else hoursEdt.text.toString().toInt(),
                    if (minutesEdt.text.isEmpty()) 0 else minutesEdt.text.toString().toInt())
            // The flag is set and the button disabled before postActivity, so if the result
            // arrives during that call, its handler's reset is not overwritten afterwards.
            isPostPending = true
            saveBtn.isEnabled = false
            viewModel.postActivity()
            hideKeyboardWithAppWindowToken(this)
        }

        closeBtn.setOnClickListener {
            hideKeyboardWithAppWindowToken(this)
            resultClickListener.onCancel()
        }

        // Null values are skipped, and setText fires the text watchers above, which refresh the
        // save button.
        viewModel.hours.asObservable().subscribe{it?.let {
            hoursEdt.setText(it.toString())
        }}
        viewModel.minutes.asObservable().subscribe{it?.let {
            minutesEdt.setText(it.toString())
        }}
        // A null value is ignored. Otherwise the flag is cleared and save is re-enabled; true
        // calls onSave with the view model's activityToShow, and false calls onCancel.
        viewModel.isPostResultSuccess.asObservable().subscribe {it?.let {
            isPostPending = false
            saveBtn.isEnabled = true
            if (it)
                resultClickListener.onSave(viewModel.activityToShow)
            else
                resultClickListener.onCancel()
        }}
    }

    private fun toggleSaveBtn() {
        // Save is enabled only when no post is pending and both a project and a cost code are
        // selected. Entered hours and
        // minutes don't count, so saving 0 hours and 0 minutes is allowed.
        saveBtn.isEnabled = !isPostPending && viewModel.costCodeProject.value != null && viewModel.costCode.value != null
        // The background colour mirrors the enabled state: accent when enabled, border colour when
        // disabled.
        if (saveBtn.isEnabled)
            saveBtn.setBackgroundColor(resources.getColor(R.color.colorAccent))
        else
            saveBtn.setBackgroundColor(resources.getColor(R.color.timesheet_border))
    }

    /**
     * Writing the value makes the costCodeProject subscription in onBindProjectChooserView update
     * the label and the save button.
     */
    private fun setProject(project: CostCodeProject?) {
        viewModel.costCodeProject.value = project
    }

    private fun onBindProjectChooserView(rootView : View) {
        // Each change of the search text is pushed into costCodeProjectSearch as a String; events
        // the consumer can't keep up with are dropped.
        rootView.projectChooserEditText.textChanges()
                .map({ charSeq -> charSeq.toString() })
                .bindToLifecycle(rootController)
                .onBackpressureDrop()
                .bindTo(viewModel.costCodeProjectSearch)

        rootView.projectChooser.clicks()
                .bindToLifecycle(rootController)
                .onBackpressureDrop()
                .subscribe {
                    // Visibility is read before animating, so VISIBLE means this click collapses
                    // the list, and the keyboard is hidden only on that collapse.
                    val isExpanded = rootView.projectChooserRecycleView.visibility == View.VISIBLE
                    animateViewToView(rootView.projectChooserText, rootView.projectChooserEditText, isExpanded)
                    animateDropDown(rootView.projectChooserRecycleView, isExpanded)
                    animateDropDownArrow(rootView.projectChooserDropdownArrow, isExpanded)
                    if (isExpanded)
                        hideKeyboardWithAppWindowToken(rootView.projectChooserEditText)
                }

        // Every project change refreshes the save button; a null project shows an empty label.
        viewModel.costCodeProject.asObservable()
                .bindToLifecycle(rootController)
                .onBackpressureDrop()
                .subscribe {
                    toggleSaveBtn()
                    if (it != null)
                        rootView.projectChooserText.text = it.toString()
                    else
                        rootView.projectChooserText.text = ""
                }

        // The list comes from costCodeProjectList, and the controller's lifecycle transformer is
        // cast to the list type the adapter expects.
        projectListAdapter = ProjectRxDiffRecyclerViewAdapter(viewModel.costCodeProjectList.asObservable(),
                rootController.bindToLifecycle<Any?>() as Observable.Transformer<List<CostCodeProject>,
                        List<CostCodeProject>>, {getItemViewHolder(it)})

        projectListAdapter!!.viewBindingSubject.asObservable()
                .bindToLifecycle(rootController)
                .onBackpressureDrop()
                .subscribe { viewBindingData ->
                    val vh = viewBindingData.viewHolder as ItemViewHolder
                    // Rows alternate colours by position: 0, 2, 4 use the primary background and
                    // 1, 3, 5 the secondary.
                    vh.itemView.setBackgroundColor(getColor(if (viewBindingData.position % 2 == 0) R.color.primaryListBackground else R.color.secondaryListBackground))
                    bindProjectViewHolder(viewBindingData.viewHolder as ItemViewHolder, viewBindingData.data as CostCodeProject ,
                            object : ClickListener {
                                override fun onClick() {
                                    // A row can only be tapped while the list is visible, so
                                    // clicking the chooser here collapses it.
                                    rootView.projectChooser.performClick()
                                }
                    })
                }
        // The list's own size is treated as independent of adapter content changes.
        rootView.projectChooserRecycleView.setHasFixedSize(true)
        rootView.projectChooserRecycleView.layoutManager = LinearLayoutManager(rootView.projectChooserRecycleView.context)
        rootView.projectChooserRecycleView.adapter = projectListAdapter
    }

    private fun bindProjectViewHolder(viewHolder: ItemViewHolder, data: CostCodeProject, clickListener: ClickListener) {
        viewHolder.name.text = data.toString()
        // The cost code is cleared before the project is set, so a cost code from the previous
        // project is not kept, and save stays disabled until a new one is chosen.
        viewHolder.rootView.clicks()
                .subscribe {
                    setCostCode(null)
                    setProject(data)
                    clickListener.onClick()
                }
    }

    private fun setCostCode(costCode: CostCode?) {
        viewModel.costCode.value = costCode
    }

    /**
     * Same wiring as the project chooser, using costCodeSearch, costCode and costCodeList.
     */
    private fun onBindCostCodeChooserView(rootView : View) {
        rootView.costCodeChooserEditText.textChanges()
                .map({ charSeq -> charSeq.toString() })
                .bindToLifecycle(rootController)
                .onBackpressureDrop()
                .bindTo(viewModel.costCodeSearch)

        rootView.costCodeChooser.clicks()
                .bindToLifecycle(rootController)
                .onBackpressureDrop()
                .subscribe {
                    val isExpanded = rootView.costCodeChooserRecycleView.visibility == View.VISIBLE
                    animateViewToView(rootView.costCodeChooserText, rootView.costCodeChooserEditText, isExpanded)
                    animateDropDown(rootView.costCodeChooserRecycleView, isExpanded)
                    animateDropDownArrow(rootView.costCodeChooserDropdownArrow, isExpanded)
                    if (isExpanded)
                        hideKeyboardWithAppWindowToken(rootView.costCodeChooserEditText)
                }

        viewModel.costCode.asObservable()
                .bindToLifecycle(rootController)
                .onBackpressureDrop()
                .subscribe {
                    toggleSaveBtn()
                    if (it != null)
                        rootView.costCodeChooserText.text = it.toString()
                    else
                        rootView.costCodeChooserText.text = ""
                }

        costCodeListAdapter = CostCodeRxDiffRecyclerViewAdapter(viewModel.costCodeList.asObservable(),
                rootController.bindToLifecycle<Any?>() as Observable.Transformer<List<CostCode>,
                        List<CostCode>>, {getItemViewHolder(it)})

        // Same alternating colours and collapse-on-select as the project rows, but a row tap goes
        // to bindCostCodeViewHolder.
        costCodeListAdapter!!.viewBindingSubject.asObservable()
                .bindToLifecycle(rootController)
                .onBackpressureDrop()
                .subscribe { viewBindingData ->
                    val vh = viewBindingData.viewHolder as ItemViewHolder
                    vh.itemView.setBackgroundColor(getColor(if (viewBindingData.position % 2 == 0) R.color.primaryListBackground else R.color.secondaryListBackground))
                    bindCostCodeViewHolder(viewBindingData.viewHolder as ItemViewHolder, viewBindingData.data as CostCode,
                            object : ClickListener {
                                override fun onClick() {
                                    rootView.costCodeChooser.performClick()
                                }
                    })
                }
        rootView.costCodeChooserRecycleView.setHasFixedSize(true)
        rootView.costCodeChooserRecycleView.layoutManager = LinearLayoutManager(rootView.costCodeChooserRecycleView.context)
        rootView.costCodeChooserRecycleView.adapter = costCodeListAdapter
    }

    private fun bindCostCodeViewHolder(viewHolder: ItemViewHolder, data: CostCode, clickListener: ClickListener) {
        viewHolder.name.text = data.toString()
        viewHolder.rootView.clicks()
                .subscribe {
                    // Picking a cost code changes only the cost code; the selected project stays.
                    setCostCode(data)
                    clickListener.onClick()
                }
    }


    /**
     * Lets a row binding collapse its drop-down after a selection without knowing which chooser it
     * belongs to.
     */
    private interface ClickListener {
        fun onClick()
    }

    /**
     * Both lists inflate the same row layout; attachToRoot is false because RecyclerView attaches
     * the row itself.
     */
    private fun getItemViewHolder(parent: ViewGroup) : ItemViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_cost_code_item, parent, false)
        return ItemViewHolder(v)
    }

    /**
     * Only fixes RxRecyclerViewAdapter's type parameters for projects; being inner, it also holds
     * a reference to the enclosing ActivityView.
     */
    inner class ProjectRxDiffRecyclerViewAdapter(data: (Observable<List<CostCodeProject>>),
                                                 lifecycleTransformer: Observable.Transformer<List<CostCodeProject>,
                                                         List<CostCodeProject>>, viewHolderFactory:
                                                 (ViewGroup)->ItemViewHolder)
        : RxRecyclerViewAdapter<ItemViewHolder, CostCodeProject>(data, lifecycleTransformer, viewHolderFactory)

    /**
     * Only fixes RxRecyclerViewAdapter's type parameters for cost codes; unlike the project
     * adapter it is nested, not inner, and open.
     */
    open class CostCodeRxDiffRecyclerViewAdapter(data: (Observable<List<CostCode>>),
                                                 lifecycleTransformer: Observable.Transformer<List<CostCode>,
                                                         List<CostCode>>, viewHolderFactory:
                                                 (ViewGroup)->ItemViewHolder)
        : RxRecyclerViewAdapter<ItemViewHolder, CostCode>(data, lifecycleTransformer, viewHolderFactory)

    /**
     * The row views are looked up by id through bindView delegates on first access.
     */
    class ItemViewHolder(view: View) : RxViewHolder(view) {
        val rootView: View by bindView(R.id.row_item_root)
        val name: TextView by bindView(R.id.item_tv)
    }

}
