/*
 * Wraps an option with a mutable checked flag and an optional attached multi-answer.
 */
package com.elrilix.whitelabel.model

data class FormFieldOptionCheckable (
        val formFieldOption: FormFieldOption,
        var multiAnswer: ReportField2MultiAnswer? = null,
        var checked : Boolean = false
)
