/*
 * Adds DiffUtil-based updates to a base adapter that is fed by an Observable of lists. Each
 * emitted list becomes the new list and the previous one the old list. A diff between them is then
 * sent to the adapter. Subclasses decide identity and content equality.
 */
package com.elrilix.whitelabel.util

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import rx.Observable

abstract class RxDiffRecyclerViewAdapter<ViewHolder: RxViewHolder, DataType>(
        data: Observable<List<DataType>>,
        lifecycleTransformer: Observable.Transformer<List<DataType>, List<DataType>>,
        viewHolderFactory: (parent: ViewGroup) -> ViewHolder,
        viewTypeFactory: (index: Int) -> Int = { 0}): RxRecyclerViewAdapter<ViewHolder, DataType>(data, lifecycleTransformer, viewHolderFactory, viewTypeFactory) {


    // Items are looked up by position in the old and new lists. A null list counts as size 0.
    private val diffUtilCallback = object : DiffUtil.Callback() {
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean
                = this@RxDiffRecyclerViewAdapter.areItemsTheSame(oldList?.get(oldItemPosition), newList?.get(newItemPosition), oldItemPosition, newItemPosition)
        override fun getOldListSize(): Int  = oldList?.size?:0
        override fun getNewListSize(): Int = newList?.size?:0
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean
                = this@RxDiffRecyclerViewAdapter.areContentsTheSame(oldList?.get(oldItemPosition), newList?.get(newItemPosition), oldItemPosition, newItemPosition)
    }

    private var oldList: List<DataType>? = null
    private var newList: List<DataType>? = null

    abstract fun areItemsTheSame(oldItem: DataType?, newItem: DataType?, oldPosition: Int, newPosition: Int): Boolean
    abstract fun areContentsTheSame(oldItem: DataType?, newItem: DataType?, oldPosition: Int, newPosition: Int): Boolean

    init {
        // On the first emission the old list is null, so every item is reported as inserted. Move
        // detection is on, so reordered items are reported as moves.
        this.data.asObservable().compose(lifecycleTransformer).subscribe {
            oldList = newList
            newList = it
            DiffUtil.calculateDiff(diffUtilCallback, true).dispatchUpdatesTo(this)
        }
    }
}
