/*
 * A mutable record that places one field instance by its index, header, group and set, plus
 * nested-option links set after construction.
 */
package com.elrilix.whitelabel.model

data class FormFieldData(
        var index: Int,
        var fieldId: Long,
        var headerId: Int,
        var isInsideGroup: Boolean = false,
        var groupId: Int,
        var groupName: String?,
        var setId: Long) {

    /**
     * Body properties like this one are left out of the generated equals, hashCode and copy.
     */
    var rootFieldId : Long?= null

    var nestedOptionId : Long?= null

    var nestedOptions : List<FormFieldOption> ?= null


    /**
     * Hand-written toString adds the body ids but leaves out nestedOptions.
     */
    override fun toString(): String {
        return "FormFieldData(index=$index, fieldId=$fieldId, headerId=$headerId, isInsideGroup=$isInsideGroup, groupId=$groupId, groupName=$groupName, setId=$setId, rootFieldId=$rootFieldId, nestedOptionId=$nestedOptionId)"
    }


}
