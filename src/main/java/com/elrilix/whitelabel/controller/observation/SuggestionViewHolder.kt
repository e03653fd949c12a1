/*
 * Holds the row's root view, name label and checkbox, each looked up by its id in the row view.
 */
package com.elrilix.whitelabel.controller.observation

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import butterknife.bindView
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.util.RxViewHolder

class SuggestionViewHolder(view: View) : RxViewHolder(view) {
    val rootView: View by bindView(R.id.row_suggestions_root)
    val suggestionName: TextView by bindView(R.id.suggestion_tv)
    val checkBox: CheckBox by bindView(R.id.select_cb)
}
