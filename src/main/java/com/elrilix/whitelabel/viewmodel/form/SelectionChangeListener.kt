package com.elrilix.whitelabel.viewmodel.form

/**
 * Told when the checked options of a multiple-options row change.
 */
interface SelectionChangeListener {
    /**
     * This carries no arguments, so a listener must read the current selection itself.
     */
    fun onSelectionChanged()
}
