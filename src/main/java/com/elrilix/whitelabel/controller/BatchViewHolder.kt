/*
 * Lazily finds, by id on first access, the views of one batch row: root, project and assessment
 * names, date and a selection checkbox.
 */
package com.elrilix.whitelabel.controller

import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import butterknife.bindView

import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.util.RxViewHolder

/**
 * The row layout must contain all five ids, or the first access to the missing view fails.
 */
class BatchViewHolder(view: View) : RxViewHolder(view) {
    val rootView by bindView<View>(R.id.row_batch_root)
    val projectName by bindView<TextView>(R.id.project_tv)
    val assessmentName by bindView<TextView>(R.id.assessment_tv)
    val dateTextView by bindView<TextView>(R.id.date_tv)
    val checkBox by bindView<CheckBox>(R.id.select_cb)
}
