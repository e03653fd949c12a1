/*
 * Maps each image owner kind to the string stored for it in the database.
 */
package com.elrilix.whitelabel.model

enum class ImageOwnerType(val dbValue: String) {
    SIGNATURE("signature"),
    SKETCH("sketch"),
    ANSWER("answer"),
    LESSON("lesson"),
    REPORT_FIELD("reportField"),
    TOOLBOX_TALK("toolboxTalk"),
    MAP_SNAPSHOT("map_snapshot");

    companion object {
        /**
         * Matches dbValue exactly and case-sensitively: "toolboxTalk" gives TOOLBOX_TALK, while
         * "toolbox_talk" throws RuntimeException.
         */
        fun fromDbValue(value: String): ImageOwnerType {
            return ImageOwnerType
                .values()
                .filter { it.dbValue == value }
                .firstOrNull() ?: throw RuntimeException("Invalid owner type: $value")
        }
    }
}
