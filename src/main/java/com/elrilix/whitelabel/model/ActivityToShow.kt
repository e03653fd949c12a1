/*
 * Like Activity, but holds a CostCode object instead of a Long costcode.
 */
package com.elrilix.whitelabel.model

data class ActivityToShow(
    var id: Long?,
    var costcode: CostCode?,
    var timeCard: Long?,
    var duration: Float?
)
