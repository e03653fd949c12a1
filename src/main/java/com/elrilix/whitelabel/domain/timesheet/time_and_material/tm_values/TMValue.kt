/*
 * One value line posted through TMValuesUseCase; every field is nullable.
 */
package com.elrilix.whitelabel.domain.timesheet.time_and_material.tm_values

data class TMValue(
        val id: Long?,
        val type: String?,
        val description: String?,
        val number: Float?,
        val hours: Int?,
        val rate: Float?,
        val ticket: Long?
)
