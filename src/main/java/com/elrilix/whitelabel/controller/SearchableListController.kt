/*
 * Supplies a list screen with a search field and a clear button on top of
 * FilterableListController. Each text change is written into the view model's search value, and a
 * second subscription shows or hides the clear button. Clearing resets both the field and the
 * search value, then refreshes the list and scrolls it back to the top. Rows show the view model's
 * text for each item, and subclasses such as the report list call bindViewHolder through super and
 * then fill in their own views.
 */
package com.elrilix.whitelabel.controller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import butterknife.bindView
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.hideKeyboard
import com.elrilix.whitelabel.util.RxViewHolder
import com.elrilix.whitelabel.util.bindToLifecycle
import com.elrilix.whitelabel.viewmodel.SearchableListViewModel
import com.jakewharton.rxbinding.view.clicks
import com.jakewharton.rxbinding.widget.textChanges
import conductor.butterknife.bindView

open class SearchableListController<DataType, ViewModel : SearchableListViewModel<DataType>> :
        FilterableListController<DataType,
                ViewModel,
                SearchableListController.ViewHolder> {

    constructor(viewModel: ViewModel) : super(viewModel)

    constructor(bundle: Bundle) : super(bundle)

    val etSearch: EditText by bindView(com.elrilix.woodframing.R.id.etSearch)

    val btnClear: ImageButton by bindView(com.elrilix.woodframing.R.id.btnClear)

    override val layoutResId: Int
        get() = R.layout.controller_searchable_list

    override val menuResId: Int
        get() = R.menu.support_home

    override fun onBindView(view: View) {
        super.onBindView(view)
        // Writes each text change into viewModel.search, for as long as the lifecycle binding
        // lasts.
        etSearch.textChanges()
                .map(CharSequence::toString)
                .bindToLifecycle(this)
                .bindTo(viewModel.search)

        etSearch.textChanges()
                .bindToLifecycle(this)
                .map(CharSequence::toString)
                .subscribe {
                    // The clear button is hidden only when both the field and the search value are empty
                    btnClear.visibility =
                            if (it.isNullOrEmpty() && viewModel.search.value.isEmpty()) View.GONE else View.VISIBLE
                }

        btnClear.clicks()
                .bindToLifecycle(this)
                .subscribe {
                    // The view-model value and the field are both reset, so the clear-button check
                    // above sees two empty values and hides the button.
                    viewModel.search.value = ""
                    etSearch.setText("")
                    etSearch.hideKeyboard()
                    etSearch.clearFocus()
                    // The !! throws if the recycler view has no adapter at this point.
                    recyclerView.adapter!!.notifyDataSetChanged()
                    recyclerView.smoothScrollToPosition(0)
                }

        etSearch.hint = viewModel.searchPlaceholder
    }

    override fun viewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_searchable_list, parent, false)
        return ViewHolder(view)
    }

    /**
     * Base row binding that subclasses reuse through super before setting their own views.
     */
    override fun bindViewHolder(viewHolder: ViewHolder, data: DataType) {
        viewHolder.textView.text = viewModel.dataToString(data)
    }

    open class ViewHolder(view: View) : RxViewHolder(view) {
        val textView: TextView by bindView(com.elrilix.woodframing.R.id.textView)
    }
}
