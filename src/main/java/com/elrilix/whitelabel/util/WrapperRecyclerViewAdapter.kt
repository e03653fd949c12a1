/*
 * Joins several adapters into one list, with each adapter's items following the ones before it. A
 * global position is mapped to the adapter that owns it, and to a local position inside that
 * adapter, by adding up item counts in order. The index of the owning adapter is also used as the
 * view type, so the owning adapter creates the view holder. Change notices from each wrapped
 * adapter are shifted back to global positions before they reach outer observers. For each outer
 * observer, one forwarding observer per wrapped adapter is kept so that all of them can be removed
 * together.
 */
package com.elrilix.whitelabel.util

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

open class WrapperRecyclerViewAdapter(vararg val wrappedAdapters: RecyclerView.Adapter<RecyclerView.ViewHolder>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Maps each outer observer to its forwarding observers, which are stored in the same order as
     * wrappedAdapters so that unregistering can pair them by index.
     */
    private val observers = LinkedHashMap<RecyclerView.AdapterDataObserver, List<RecyclerView.AdapterDataObserver>>()

    private fun getWrappedAdapter(position: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder> {
        val wrappedAdapterIndex = getWrappedAdapterIndex(position)
        return wrappedAdapters[wrappedAdapterIndex]
    }

    private fun getWrappedAdapterIndex(position: Int) : Int {
        // Keeps a running total of item counts; the first adapter whose total goes past position
        // owns it. With counts 3 and 5, position 4 gives totals 3 and then 8, so the index is 1.
        // Adapters with no items add nothing and so can never own a position.
        wrappedAdapters.withIndex().fold(0) {
            currentCount: Int, (i: Int, adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>) ->
            val count = currentCount + adapter.itemCount
            if (count > position) {
                return i
            }
            count
        }
        // Reached when position is at or beyond the combined item count of all adapters.
        throw RuntimeException("Invalid position: $position")
    }

    private fun getWrappedPosition(position: Int): Int {
        var wrappedPosition = position
        // Subtracts the counts of every adapter before the owner; position 4 with counts 3 and 5
        // gives local position 1.
        for (i in 0 until getWrappedAdapterIndex(position)) {
            wrappedPosition -= wrappedAdapters[i].itemCount
        }
        return wrappedPosition
    }

    /**
     * Does the reverse of getWrappedPosition by adding the counts of the adapters before
     * adapterIndex, so local position 1 in adapter 1 becomes 4. Counts are read at call time, so
     * they reflect the current sizes of the earlier adapters.
     */
    internal fun getUnwrappedPosition(adapterIndex: Int, position: Int): Int {
        var wrappedPosition = position
        for (i in 0 until adapterIndex) {
            wrappedPosition += wrappedAdapters[i].itemCount
        }
        return wrappedPosition
    }

    override fun getItemCount(): Int {
        // The total is the sum of all wrapped counts, so it changes whenever any wrapped adapter
        // grows or shrinks.
        return wrappedAdapters.fold(0) {
            total, adapter -> total + adapter.itemCount
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        getWrappedAdapter(position).onBindViewHolder(holder, getWrappedPosition(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is an adapter index here, not a position; it selects the wrapped adapter
        // directly.
        return wrappedAdapters[viewType].onCreateViewHolder(parent, viewType)
    }

    // The view type is the index of the wrapped adapter that owns the position
    override fun getItemViewType(position: Int): Int {
        return getWrappedAdapterIndex(position)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        getWrappedAdapter(holder.adapterPosition).onViewRecycled(holder)
    }

    override fun onFailedToRecycleView(holder: RecyclerView.ViewHolder): Boolean {
        return getWrappedAdapter(holder.adapterPosition).onFailedToRecycleView(holder)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // The payload variant maps the position in the same way as the plain bind.
        getWrappedAdapter(position).onBindViewHolder(holder, getWrappedPosition(position), payloads)
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        getWrappedAdapter(holder.adapterPosition).onViewDetachedFromWindow(holder)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // Passes the attach on to every wrapped adapter as well as to the base class; detach below
        // mirrors this.
        super.onAttachedToRecyclerView(recyclerView)
        wrappedAdapters.forEach {
            adapter -> adapter.onAttachedToRecyclerView(recyclerView)
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        wrappedAdapters.forEach {
            adapter -> adapter.onDetachedFromRecyclerView(recyclerView)
        }
    }

    override fun registerAdapterDataObserver(observer: RecyclerView.AdapterDataObserver) {
        // The outer observer is registered on this adapter itself, and one forwarding observer is
        // registered on each wrapped adapter.
        super.registerAdapterDataObserver(observer)
        val localObservers = wrappedAdapters.withIndex().map { (i, adapter) ->
            val localObserver = object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() {
                    // A full change has no positions, so it is forwarded as it is.
                    observer.onChanged()
                }

                override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
                    observer.onItemRangeMoved(getUnwrappedPosition(i, fromPosition), getUnwrappedPosition(i, toPosition), itemCount)
                }

                override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                    observer.onItemRangeRemoved(getUnwrappedPosition(i, positionStart), itemCount)
                }

                override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                    observer.onItemRangeChanged(getUnwrappedPosition(i, positionStart), itemCount)
                }

                override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
                    observer.onItemRangeChanged(getUnwrappedPosition(i, positionStart), itemCount, payload)
                }

                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                    observer.onItemRangeInserted(getUnwrappedPosition(i, positionStart), itemCount)
                }

            }
            adapter.registerAdapterDataObserver(localObserver)
            localObserver
        }
        observers[observer] = localObservers
    }

    override fun unregisterAdapterDataObserver(observer: RecyclerView.AdapterDataObserver) {
        super.unregisterAdapterDataObserver(observer)
        // Throws NullPointerException if observer was never registered through this adapter; each
        // forwarder is removed from the adapter at the same index.
        observers.remove(observer)!!.withIndex().forEach { (i, localObserver) ->
            wrappedAdapters[i].unregisterAdapterDataObserver(localObserver)
        }
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        getWrappedAdapter(holder.adapterPosition).onViewAttachedToWindow(holder)
    }

    override fun getItemId(position: Int): Long {
        // The id is the global position itself.
        return position.toLong()
    }
}
