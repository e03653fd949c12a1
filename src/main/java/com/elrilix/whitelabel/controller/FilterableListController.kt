/*
 * Shows a filterable list in a RecyclerView whose rows have alternating background colors. The
 * view model's listData feeds an inner diffing adapter. Each time that adapter binds a row, it
 * emits on viewBindingSubject, and onBindView reacts by painting the row's background and then
 * calling the subclass's bindViewHolder. Subclasses supply row view holders through viewHolder and
 * may wrap the adapter through createAdapter. Both constructors register a listener that hides the
 * soft keyboard as the controller starts to leave.
 */
package com.elrilix.whitelabel.controller

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.ControllerChangeType
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.base.BaseController
import com.elrilix.whitelabel.extensions.getColor
import com.elrilix.whitelabel.extensions.hideKeyboard
import com.elrilix.whitelabel.util.RxDiffRecyclerViewAdapter
import com.elrilix.whitelabel.util.RxViewHolder
import com.elrilix.whitelabel.util.bindToLifecycle
import com.elrilix.whitelabel.viewmodel.FilterableListViewModel
import conductor.butterknife.bindView
import rx.Observable

abstract class FilterableListController<ListType, ViewModelType : FilterableListViewModel<ListType>, ViewHolder : RxViewHolder> : BaseController<ViewModelType> {
    val recyclerView: RecyclerView by bindView(com.elrilix.woodframing.R.id.recyclerView)

    constructor(viewModel: ViewModelType)
        : super(viewModel) {
        addLifecycleListener(object : Controller.LifecycleListener() {
            // Runs at the start of every change, but only exit changes (isEnter false) hide the
            // keyboard, and only while a view is attached.
            override fun onChangeStart(controller: Controller, changeHandler: ControllerChangeHandler, changeType: ControllerChangeType) {
                if (!changeType.isEnter) {
                    view?.let { view ->
                        view.hideKeyboard()
                    }
                }
            }
        })
    }

    constructor(bundle: Bundle)
        : super(bundle) {
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun onChangeStart(controller: Controller, changeHandler: ControllerChangeHandler, changeType: ControllerChangeType) {
                if (!changeType.isEnter) {
                    view?.let { view ->
                        view.hideKeyboard()
                    }
                }
            }
        })
    }

    override fun onBindView(view: View) {
        super.onBindView(view)
        // bindToLifecycle() ties list updates to the controller's lifecycle, and ::viewHolder
        // hands the abstract factory to the adapter.
        val adapter = ColorChangingRxDiffRecyclerViewAdapter(viewModel.listData, bindToLifecycle(), ::viewHolder)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // The adapter set here may be a wrapper returned by createAdapter, but the binding events
        // below still come from the inner adapter.
        recyclerView.adapter = createAdapter(adapter)

        adapter.viewBindingSubject.asObservable().bindToLifecycle(this).subscribe {
            // Even positions get the primary color and odd ones the secondary, so positions 0, 1,
            // 2 give primary, secondary, primary.
            it.viewHolder.itemView.setBackgroundColor(getColor(if (it.position % 2 == 0) R.color.primaryListBackground else R.color.secondaryListBackground))
            bindViewHolder(it.viewHolder, it.data)
        }
    }

    @Suppress("UNCHECKED_CAST")
    open fun createAdapter(dataAdapter: RxDiffRecyclerViewAdapter<ViewHolder, ListType>): RecyclerView.Adapter<RecyclerView.ViewHolder> {
        // By default no wrapper is added, and the data adapter itself is returned, cast to the
        // general adapter type.
        return dataAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    }

    abstract fun viewHolder(parent: ViewGroup): ViewHolder
    abstract fun bindViewHolder(viewHolder: ViewHolder, data: ListType)

    inner class ColorChangingRxDiffRecyclerViewAdapter(
            data: Observable<List<ListType>>,
            lifecycleTransformer: Observable.Transformer<List<ListType>, List<ListType>>,
            viewHolderFactory: (ViewGroup) -> ViewHolder
    )
        : RxDiffRecyclerViewAdapter<ViewHolder, ListType>(
            data,
            lifecycleTransformer,
            viewHolderFactory
    ) {
        override fun areItemsTheSame(oldItem: ListType?, newItem: ListType?, oldPosition: Int, newPosition: Int): Boolean {
            return oldItem == newItem
        }

        // A row whose parity changes is rebound so its alternating background stays correct.
        override fun areContentsTheSame(oldItem: ListType?, newItem: ListType?, oldPosition: Int, newPosition: Int): Boolean {
            // Elvis binds tighter than &&, so a null old item always counts as changed. An equal
            // item moving from position 2 to position 3 also returns false and is rebound.
            return oldItem?.equals(newItem) ?: false && oldPosition % 2 == newPosition % 2
        }
    }
}
