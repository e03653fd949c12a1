/*
 * Wraps only the id that TMValuesUseCase passes to its callback after posting.
 */
package com.elrilix.whitelabel.domain.timesheet.time_and_material.tm_values

data class TMValueId(val id: Long?)
