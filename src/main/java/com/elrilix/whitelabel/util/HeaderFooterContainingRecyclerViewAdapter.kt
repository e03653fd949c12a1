/*
 * Presents one RecyclerView list made of an optional header row, every row of a primary adapter
 * and a footer row that is always last, and forwards each callback to whichever adapter owns the
 * position or view type. Positions are split through headerRowCount, so the primary adapter sees
 * only its own indexes while the outer list shifts them by one when the header is shown. Holders
 * are routed back by view type, with the header fixed at 2 and the footer at 1. Changes in the
 * primary adapter reach RecyclerView through a private observer that adds the header offset.
 */
package com.elrilix.whitelabel.util

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Wraps a primary adapter with an optional header row at the top and a footer row that is always last.
 */
open class HeaderFooterContainingRecyclerViewAdapter<HVH : RecyclerView.ViewHolder, PVH : RecyclerView.ViewHolder, FVH : RecyclerView.ViewHolder>(
    val headerAdapter: HeaderRecyclerViewAdapter<HVH>,
    val primaryAdapter: RecyclerView.Adapter<PVH>,
    val footerAdapter: FooterRecyclerViewAdapter<FVH>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Starts hidden and only showHeader and hideHeader change it; both refresh the whole list
     * because every primary row moves by one position.
     */
    private var isHeaderVisible = false

    /**
     * Offset between outer and primary positions: with the header shown and three primary items
     * the count is 5, position 0 is the header, 1 to 3 map to primary 0 to 2, and 4 is the footer.
     */
    private fun headerRowCount() = if (isHeaderVisible) 1 else 0

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The header is checked before the footer, so with the header shown and an empty primary
        // adapter, position 0 binds the header and position 1 binds the footer.
        if (position == 0 && isHeaderVisible) {
            headerAdapter.onBindViewHolder(holder as HVH, position)
        } else if (position == itemCount - 1) {
            footerAdapter.onBindViewHolder(holder as FVH, position)
        } else {
            primaryAdapter.onBindViewHolder(holder as PVH, position - headerRowCount())
        }
    }

    // Primary rows plus the footer row, plus the header row when it is shown.
    override fun getItemCount(): Int {
        // An empty primary adapter still yields one row, the footer.
        return primaryAdapter.itemCount + 1 + headerRowCount()
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than the fixed header and footer types goes to the primary adapter,
        // so a primary type equal to 1 or 2 would be created by the footer or header adapter
        // instead.
        return when(viewType) {
            headerAdapter.getItemViewType(0) -> headerAdapter.onCreateViewHolder(parent, viewType)
            footerAdapter.getItemViewType(0) -> footerAdapter.onCreateViewHolder(parent, viewType)
            else -> primaryAdapter.onCreateViewHolder(parent, viewType)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // Uses the same type routing as onCreateViewHolder, so each cast matches the adapter that
        // created the holder; the attach, detach and failed-recycle callbacks below route the same
        // way.
        when (holder.itemViewType) {
            headerAdapter.getItemViewType(0) -> headerAdapter.onViewRecycled(holder as HVH)
            footerAdapter.getItemViewType(0) -> footerAdapter.onViewRecycled(holder as FVH)
            else -> primaryAdapter.onViewRecycled(holder as PVH)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        when (holder.itemViewType) {
            headerAdapter.getItemViewType(0) -> headerAdapter.onViewAttachedToWindow(holder as HVH)
            footerAdapter.getItemViewType(0) -> footerAdapter.onViewAttachedToWindow(holder as FVH)
            else -> primaryAdapter.onViewAttachedToWindow(holder as PVH)
        }
    }

    /**
     * Undoes registerAdapterDataObserver: once the last outside observer is removed,
     * primaryObserver is also removed from the primary adapter, so it stops forwarding changes.
     */
    override fun unregisterAdapterDataObserver(observer: RecyclerView.AdapterDataObserver) {
        headerAdapter.unregisterAdapterDataObserver(observer)
        footerAdapter.unregisterAdapterDataObserver(observer)
        super.unregisterAdapterDataObserver(observer)
        if (!hasObservers()) primaryAdapter.unregisterAdapterDataObserver(primaryObserver)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        when (holder.itemViewType) {
            headerAdapter.getItemViewType(0) -> headerAdapter.onViewDetachedFromWindow(holder as HVH)
            footerAdapter.getItemViewType(0) -> footerAdapter.onViewDetachedFromWindow(holder as FVH)
            else -> primaryAdapter.onViewDetachedFromWindow(holder as PVH)
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        headerAdapter.onAttachedToRecyclerView(recyclerView)
        primaryAdapter.onAttachedToRecyclerView(recyclerView)
        footerAdapter.onAttachedToRecyclerView(recyclerView)
    }

    /**
     * Uses the same order as onBindViewHolder and asks the primary adapter with its own index, not
     * the outer position.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            position == 0 && isHeaderVisible -> headerAdapter.getItemViewType(position)
            position == itemCount - 1 -> footerAdapter.getItemViewType(position)
            else -> primaryAdapter.getItemViewType(position - headerRowCount())
        }
    }

    override fun registerAdapterDataObserver(observer: RecyclerView.AdapterDataObserver) {
        // The observer is registered on this adapter and on the header and footer adapters. The
        // primary adapter's changes come through primaryObserver, shifted by the header row.
        if (!hasObservers()) primaryAdapter.registerAdapterDataObserver(primaryObserver)
        // The hasObservers check runs before this registration, so primaryObserver is attached
        // only when the first outside observer arrives and not once per observer.
        super.registerAdapterDataObserver(observer)
        headerAdapter.registerAdapterDataObserver(observer)
        footerAdapter.registerAdapterDataObserver(observer)
    }

    /**
     * Shifts each change by headerRowCount at the time the change arrives: an insert at primary
     * index 0 with the header shown becomes an insert at outer position 1. A whole-set change
     * passes through without shifting.
     */
    private val primaryObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() = notifyDataSetChanged()
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) =
            notifyItemRangeChanged(positionStart + headerRowCount(), itemCount)
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) =
            notifyItemRangeChanged(positionStart + headerRowCount(), itemCount, payload)
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) =
            notifyItemRangeInserted(positionStart + headerRowCount(), itemCount)
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) =
            notifyItemRangeRemoved(positionStart + headerRowCount(), itemCount)
        // RecyclerView moves one item at a time.
        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) =
            notifyItemMoved(fromPosition + headerRowCount(), toPosition + headerRowCount())
    }

    @Suppress("UNCHECKED_CAST")
    override fun onFailedToRecycleView(holder: RecyclerView.ViewHolder): Boolean {
        return when (holder.itemViewType) {
            headerAdapter.getItemViewType(0) -> headerAdapter.onFailedToRecycleView(holder as HVH)
            footerAdapter.getItemViewType(0) -> footerAdapter.onFailedToRecycleView(holder as FVH)
            else -> primaryAdapter.onFailedToRecycleView(holder as PVH)
        }
    }

    /**
     * Splits positions the same way as getItemViewType and passes the primary adapter its own
     * index.
     */
    override fun getItemId(position: Int): Long {
        return when {
            position == 0 && isHeaderVisible -> headerAdapter.getItemId(position)
            position == itemCount - 1 -> footerAdapter.getItemId(position)
            else -> primaryAdapter.getItemId(position - headerRowCount())
        }
    }

    /**
     * Sets the flag on the outer adapter and all three inner ones. RecyclerView rejects this
     * change on an adapter that has observers, so it must be called before this adapter is set on
     * a RecyclerView.
     */
    override fun setHasStableIds(hasStableIds: Boolean) {
        super.setHasStableIds(hasStableIds)
        headerAdapter.setHasStableIds(hasStableIds)
        primaryAdapter.setHasStableIds(hasStableIds)
        footerAdapter.setHasStableIds(hasStableIds)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        headerAdapter.onDetachedFromRecyclerView(recyclerView)
        primaryAdapter.onDetachedFromRecyclerView(recyclerView)
        footerAdapter.onDetachedFromRecyclerView(recyclerView)
    }

    fun showHeader() {
        isHeaderVisible = true
        notifyDataSetChanged()
    }

    fun hideHeader() {
        isHeaderVisible = false
        notifyDataSetChanged()
    }

    /**
     * Single-row adapter with view type 2, built from a create function and a bind function; the
     * outer adapter relies on that type to route header holders.
     */
    open class HeaderRecyclerViewAdapter<VH: RecyclerView.ViewHolder>(val create: (ViewGroup) -> VH, val bind: (VH) -> Unit) : RecyclerView.Adapter<VH>() {
        override fun getItemViewType(position: Int) = 2
        override fun onBindViewHolder(holder: VH, position: Int) {
            bind(holder)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return create(parent)
        }

        override fun getItemCount() = 1

    }

    /**
     * Single-row adapter with view type 1 and the same create and bind shape; the outer adapter
     * routes footer holders by that type.
     */
    open class FooterRecyclerViewAdapter<VH: RecyclerView.ViewHolder>(val create: (ViewGroup) -> VH, val bind: (VH) -> Unit) : RecyclerView.Adapter<VH>() {
        override fun getItemViewType(position: Int) = 1
        override fun onBindViewHolder(holder: VH, position: Int) {
            bind(holder)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return create(parent)
        }

        override fun getItemCount() = 1

    }
}
