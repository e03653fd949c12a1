/*
 * Pairs a RecyclerView view holder with its adapter position and bound data.
 */
package com.elrilix.whitelabel.util

import androidx.recyclerview.widget.RecyclerView

data class ViewBindingData<ViewHolder: RecyclerView.ViewHolder, DataType>(
        val viewHolder: ViewHolder,
        val position: Int,
        val data: DataType
)
