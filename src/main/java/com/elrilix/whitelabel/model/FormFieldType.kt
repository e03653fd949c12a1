/*
 * Kinds of form field. Gson matches each JSON type string against the SerializedName values, not
 * the constant names, and a string that matches none reads as null, which FormField.type permits.
 */
package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

enum class FormFieldType {
    @SerializedName("header") HEADER,
    @SerializedName("text") TEXT,
    @SerializedName("date") DATE,
    @SerializedName("time") TIME,
    @SerializedName("photos") PHOTOS,
    @SerializedName("sketches") SKETCHES,
    @SerializedName("signatures") SIGNATURES,
    @SerializedName("address") ADDRESS,
    @SerializedName("options") OPTIONS,
    @SerializedName("paragraph") PARAGRAPH,
    /**
     * Wire value and constant name differ here, as with options_multi, radio, nested_option and
     * files below, so search by the string when tracing JSON.
     */
    @SerializedName("group") QUESTION_GROUP,
    @SerializedName("report_title") REPORT_TITLE,
    @SerializedName("number") NUMBER,
    @SerializedName("currency") CURRENCY,
    @SerializedName("options_multi") MULTIPLE_OPTIONS,
    @SerializedName("radio") RADIO_BUTTON,
    @SerializedName("image_reference") IMAGE_REFERENCE,
    @SerializedName("nested_option") NESTED_OPTIONS,
    @SerializedName("divider") DIVIDER,
    @SerializedName("files") FILE_ATTACHMENTS,
    @SerializedName("dimension") DIMENSION,
    @SerializedName("mass") MASS,
    @SerializedName("temperature") TEMPERATURE
}
