/*
 * Lists the record kinds a sketch can belong to, each with its stored string.
 */
package com.elrilix.whitelabel.model

enum class SketchOwnerType(val dbValue: String) {
    ANSWER("answer"), OBSERVATION("observation"), REPORT_FIELD("reportField"), TOOLBOX_TALK("toolboxTalk");


    companion object {
        /**
         * Matches dbValue exactly, and an unknown string throws instead of returning null.
         */
        fun fromDbValue(value: String) : SketchOwnerType =
                SketchOwnerType.values().filter { it.dbValue == value }.firstOrNull() ?: throw  RuntimeException("Invalid owner type: $value")
    }
}
