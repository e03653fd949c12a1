package com.elrilix.whitelabel.controller.observation

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.elrilix.whitelabel.R

/**
 * Spinner adapter for the severity levels; each row shows the level's title in its colour, and
 * selectedItem is the SeverityModel.
 */
class SeveritySpinnerAdapter(severityOptions: Array<SeverityModel>, context: Context) :
    ArrayAdapter<SeverityModel>(context, R.layout.item_spinner_options, android.R.id.text1, severityOptions) {

    /**
     * The closed spinner and its dropdown rows both go through colored, so the selection keeps its
     * colour.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        colored(super.getView(position, convertView, parent), position)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        colored(super.getDropDownView(position, convertView, parent), position)

    private fun colored(view: View, position: Int): View {
        // The cast needs the row layout's root view to be a TextView; colour is set on every call
        // so a recycled row never keeps another level's colour.
        getItem(position)?.let { (view as TextView).setTextColor(it.color) }
        return view
    }
}
