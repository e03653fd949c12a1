/*
 * Seven weekdays with Monday first, so ordinal 0 is MONDAY and 6 is SUNDAY.
 */
package com.elrilix.whitelabel.model

enum class Day {
    MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY
}
