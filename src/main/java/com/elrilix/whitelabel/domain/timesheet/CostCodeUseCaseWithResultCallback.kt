/*
 * Contract for loading cost codes for a list of projects, one page at a time.
 */
package com.elrilix.whitelabel.domain.timesheet

import com.elrilix.whitelabel.domain.base.OnUseCaseResultWithFinish
import com.elrilix.whitelabel.model.CostCode

interface CostCodeUseCaseWithResultCallback {

    fun getCostCodesByProjectIds(
        projectIds: List<Long>,
        callback: OnUseCaseResultWithFinish<List<CostCode>>,
        page: Int = 1
    )
}
