package com.elrilix.whitelabel.widget

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner

/**
 *
 * Spinner which is designed to work with DeselectableHintArrayAdapter.
 * Opens spinner dropdown on click, but calls listener only when appropriate item is selected
 * (and not on orientation change or from ViewModel).
 */
class DeselectableHintSpinner : Spinner {
    /**
     * Set by a click and consumed by the next selection callback. This separates user choices from
     * programmatic ones.
     */
    private var userHasInteracted: Boolean = false
    private var viewModelSelectedItem: Int? = null

    fun getUserHasInteracted(): Boolean {
        return userHasInteracted
    }

    fun setUserHasInteracted(userHasInteracted: Boolean) {
        this.userHasInteracted = userHasInteracted
    }

    fun getViewModelSelectedItem(): Int? {
        return viewModelSelectedItem
    }

    fun setViewModelSelectedItem(viewModelSelectedItem: Int?) {
        this.viewModelSelectedItem = viewModelSelectedItem
    }

    /**
     * Records the position as the remembered choice, so later non-user selections restore it.
     */
    fun setViewModelSelection(position: Int) {
        userHasInteracted = false
        this.viewModelSelectedItem = position
        setSelection(position)
    }

    constructor(context: Context?) : super(context)

    constructor(context: Context?, mode: Int) : super(context, mode)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        mode: Int
    ) : super(context, attrs, defStyleAttr, mode)

    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int,
        mode: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes, mode)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int, mode: Int, popupTheme: Resources.Theme?) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes,
        mode,
        popupTheme
    )

    /**
     * Detects if user has interacted with Spinner and updates flag
     */
    override fun performClick(): Boolean {
        userHasInteracted = true
        return super.performClick()
    }

    /**
     * Triggers listener only if appropriate item from list is selected by user
     */
    override fun setOnItemSelectedListener(listener: OnItemSelectedListener?) {
        super.setOnItemSelectedListener(object : OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
                listener?.onNothingSelected(parent)
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                when (userHasInteracted) {
                    // User has interacted with Spinner
                    true -> {
                        // The flag is cleared so that later programmatic selections are treated as
                        // non-user ones.
                        userHasInteracted = false
                        // Stores the selected item and triggers listener
                        viewModelSelectedItem = position
                        listener?.onItemSelected(parent, view, position, id)
                    }
                    // Spinner has not been used by user (orientation change or selection by ViewModel)
                    else -> {
                        userHasInteracted = false
                        // Restores previous checked item (if any)
                        setSelection(viewModelSelectedItem ?: (adapter as DeselectableHintArrayAdapter<*>).count)
                    }
                }
            }
        })
    }

    /**
     * If user selects already checked item - this deselects it by selecting the hint position
     */
    override fun setSelection(position: Int, animate: Boolean) {
        when {
            // Re-choosing the current item during a user interaction deselects it. The remembered
            // choice is cleared and the hint slot is selected instead.
            position == selectedItemPosition && userHasInteracted -> {
                viewModelSelectedItem = null
                super.setSelection((adapter as DeselectableHintArrayAdapter<*>).count, animate)
            }
            else -> super.setSelection(position, animate)
        }
    }

    override fun setSelection(position: Int) {
        when {
            // This applies the same deselect rule as the two-argument overload.
            position == selectedItemPosition && userHasInteracted -> {
                viewModelSelectedItem = null
                super.setSelection((adapter as DeselectableHintArrayAdapter<*>).count)
            }
            else -> super.setSelection(position)
        }
    }

    /**
     * Matches the dropdown width to the spinner width
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Zero widths are skipped, so the dropdown keeps its previous width.
        if (w > 0) setDropDownWidth(w)
    }

}
