/*
 * Lists the kinds of owner a signature can have, each with the string stored for it.
 */
package com.elrilix.whitelabel.model

enum class SignatureOwnerType(val dbValue: String) {
    ANSWER("answer"),
    OBSERVATION("observation"),
    REPORT_FIELD("reportField"),
    TOOLBOX_TALK("toolboxTalk");

    companion object {
        fun fromDbValue(value: String): SignatureOwnerType {
            // Exact, case-sensitive match; an unknown value such as "Answer" throws rather than
            // returning null.
            return SignatureOwnerType.values().filter { type -> type.dbValue == value }.let {
                if (it.isNotEmpty()) it.first()
                else throw (RuntimeException("Invalid owner type: $value"))
            }
        }
    }
}
