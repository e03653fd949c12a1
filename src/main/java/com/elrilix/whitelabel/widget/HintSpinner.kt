package com.elrilix.whitelabel.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner

/**
 * Spinner which is designed to work with HintArrayAdapter: the position one past the last item
 * (the adapter's count) shows the hint instead of an item.
 * Calls the listener only when the user selects an item (not on orientation change or on a
 * selection made by the ViewModel); any other selection is turned back to the remembered one.
 */
class HintSpinner(context: Context, attrs: AttributeSet?) : Spinner(context, attrs) {
    /**
     * Set by a click and consumed by the next selection callback. This separates user choices from
     * programmatic ones.
     */
    private var userHasInteracted: Boolean = false
    /**
     * This stays null until the first user or ViewModel choice. Until then, programmatic
     * selections are sent back to the hint position (adapter.count).
     */
    private var viewModelSelectedItem: Int? = null

    /**
     * The position chosen by the user or the ViewModel; null while nothing has been chosen.
     */
    fun getViewModelSelectedItem(): Int? {
        return viewModelSelectedItem
    }

    /**
     * Records the position as the remembered choice and selects it; the adapter's count selects
     * the hint. A negative position selects nothing, so the current item stays shown (and is the
     * one remembered).
     */
    fun setViewModelSelection(position: Int) {
        // Cleared first, so the selection callback caused by setSelection below counts as
        // programmatic and never reaches the listener.
        userHasInteracted = false
        // A negative position keeps the current one. For example, -1 while item 2 is shown
        // remembers 2.
        this.viewModelSelectedItem = if (position < 0) selectedItemPosition else position
        setSelection(viewModelSelectedItem!!)
    }

    /**
     * Detects if user has interacted with Spinner and updates flag
     */
    override fun performClick(): Boolean {
        // The next selection callback, from the popup choice, is the one treated as the user's.
        userHasInteracted = true
        return super.performClick()
    }

    /**
     * Triggers listener only if an item from the list is selected by the user
     */
    override fun setOnItemSelectedListener(listener: OnItemSelectedListener?) {
        // The wrapper is installed even for a null listener, so programmatic selections are still
        // turned back.
        super.setOnItemSelectedListener(object : OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
                listener?.onNothingSelected(parent)
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // A user choice is consumed once. When the spinner is turned back, the callback
                // that follows finds the remembered position and calls setSelection no further.
                if (userHasInteracted) {
                    userHasInteracted = false
                    // Remembered so that later programmatic selections return to this choice.
                    viewModelSelectedItem = position
                    listener?.onItemSelected(parent, view, position, id)
                } else if (position != (viewModelSelectedItem ?: adapter.count)) {
                    // Restores the remembered choice, or the hint when there is none
                    setSelection(viewModelSelectedItem ?: adapter.count)
                }
            }
        })
    }
}
