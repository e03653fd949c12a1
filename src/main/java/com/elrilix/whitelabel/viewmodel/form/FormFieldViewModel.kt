package com.elrilix.whitelabel.viewmodel.form

import com.elrilix.whitelabel.model.FormFieldData
import com.elrilix.whitelabel.model.FormFieldType

/**
 * One row of a mobile form. [data] places the row in the form (position, header, group and set),
 * and [viewType] decides which view holder FormController builds for it.
 */
interface FormFieldViewModel {
    val data: FormFieldData
    val dataCallback: FormItemViewModelCallback
    val required: Boolean
    val viewType: ViewType

    /**
     * Header rows stay in the visible list while their section is collapsed.
     */
    var isHeader: Boolean

    fun isEmpty(): Boolean
    fun isFillable(): Boolean
    fun isValidCurrentValue(): Boolean

    /**
     * Each constant's ordinal is its typeIndex, so adding or reordering constants changes the view
     * type numbers of existing rows. Every FormFieldType needs a constant of the same name here.
     */
    enum class ViewType {
        HEADER,
        TEXT,
        NUMBER,
        CURRENCY,
        DATE,
        TIME,
        ADDRESS,
        PARAGRAPH,
        OPTIONS,
        MULTIPLE_OPTIONS,
        NESTED_OPTIONS,
        RADIO_BUTTON,
        PHOTOS,
        SIGNATURES,
        SKETCHES,
        FILE_ATTACHMENTS,
        IMAGE_REFERENCE,
        REPORT_TITLE,
        QUESTION_GROUP,
        DIVIDER,
        COMPLETE_BUTTONS,
        MASS,
        DIMENSION,
        TEMPERATURE;

        /**
         * The RecyclerView item view type of rows of this kind.
         */
        val typeIndex: Int
            get() = ordinal

        /**
         * fromFieldType throws IllegalArgumentException for a field type with no constant of that
         * name.
         */
        companion object {
            /**
             * This is the inverse of typeIndex. An index outside 0 until values().size throws
             * instead of returning null.
             */
            fun fromTypeIndex(typeIndex: Int): ViewType = values()[typeIndex]

            /**
             * Every form field type is shown by the view type of the same name.
             */
            fun fromFieldType(fieldType: FormFieldType): ViewType = valueOf(fieldType.name)
        }
    }
}

/**
 * Lets the rows of this package name the view type without its outer class.
 */
typealias ViewType = FormFieldViewModel.ViewType
