/*
 * Holds one form question as Gson reads it from JSON, with SerializedName mapping the snake_case
 * keys. Each answer option may carry nested fields of its own, so fields and options form a tree.
 */
package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

data class FormField (
    val id: Long,
    val order: Int,
    val name: String,
    val type: FormFieldType? = FormFieldType.TEXT,
    @SerializedName("group_info")
    val groupInfo: GroupInfo?,
    @SerializedName("required") //is optional
    val isRequired: Boolean = false,
    @SerializedName("deleted")
    val isDeleted: Boolean,
    @SerializedName("answer_options")
    val options: List<FormFieldOption> ,
    @SerializedName("note")
    val note: String?,
    @SerializedName("image_reference_info")
    val imageReferenceInfo: ImageReferenceInfo?
    ){
    companion object{
        val EMPTY_GROUP = -1
    }

    // EMPTY_GROUP when the field has no group
    val groupId :Int
    get() {
        // The smart cast on the val groupInfo lets id be read directly; for example, a null
        // groupInfo gives -1.
        return if(groupInfo == null) EMPTY_GROUP else groupInfo.id;
    }
}
