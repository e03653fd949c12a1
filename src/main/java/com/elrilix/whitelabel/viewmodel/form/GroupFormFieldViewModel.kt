package com.elrilix.whitelabel.viewmodel.form

import com.elrilix.whitelabel.model.FormFieldData

/**
 * The "add" button closing a repeatable group; [data] is a copy of the group's last row. Tapping
 * it asks for a new set of the group's rows.
 */
class GroupFormFieldViewModel(
        override val data: FormFieldData,
        override val dataCallback: FormItemViewModelCallback
) : NonHeaderFormFieldViewModel(data) {
    override val required = false
    override val viewType: ViewType = ViewType.QUESTION_GROUP
    /**
     * The title is built once from groupName, so a group named "Ladders" shows "Add Ladders".
     */
    val title: String = "Add ${data.groupName}"

    /**
     * Always empty, so the button never makes the group's latest set count as filled.
     */
    override fun isEmpty() = true
    /**
     * The button is never fillable and always valid, because it holds no answer to check.
     */
    override fun isFillable() = false
    override fun isValidCurrentValue() = true

    /**
     * Asks for one more set of this group's rows, identified only by groupId.
     */
    fun onGroupClick() {
        dataCallback.duplicateGroupItems(data.groupId)
    }
}
