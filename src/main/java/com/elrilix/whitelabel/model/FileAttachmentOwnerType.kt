package com.elrilix.whitelabel.model

/**
 * Owner type for file attachment
 *
 */
enum class FileAttachmentOwnerType(val dbValue: String) {
    /**
     * Report Field
     *
     */
    REPORT_FIELD("reportField");

    companion object {
        /**
         * Converts a stored DB string value back to the owner type.
         *
         * @param value Owner type value
         * @return Owner type against the value provided
         */
        fun fromDbValue(value: String): FileAttachmentOwnerType {
            // Throws instead of returning null, so a stored value not matching any dbValue fails
            // loudly when the row is read. Renaming a dbValue breaks existing rows.
            return values()
                .filter { it.dbValue == value }
                .firstOrNull()
                ?: throw RuntimeException("Invalid owner type: $value")
        }
    }

}
