package com.elrilix.whitelabel.domain.timesheet.time_and_material.tm_values

/**
 * Codes for TMValue.type; the letter names are the values held in that field.
 */
enum class TMValueType {
    R, O, M
    //R = Rates
    //O = Other
    //M = Materials
}
