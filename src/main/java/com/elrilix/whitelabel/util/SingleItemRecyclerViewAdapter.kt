/*
 * An adapter that always shows one row for a fixed item. The subclass creates and fills the holder
 * in one step, so onBindViewHolder does nothing and the row shows item as it was when the holder
 * was created.
 */
package com.elrilix.whitelabel.util

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class SingleItemRecyclerViewAdapter<VH: RecyclerView.ViewHolder, ItemType>(val item: ItemType): RecyclerView.Adapter<VH>() {
    override fun getItemCount(): Int = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = createAndBindViewHolder(parent, item)

    override fun onBindViewHolder(holder: VH, position: Int) {
    }

    abstract fun createAndBindViewHolder(parent: ViewGroup, item: ItemType): VH
}
