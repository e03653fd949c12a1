/*
 * Holds the views of one lesson row, each looked up by id through a bindView delegate, which
 * LessonListController fills in bindViewHolder.
 */
package com.elrilix.whitelabel.controller

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import butterknife.bindView
import com.elrilix.whitelabel.util.RxViewHolder
import com.elrilix.woodframing.R

class LessonViewHolder(view: View) : RxViewHolder(view) {

    val textView by bindView<TextView>(R.id.textView)
    val btnEmail by bindView<ImageButton>(R.id.btnEmail)
    val btnDelete by bindView<ImageButton>(com.elrilix.whitelabel.R.id.btnDelete)
    val progressView by bindView<View>(R.id.progress)
}
