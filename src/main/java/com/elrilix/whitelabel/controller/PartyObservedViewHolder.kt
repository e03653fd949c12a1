/*
 * Holds the views of one party row: its root, name label and selection checkbox, each resolved by
 * id on first use through bindView.
 */
package com.elrilix.whitelabel.controller

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import butterknife.bindView
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.util.RxViewHolder

class PartyObservedViewHolder(view: View): RxViewHolder(view) {
    val rootView : View by bindView(R.id.row_party_root)
    val partyName : TextView by bindView(R.id.party_tv)
    val checkBox : CheckBox by bindView(R.id.select_cb)
}
