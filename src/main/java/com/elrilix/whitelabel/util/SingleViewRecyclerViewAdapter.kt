/*
 * Fixes the item to Unit for a single row that needs no data. Subclasses implement the
 * one-argument createAndBindViewHolder, and the Unit overload forwards to it.
 */
package com.elrilix.whitelabel.util

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class SingleViewRecyclerViewAdapter<VH: RecyclerView.ViewHolder>(): SingleItemRecyclerViewAdapter<VH, Unit>(Unit) {

    override fun createAndBindViewHolder(parent: ViewGroup, item: Unit): VH = createAndBindViewHolder(parent)

    abstract fun createAndBindViewHolder(parent: ViewGroup): VH
}
