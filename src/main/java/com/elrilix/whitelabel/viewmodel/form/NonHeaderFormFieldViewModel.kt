package com.elrilix.whitelabel.viewmodel.form

import com.elrilix.whitelabel.model.FormFieldData

/**
 * Base of the rows that belong to a section: they are hidden while their header is collapsed.
 */
abstract class NonHeaderFormFieldViewModel(override val data: FormFieldData) : FormFieldViewModel {
    /**
     * Every row built on this base starts as a non-header, but the flag stays writable.
     */
    override var isHeader: Boolean = false
}
