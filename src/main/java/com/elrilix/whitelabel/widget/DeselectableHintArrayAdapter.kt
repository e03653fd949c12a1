/*
 * Extends ArrayAdapter so that the position one past the last item acts as a hint row. getView
 * shows the hint there with an empty value, and getItem answers that position with a placeholder
 * instead of throwing. Every closed view gets a dropdown arrow, and dropdown rows alternate
 * between two backgrounds.
 */
package com.elrilix.whitelabel.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.elrilix.whitelabel.R
import com.wdullaer.materialdatetimepicker.Utils

/**
 *
 * Adapter that displays customized placeholder hint if no item is selected.
 * This adapter allows to deselect previous choice inside Spinner.
 */
open class DeselectableHintArrayAdapter<T: Any> : ArrayAdapter<T> {
    companion object {
        private const val TAG = "HintArrayAdapter"
    }

    val textViewResId: Int
    val hintResId: Int
    private var dropdownArrow: Drawable? = null

    constructor(
        context: Context,
        resource: Int,
        textViewResId: Int,
        list: List<T>,
        hintResId: Int
    ) : super(context, resource, textViewResId, list as MutableList<T>) {
        this.textViewResId = textViewResId
        this.hintResId = hintResId
    }

    constructor(
        context: Context,
        resource: Int,
        textViewResId: Int,
        list: Array<T>,
        hintResId: Int
    ) : super(context, resource, textViewResId, list) {
        this.textViewResId = textViewResId
        this.hintResId = hintResId
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        dropdownArrow = ContextCompat.getDrawable(view.context, R.drawable.ic_dropdown_arrow)
        with(view.findViewById<TextView>(textViewResId)) {
            isSingleLine = false
            // count is the number of items, so this is the hint position. super.getView has
            // already written the placeholder's toString into the text, and it is cleared here so
            // the hint shows.
            if (position == count) {
                text = ""
                // Display hint
                hint = resources.getString(hintResId)
            }
            // The arrow is loaded again on every call and replaces any right drawable from the row
            // layout.
            compoundDrawablePadding = Utils.dpToPx(16.0f, resources)
            setCompoundDrawablesWithIntrinsicBounds(null, null, dropdownArrow, null)
        }
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = super.getDropDownView(position, convertView, parent)

        with(view.findViewById<TextView>(textViewResId)) {
            isSingleLine = false
        }

        // Even positions get the primary selector and odd ones the secondary.
        view.background = when (position % 2) {
            0 -> ContextCompat.getDrawable(view.context, R.drawable.ic_selector_primary_dropdown)
            else -> ContextCompat.getDrawable(view.context, R.drawable.ic_selector_secondary_dropdown)
        }

        return view
    }

    override fun getItem(position: Int): T {
        var item: T

        try {
            // Example: with three items, positions 0 to 2 return stored items, while 3 (the hint
            // row) or -1 return a new placeholder; a null stored item also becomes a placeholder.
            if(position >= 0 && position < this.count){
                item = super.getItem(position) ?: getHintPlaceholder()
            }else{
                //Ensure an out of range exception isn't thrown for the hint/placeholder
                item = getHintPlaceholder()
            }
        } catch (e:Exception) {
            // Any exception from the superclass is logged and answered with a placeholder rather
            // than thrown.
            Log.e(TAG,"exception during getting Item", e)
            item = getHintPlaceholder()
        }

        return item
    }

    private fun getHintPlaceholder(): T {
        // The cast is unchecked, so through erasure it passes here and callers receive a
        // HintPlaceholder typed as T.
        @Suppress("UNCHECKED_CAST")
        return  HintPlaceholder() as T
    }

    class HintPlaceholder

}
