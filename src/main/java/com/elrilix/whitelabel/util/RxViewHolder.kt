/*
 * The base holder for RxRecyclerViewAdapter; its willRecycleSubject fires each time the adapter
 * rebinds it.
 */
package com.elrilix.whitelabel.util

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import rx.subjects.PublishSubject

abstract class RxViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    val willRecycleSubject: PublishSubject<Void> = PublishSubject.create()
}
