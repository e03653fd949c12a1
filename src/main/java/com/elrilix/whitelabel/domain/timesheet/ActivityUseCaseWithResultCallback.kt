/*
 * Contract for posting an activity and reporting the outcome as a Boolean through a callback.
 */
package com.elrilix.whitelabel.domain.timesheet

import com.elrilix.whitelabel.domain.base.OnUseCaseResult
import com.elrilix.whitelabel.model.Activity

interface ActivityUseCaseWithResultCallback<T> {
    fun postActivity(activity: Activity, callback: OnUseCaseResult<Boolean>)
}
