/*
 * Holds a lesson header row's create button and three hint spinners for type, category and
 * priority. The views are bound from the row's view on first access, and the spinner ids come from
 * a separate R class.
 */
package com.elrilix.whitelabel.controller

import android.view.View
import android.widget.Button

import butterknife.bindView

import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.util.RxViewHolder
import com.elrilix.whitelabel.widget.HintSpinner

class LessonHeaderViewHolder(view : View) : RxViewHolder(view) {
    val btnCreateLesson : Button by bindView(R.id.btnCreateLesson)
    val spnLessonType : HintSpinner by bindView(com.elrilix.woodframing.R.id.spnLessonType)
    val spnLessonCategory : HintSpinner by bindView(com.elrilix.woodframing.R.id.spnLessonCategory)
    val spnLessonPriority : HintSpinner by bindView(com.elrilix.woodframing.R.id.spnLessonPriority)
}
