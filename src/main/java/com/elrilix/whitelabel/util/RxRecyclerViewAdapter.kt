/*
 * A RecyclerView adapter fed by an Observable of lists. Each non-null list that passes the
 * lifecycle transformer is stored in data on the main thread and triggers onDataChanged, which by
 * default redraws every row. The adapter does no view binding itself: onBindViewHolder signals the
 * holder's willRecycleSubject, then pushes the holder, position and item to viewBindingSubject for
 * subscribers to fill the views.
 */
package com.elrilix.whitelabel.util

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.filterNotNull
import rx.subjects.PublishSubject

open class RxRecyclerViewAdapter<ViewHolder: RxViewHolder, DataType>(data: Observable<List<DataType>>, lifecycleTransformer: Observable.Transformer<List<DataType>, List<DataType>>, private val viewHolderFactory: (parent: ViewGroup) -> ViewHolder, val viewTypeFactory: (position: Int) -> Int = { 0 }): RecyclerView.Adapter<ViewHolder>() {

    val viewBindingSubject: PublishSubject<ViewBindingData<ViewHolder, DataType>> = PublishSubject.create()

    val data: Variable<List<DataType>> = Variable(listOf())

    init {
        // Inside init, `data` means the constructor's Observable, which shadows the property. That
        // is why the subscriber writes through this.data.
        data.compose(lifecycleTransformer)
                .observeOn(AndroidSchedulers.mainThread())
                .onBackpressureDrop()
                .filterNotNull()
                .subscribe {
                    this.data.value = it
                    onDataChanged()
                }
    }

    override fun getItemCount(): Int = data.value.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = viewHolderFactory(parent)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Fires before the new binding so that work tied to the holder's previous item can stop.
        holder.willRecycleSubject.onNext(null)
        viewBindingSubject.onNext(ViewBindingData(holder, position, data.value[position]))
    }

    open fun onDataChanged() {
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int = viewTypeFactory(position)
}
