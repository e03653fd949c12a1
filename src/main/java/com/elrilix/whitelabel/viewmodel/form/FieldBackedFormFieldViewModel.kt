/*
 * Wraps one FormField as a form item whose answer lives in currentValue, which starts from
 * initialValue. At construction it subscribes to later changes of that value until takeUntil
 * emits. Depending on the field type, each change makes dataCallback persist the value, announce a
 * nested-option choice, or mark the field's group and set as active. displayValue turns the value
 * into text, and isValidCurrentValue uses that text together with isEmpty to decide whether a
 * required field is answered. isFillable says which field types take input at all.
 */
package com.elrilix.whitelabel.viewmodel.form

import android.util.Log

import com.elrilix.whitelabel.model.FormField
import com.elrilix.whitelabel.model.FormFieldData
import com.elrilix.whitelabel.model.FormFieldOption
import com.elrilix.whitelabel.model.FormFieldType
import com.elrilix.whitelabel.model.MapSnapshot
import com.elrilix.whitelabel.model.ReportField
import com.elrilix.whitelabel.model.ReportField2MultiAnswer
import com.elrilix.whitelabel.util.Variable

import rx.Observable

/**
 * Options are sorted by their order value; title defaults to the field's name.
 */
class FieldBackedFormFieldViewModel(
        override val data: FormFieldData,
        val formField: FormField,
        override val dataCallback: FormItemViewModelCallback,
        var reportField: ReportField?,
        takeUntil: Observable<Unit>,
        val initialValue: Any?,
        val currentValue: Variable<Any?> = Variable(initialValue),
        val title: String = formField.name,
        val options: List<FormFieldOption> = formField.options.sortedBy { it.order }
) : NonHeaderFormFieldViewModel(data) {

    // formField.type must be non-null, since the !! throws on null and construction fails.
    override val viewType: ViewType = FormFieldViewModel.ViewType.fromFieldType(formField.type!!)
    // Paragraph, image-reference and report-title views are never required, whatever
    // formField.isRequired says.
    override val required: Boolean = viewType != ViewType.PARAGRAPH && viewType != ViewType.IMAGE_REFERENCE && viewType != ViewType.REPORT_TITLE && formField.isRequired

    init {
        // On a change, the types listed here update the active group and set, and nested options
        // also persist first. All other types only persist the value.
        if (formField.type == FormFieldType.TEXT
                || formField.type == FormFieldType.REPORT_TITLE
                || formField.type == FormFieldType.NUMBER
                || formField.type == FormFieldType.CURRENCY
                || formField.type == FormFieldType.DIMENSION
                || formField.type == FormFieldType.MASS
                || formField.type == FormFieldType.TEMPERATURE
                || formField.type == FormFieldType.MULTIPLE_OPTIONS
                || formField.type == FormFieldType.NESTED_OPTIONS) {
            if (formField.type == FormFieldType.NESTED_OPTIONS) {
                // For nested options, initialValue is replaced by the option whose id equals
                // reportField's chosenAnswer. The value is null when there is no report field, no
                // chosen answer or no matching id. This is set before the subscription below is
                // made.
                currentValue.value = options.firstOrNull { option ->
                    this.reportField?.chosenAnswer != null && option.id == this.reportField?.chosenAnswer
                }
                // distinctUntilChanged drops repeated values and skip(1) drops the first emitted
                // item. A null value passes only when reportField exists. The callbacks run in
                // this order: persist at data.index, announce the nested option by field id, then
                // update the group and set.
                currentValue
                        .asObservable()
                        .distinctUntilChanged()
                        .skip(1)
                        .filter { it != null || this.reportField != null }
                        .takeUntil(takeUntil)
                        .subscribe {
                            dataCallback.persistValue(data.index)
                            dataCallback.onNestedOptionSelected(formField.id)
                            dataCallback.updateActiveGroupSet(data.groupId, data.setId)
                        }
            } else {
                // Same filtering as above, but only the group/set update runs; the value is not
                // persisted here.
                currentValue
                        .asObservable()
                        .distinctUntilChanged()
                        .skip(1)
                        .filter { it != null || this.reportField != null }
                        .takeUntil(takeUntil)
                        .subscribe {
                            dataCallback.updateActiveGroupSet(data.groupId, data.setId)
                        }
            }

        } else {
            // Same filtering, but these types persist the value at data.index and do not update
            // the active group or set.
            currentValue
                    .asObservable()
                    .distinctUntilChanged()
                    .skip(1)
                    .filter { it != null || this.reportField != null }
                    .takeUntil(takeUntil)
                    .subscribe {
                        Log.d("FormViewModel", "dataCallback.persistValue FieldBackedFormFieldViewModel")
                        dataCallback.persistValue(data.index)
                    }
        }
    }

    fun displayValue(): CharSequence {
        // A null value shows as an empty string.
        val value: Any = currentValue.value ?: return ""

        // For MULTIPLE_OPTIONS the value is cast to List, so it is expected to be a list here; an
        // empty list shows as blank.
        if (viewType == FormFieldViewModel.ViewType.MULTIPLE_OPTIONS
                && (value as List<*>).isEmpty()) {
            return ""
        }

        // Empty lists for signatures, sketches, photos and file attachments also show as blank;
        // non-empty lists fall through to toString.
        if (viewType == FormFieldViewModel.ViewType.SIGNATURES && value is List<*> && value.isEmpty()) {
            return ""
        }

        if (viewType == FormFieldViewModel.ViewType.SKETCHES && value is List<*> && value.isEmpty()) {
            return ""
        }

        if (viewType == FormFieldViewModel.ViewType.PHOTOS && value is List<*> && value.isEmpty()) {
            return ""
        }

        if (viewType == FormFieldViewModel.ViewType.FILE_ATTACHMENTS && value is List<*> && value.isEmpty()) {
            return ""
        }

        // CharSequence values are returned unchanged; anything else, such as a non-empty list or
        // an option, becomes its toString text.
        return if (value is CharSequence) {
            value
        } else {
            value.toString()
        }
    }

    // Validity uses the display text, and for multiple options also isEmpty, so a list of only
    // deleted multi-answers counts as blank.
    override fun isValidCurrentValue() = !required || (displayValue().isNotEmpty()
            && !(formField.type == FormFieldType.MULTIPLE_OPTIONS && isEmpty()))

    // Each type decides emptiness its own way. Types not listed, such as date-free header or
    // question group types, fall to else and count as non-empty.
    override fun isEmpty(): Boolean {
        when (formField.type) {
            FormFieldType.TEXT,
            FormFieldType.DATE,
            FormFieldType.TIME,
            FormFieldType.CURRENCY,
            FormFieldType.DIMENSION,
            FormFieldType.MASS,
            FormFieldType.TEMPERATURE,
            FormFieldType.NUMBER,
            FormFieldType.REPORT_TITLE,
            FormFieldType.RADIO_BUTTON -> {
                // These values are read as String?; null or whitespace-only counts as empty, so "
                // " is empty.
                val value = currentValue.value as String?
                return value == null || value.isBlank()
            }
            FormFieldType.PHOTOS -> {
                // A non-list value, including null, counts as empty for every list-valued type
                // below.
                if (currentValue.value !is List<*>) {
                    return true
                }
                val value = currentValue.value as List<*>
                Log.d("FormViewModel", "PHOTOS isEmpty $value")
                return value.isEmpty()
            }
            FormFieldType.FILE_ATTACHMENTS -> {
                if (currentValue.value !is List<*>) {
                    return true
                }
                val value = currentValue.value as List<*>
                return value.isEmpty()
            }
            FormFieldType.SIGNATURES -> {
                if (currentValue.value !is List<*>) {
                    return true
                }
                val value = currentValue.value as List<*>
                Log.d("FormViewModel", "SIGNATURES isEmpty $value")

                return value.isEmpty()
            }
            FormFieldType.SKETCHES -> {
                if (currentValue.value !is List<*>) {
                    return true
                }
                val value = currentValue.value as List<*>
                Log.d("FormViewModel", "SKETCHES isEmpty $value")

                return value.isEmpty()
            }
            FormFieldType.OPTIONS,
            FormFieldType.NESTED_OPTIONS -> {

                // The value may be a FormFieldOption, whose name is checked, or a plain String.
                // Null or "" is empty, but unlike text a whitespace-only name is not.
                val value = if (currentValue.value == null || currentValue.value is FormFieldOption) {
                    (currentValue.value as FormFieldOption?)?.name
                } else {
                    currentValue.value as String?

                }
                return value == null || value.isEmpty()
            }
            FormFieldType.MULTIPLE_OPTIONS -> {
                if (currentValue.value !is List<*>) {
                    return true
                }
                // The field is empty when the list is empty or every entry isDeleted. For example,
                // [deleted, deleted] is empty, while [deleted, live] is not.
                val value = currentValue.value as List<ReportField2MultiAnswer>

                if (value.isNotEmpty()) {
                    val firstNone = value.firstOrNull { ! it.isDeleted }

                    return firstNone == null
                } else {
                    return true
                }

            }
            FormFieldType.ADDRESS -> {
                // An address counts as filled only when the MapSnapshot has a non-empty address
                // string.
                val value = currentValue.value as MapSnapshot?
                return !(value?.address?.isNotEmpty() == true)
            }

            // Paragraph and image reference always count as empty; they are also never required.
            FormFieldType.PARAGRAPH, FormFieldType.IMAGE_REFERENCE -> return true
            else -> return false
        }
    }

    // Paragraph, image reference, question group, header and divider types take no input; every
    // other type is fillable.
    override fun isFillable() = when (formField.type) {
        FormFieldType.PARAGRAPH,
        FormFieldType.IMAGE_REFERENCE,
        FormFieldType.QUESTION_GROUP,
        FormFieldType.HEADER,
        FormFieldType.DIVIDER -> false

        else -> true
    }

    fun useItalic() = data.isInsideGroup

    // Returns the first sorted option with that id, or null when none matches.
    private fun getOptionBy(id: Long?) = options.find { it.id == id }
}
