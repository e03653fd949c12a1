/*
 * Form item for a divider row that implements FormFieldViewModel directly. It is never required or
 * fillable, is not a header, and always counts as empty and valid.
 */
package com.elrilix.whitelabel.viewmodel.form

import com.elrilix.whitelabel.model.FormFieldData

class DividerFormFieldViewModel(
        override val data: FormFieldData,
        override val dataCallback: FormItemViewModelCallback
) : FormFieldViewModel {
    override val required = false
    override val viewType: ViewType = ViewType.DIVIDER
    override var isHeader: Boolean = false

    override fun isEmpty() = true

    override fun isFillable() = false

    override fun isValidCurrentValue() = true
}
