package com.elrilix.whitelabel.viewmodel.form

/**
 * What the form rows ask of the form (FormViewModel). Positions are indexes into the visible rows.
 */
interface FormItemViewModelCallback {
    fun persistValue(position: Int)
    fun updateActiveGroupSet(groupId: Int, setId: Long)
    /**
     * HeaderFormFieldViewModel calls these two with its headerId after its collapsed flag turns
     * true or false.
     */
    fun hideItemsUnderHeader(headerId: Int)
    fun showItemsUnderHeader(headerId: Int)
    fun onNestedOptionSelected(fieldId: Long)
    fun duplicateGroupItems(groupId: Int)
}
