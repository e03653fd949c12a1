/*
 * Form item for the completion-buttons row. It is never required or fillable, always counts as
 * empty and valid, and reports isHeader as true.
 */
package com.elrilix.whitelabel.viewmodel.form

import com.elrilix.whitelabel.model.FormFieldData

class BottomButtonsFormFieldViewModel(
        override val data: FormFieldData,
        override val dataCallback: FormItemViewModelCallback
) : NonHeaderFormFieldViewModel(data) {
    override val required = false
    override val viewType: ViewType = FormFieldViewModel.ViewType.COMPLETE_BUTTONS

    override var isHeader: Boolean = true
    override fun isEmpty() = true
    override fun isFillable() = false
    override fun isValidCurrentValue() = true
}
