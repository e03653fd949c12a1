package com.elrilix.whitelabel.viewmodel.form

import com.elrilix.whitelabel.model.FormField
import com.elrilix.whitelabel.model.FormFieldData

/**
 * Section header row. Tapping it collapses or expands the rows that share its headerId; it holds
 * no value of its own, so it is never required, filled or invalid.
 */
class HeaderFormFieldViewModel(
        override val data: FormFieldData,
        val formField: FormField,
        override val dataCallback: FormItemViewModelCallback,
        var collapsed: Boolean
) : FormFieldViewModel {
    override val required = false
    override val viewType: ViewType = ViewType.HEADER
    override var isHeader: Boolean = true
    /**
     * The title is read from formField once, when the row is built.
     */
    val title: String = formField.name

    override fun isEmpty() = true
    override fun isFillable() = false
    override fun isValidCurrentValue() = true

    fun onHeaderClick() {
        // The flag flips first, and the callback below follows the new state. A first tap on an
        // expanded header (collapsed = false) therefore hides its rows.
        collapsed = !collapsed
        if (collapsed) {
            dataCallback.hideItemsUnderHeader(data.headerId)
        } else {
            dataCallback.showItemsUnderHeader(data.headerId)
        }
    }
}
